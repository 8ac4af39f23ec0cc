package data;

/**
 * Stand-in for the Doom engine's sound table. The vanilla table holds plain generated entries;
 * DeHackEd grows it and {@link deh.DehState} restores it.
 */
public final class sounds {

    static final int VANILLA_SOUNDS = 128;

    public static sfxinfo_t[] S_sfx = vanilla();

    private sounds() {}

    public static sfxinfo_t[] vanilla() {
        sfxinfo_t[] t = new sfxinfo_t[VANILLA_SOUNDS];
        for (int i = 0; i < t.length; i++) t[i] = new sfxinfo_t(i == 0 ? "none" : String.format("SFX%03d", i));
        return t;
    }
}
