package data;

/** Stand-in for the Doom engine's thing entry: the fields the mod's code and DeHackEd touch. */
public final class mobjinfo_t {

    public int spawnstate;
    public int spawnhealth = 100;
    public int deathsound;
    public int speed = 8 << 16;
    public int radius = 20 << 16;
    public int height = 16 << 16;
    public int damage;
    public long flags;

    /** Plain entries have no see or attack sound. */
    public int seeSoundNum() {
        return 0;
    }

    public int attackSoundNum() {
        return 0;
    }

    public int deathSoundNum() {
        return deathsound;
    }
}
