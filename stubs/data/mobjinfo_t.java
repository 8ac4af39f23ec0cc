package data;

/** Stand-in for the Doom engine's thing entry: the fields the mod's code and DeHackEd touch. */
public final class mobjinfo_t {

    public int doomednum = -1;
    public int spawnstate;
    public int spawnhealth = 100;
    public int seesound, attacksound, deathsound;
    public int speed = 8 << 16;
    public int radius = 20 << 16;
    public int height = 16 << 16;
    public int damage;
    public long flags;

    public int seeSoundNum() {
        return seesound;
    }

    public int attackSoundNum() {
        return attacksound;
    }

    public int deathSoundNum() {
        return deathsound;
    }
}
