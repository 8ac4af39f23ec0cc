package data;

/**
 * Stand-in for the Doom engine's thing, state and sprite tables. The vanilla tables hold plain
 * generated entries (no game data): still things spawning into their own still states, the types
 * of {@link mobjtype_t} first; sprite names are generated. DeHackEd grows them and
 * {@link deh.DehState} restores them.
 */
public final class info {

    static final int VANILLA_THINGS = 150;
    static final int VANILLA_STATES = 128;
    static final int VANILLA_SPRITES = 64;

    /** Four-letter sprite names, indexed by a state's sprite number. */
    public static String[] sprnames = vanillaSprites();
    public static state_t[] states = vanillaStates();
    public static mobjinfo_t[] mobjinfo = vanillaMobjinfo();

    private info() {}

    public static String[] vanillaSprites() {
        String[] t = new String[VANILLA_SPRITES];
        for (int i = 0; i < t.length; i++) t[i] = String.format("S%03d", i);
        return t;
    }

    public static state_t[] vanillaStates() {
        state_t[] t = new state_t[VANILLA_STATES];
        for (int i = 0; i < t.length; i++) t[i] = plainState(i);
        return t;
    }

    /** A still frame on sprite {@code i} modulo the vanilla sprite count, looping on itself. */
    public static state_t plainState(int i) {
        state_t s = new state_t();
        s.sprite = i % VANILLA_SPRITES;
        s.nextstate = i;
        return s;
    }

    public static mobjinfo_t[] vanillaMobjinfo() {
        mobjinfo_t[] t = new mobjinfo_t[VANILLA_THINGS];
        for (int i = 0; i < t.length; i++) t[i] = plainMobjinfo(i);
        // the player's body is solid and shootable
        t[mobjtype_t.MT_PLAYER.ordinal()].flags = p.mobj_t.MF_SOLID | p.mobj_t.MF_SHOOTABLE;
        return t;
    }

    /** A thing entry spawning into state {@code i + 1}. */
    public static mobjinfo_t plainMobjinfo(int i) {
        mobjinfo_t m = new mobjinfo_t();
        m.spawnstate = 1 + i % (VANILLA_STATES - 1);
        return m;
    }
}
