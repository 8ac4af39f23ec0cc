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
 * names between its first and last in directory order. Without the lump the
 * sequences Doom IWADs carry stand in, at 8 tics a frame.
 */
public final class LatteAnims {

    private static final int RECORD = 23;
    private static final int END = 0xFF;
    /** The IWADs' sequences, first and last name. */
    private static final String STANDARD_FLATS = "NUKAGE1-NUKAGE3 FWATER1-FWATER4 SWATER1-SWATER4 LAVA1-LAVA4"
            + " BLOOD1-BLOOD3 RROCK05-RROCK08 SLIME01-SLIME04 SLIME05-SLIME08 SLIME09-SLIME12";
    private static final String STANDARD_WALLS = "BLODGR1-BLODGR4 SLADRIP1-SLADRIP3 BLODRIP1-BLODRIP4"
            + " FIREWALA-FIREWALL GSTFONT1-GSTFONT3 FIRELAVA-FIRELAV3 FIREMAG1-FIREMAG3 FIREBLU1-FIREBLU2"
            + " ROCKRED1-ROCKRED3 BFALL1-BFALL4 SFALL1-SFALL4 WFALL1-WFALL4 DBRAIN1-DBRAIN4";

    /** One frame's place in its sequence. */
    private record Frame(List<String> keys, int index, int speed) {}

    private static volatile Map<String, Frame> frames = Map.of();

    /** Reads the sequences; {@code walls} and {@code flats} are the names in directory order. */
    public static void build(List<String> walls, List<String> flats, WadFile wad) {
        Map<String, Frame> out = new HashMap<>();
        byte[] raw = wad.lumpBytes("ANIMATED");
        // Names are compared in upper case, the case name() gives the lump's names.
        List<String> wallNames = upper(walls), flatNames = upper(flats);
        if (raw != null) {
            ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
            // Reading stops at the first record whose type byte is 0xFF, or when no whole record
            // is left.
            for (int at = 0; at + RECORD <= raw.length && (raw[at] & 0xFF) != END; at += RECORD) {
                // The low bit of the type marks a wall sequence; otherwise it is a flat sequence.
                boolean wall = (raw[at] & 1) != 0;
                // The last name is at +1 and the first at +10, nine bytes each, and the tics a
                // frame at +19.
                sequence(out, wall, wall ? wallNames : flatNames, name(raw, at + 10), name(raw, at + 1), b.getInt(at + 19));
            }
        } else {
            for (String s : STANDARD_FLATS.split(" ")) sequence(out, false, flatNames, s.split("-")[0], s.split("-")[1], 8);
            for (String s : STANDARD_WALLS.split(" ")) sequence(out, true, wallNames, s.split("-")[0], s.split("-")[1], 8);
        }
        // The new map replaces the old in one write, so frame() sees the old sequences or the new
        // ones, never a mix.
        frames = out;
    }

    /** Adds the sequence from {@code firstName} to {@code lastName} in {@code order}, where it stands. */
    private static void sequence(Map<String, Frame> out, boolean wall, List<String> order, String firstName,
                                 String lastName, int speed) {
        int first = order.indexOf(firstName);
        int last = order.indexOf(lastName);
        // A sequence needs two frames at least, in order, and a positive pace.
        if (first < 0 || last <= first || speed <= 0) return;
        List<String> keys = new ArrayList<>();
        for (String n : order.subList(first, last + 1)) {
            keys.add((wall ? "walls/" : "flats/") + n.toLowerCase(Locale.ROOT));
        }
        // All frames of a sequence share one keys list; a name in two sequences keeps the later
        // one.
        for (int i = 0; i < keys.size(); i++) out.put(keys.get(i), new Frame(keys, i, speed));
    }

    /** The key showing at {@code tic} in place of a plain key; a prefixed or still key as it is. */
    public static String frame(String key, int tic) {
        // Prefixed keys are never animated here.
        Frame f = key.indexOf('!') >= 0 ? null : frames.get(key);
        if (f == null) return key;
        // With four keys, index 1, speed 8 and tic 20, (1 + 20 / 8) % 4 gives key 3.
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
