package boom;

import doom.DoomMain;

import java.nio.charset.StandardCharsets;
import java.util.Locale;

import w.lumpinfo_t;

/**
 * Applies a WAD-declared {@code COMPLVL} lump as the engine compatibility level.
 * A missing lump or an unrecognised name runs vanilla.
 */
public final class CompLvl {

    private CompLvl() {}

    /**
     * Read the COMPLVL lump and request the matching compatibility level;
     * otherwise request vanilla (level 2).
     */
    public static void apply(DoomMain<?, ?> DOOM) {
        String name = read(DOOM);
        if (name == null) {
            Comp.requestLevel(2);
            return;
        }
        int level = levelFor(name);
        // An unknown name logs it and still stages level 2, the same as a missing lump.
        if (level < 0) {
            System.out.println("[lattedoom-comp] COMPLVL says '" + name + "', which this port does"
                    + " not recognise; staying vanilla");
            Comp.requestLevel(2);
            return;
        }
        System.out.println("[lattedoom-comp] COMPLVL says '" + name + "'; running at compatibility level " + level);
        Comp.requestLevel(level);
    }

    /** Return the last non-empty COMPLVL lump's text, lower-cased, or {@code null} if there is none. */
    private static String read(DoomMain<?, ?> DOOM) {
        String complvl = null;
        int count = DOOM.wadLoader.NumLumps();
        // Every lump is scanned, so with several COMPLVL lumps the last readable non-empty one
        // wins.
        for (int i = 0; i < count; i++) {
            lumpinfo_t info = DOOM.wadLoader.GetLumpInfo(i);
            if (info == null || info.name == null || !"COMPLVL".equalsIgnoreCase(info.name.trim())) {
                continue;
            }
            try {
                // A failure here skips only this lump, and the scan goes on.
                byte[] raw = DOOM.wadLoader.CacheLumpNumAsRawBytes(i, 1);
                String token = new String(raw, StandardCharsets.ISO_8859_1)
                        .replace('\0', ' ').trim().toLowerCase(Locale.ROOT);
                // An all-blank lump does not clear a name found in an earlier lump.
                if (!token.isEmpty()) {
                    complvl = token;
                }
            } catch (Exception e) {
                // an unreadable lump is skipped
                System.out.println("[lattedoom-comp] COMPLVL lump unreadable: " + e);
            }
        }
        return complvl;
    }

    /** Map a COMPLVL name to a compatibility level, or -1 if the name is unknown. */
    private static int levelFor(String name) {
        // Names are matched after lower-casing, so "Boom202" reaches level 9.
        switch (name) {
            case "vanilla":
                return 2;
            case "boom":
            case "boom201":
            case "boom2":
                return 8;
            case "boom202":
                return 9;
            case "mbf":
                return 11;
            default:
                return -1;
        }
    }
}
