package deh;

import data.info;
import data.mobjinfo_t;
import data.sounds;

import java.util.Locale;
import java.util.Map;

/**
 * Stand-in for the Doom engine's DeHackEd reader: the [SOUNDS] block and Thing blocks with
 * {@code Bits} (mnemonics or numbers) and {@code Death sound}. Other blocks and fields are
 * skipped.
 */
public final class DehLoader {

    /** Bit mnemonics, as engine flag positions. */
    private static final Map<String, Integer> BITS = Map.ofEntries(
            Map.entry("SOLID", 1), Map.entry("SHOOTABLE", 2), Map.entry("NOGRAVITY", 9),
            Map.entry("COUNTKILL", 22), Map.entry("TRANSLATION", 26), Map.entry("TRANSLATION2", 27),
            Map.entry("TRANSLUCENT", 30), Map.entry("TOUCHY", 32), Map.entry("BOUNCES", 33),
            Map.entry("FRIEND", 34));

    private DehLoader() {}

    /**
     * Applies a DeHackEd patch to the live tables.
     *
     * @param source names the patch in log lines; may be null
     */
    public static synchronized void applyText(String text, String source) {
        String block = "";
        int thing = -1;
        for (String raw : text.split("\r?\n")) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#")) continue;
            String lower = line.toLowerCase(Locale.ROOT);
            if (line.startsWith("[")) {
                block = lower;
                thing = -1;
                continue;
            }
            if (lower.matches("thing\\s+\\d+.*")) {
                block = "thing";
                thing = Integer.parseInt(lower.split("\\s+")[1]) - 1;
                if (thing >= 0) DehState.ensureMobjinfo(thing);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0) {
                // a block header this reader does not take
                block = "";
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (block.equals("[sounds]") && key.matches("\\d+")) {
                int id = Integer.parseInt(key);
                DehState.ensureSound(id);
                sounds.S_sfx[id].name = value.toUpperCase(Locale.ROOT);
            } else if (block.equals("thing") && thing >= 0) {
                mobjinfo_t m = info.mobjinfo[thing];
                switch (key.toLowerCase(Locale.ROOT)) {
                    case "bits" -> m.flags = bits(value, source);
                    case "death sound" -> m.deathsound = Integer.parseInt(value);
                    default -> { }
                }
            }
        }
    }

    /** Mnemonics and numbers joined by {@code +}, {@code |}, commas or spaces, or'ed. */
    static long bits(String value, String source) {
        long flags = 0;
        for (String tok : value.split("[+|,\\s]+")) {
            if (tok.isEmpty()) continue;
            if (tok.matches("\\d+")) {
                flags |= numericBits(Long.parseLong(tok));
            } else {
                Integer bit = BITS.get(tok.toUpperCase(Locale.ROOT));
                if (bit != null) {
                    flags |= 1L << bit;
                } else {
                    System.out.println("[deh] " + (source == null ? "patch" : source) + ": unknown bit " + tok);
                }
            }
        }
        return flags;
    }

    /**
     * A numeric Bits value: bits 0..27 keep their places; the high patch bits 28, 29, 30 and 31
     * move to the engine's touchy, bounces, friend and translucent positions.
     */
    private static long numericBits(long v) {
        long out = v & 0x0FFFFFFFL;
        int[] high = {32, 33, 34, 30};
        for (int i = 0; i < 4; i++) {
            if ((v & (1L << (28 + i))) != 0) out |= 1L << high[i];
        }
        return out;
    }
}
