package com.obvero.lattedoom.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Animated walls and flats: which texture a plain bucket key shows at a tic.
 * The sequences come from the WAD's ANIMATED lump (Boom's 23-byte records:
 * type, last name, first name, tics a frame); a sequence runs through the
 * names between its first and last in directory order. Without the lump no
 * sequence is known, since the engine's built-in table is not carried here.
 */
public final class LatteAnims {

    private static final int RECORD = 23;
    private static final int END = 0xFF;

    /** One frame's place in its sequence. */
    private record Frame(List<String> keys, int index, int speed) {}

    private static volatile Map<String, Frame> frames = Map.of();

    /** Reads the sequences; {@code walls} and {@code flats} are the names in directory order. */
    public static void build(List<String> walls, List<String> flats, WadFile wad) {
        Map<String, Frame> out = new HashMap<>();
        byte[] raw = wad.lumpBytes("ANIMATED");
        if (raw != null) {
            ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            List<String> wallNames = upper(walls), flatNames = upper(flats);
            for (int at = 0; at + RECORD <= raw.length && (raw[at] & 0xFF) != END; at += RECORD) {
                boolean wall = (raw[at] & 1) != 0;
                List<String> order = wall ? wallNames : flatNames;
                int first = order.indexOf(name(raw, at + 10));
                int last = order.indexOf(name(raw, at + 1));
                int speed = b.getInt(at + 19);
                // A sequence needs two frames at least, in order, and a positive pace.
                if (first < 0 || last <= first || speed <= 0) continue;
                List<String> keys = new ArrayList<>();
                for (String n : order.subList(first, last + 1)) {
                    keys.add((wall ? "walls/" : "flats/") + n.toLowerCase(Locale.ROOT));
                }
                for (int i = 0; i < keys.size(); i++) out.put(keys.get(i), new Frame(keys, i, speed));
            }
        }
        frames = out;
    }

    /** The key showing at {@code tic} in place of a plain key; a prefixed or still key as it is. */
    public static String frame(String key, int tic) {
        Frame f = key.indexOf('!') >= 0 ? null : frames.get(key);
        if (f == null) return key;
        return f.keys().get((f.index() + tic / f.speed()) % f.keys().size());
    }

    private static List<String> upper(List<String> names) {
        List<String> out = new ArrayList<>(names.size());
        for (String n : names) out.add(n.toUpperCase(Locale.ROOT));
        return out;
    }

    /** A name of up to eight characters, ended by a zero, upper case. */
    private static String name(byte[] raw, int at) {
        int end = 0;
        while (end < 8 && raw[at + end] != 0) end++;
        return new String(raw, at, end, StandardCharsets.ISO_8859_1).toUpperCase(Locale.ROOT);
    }

    private LatteAnims() {
    }
}
