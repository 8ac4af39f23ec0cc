package com.obvero.lattedoom.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The sprite frames of a WAD: every lump between the sprite markers, filed by its four-letter
 * sprite name, frame letter and rotation. A lump named with a second frame/rotation pair also
 * serves that view, drawn mirrored. A later lump of a view replaces an earlier one.
 */
public final class SpriteSet {

    /** A frame seen from one side: the lump to draw and whether it is drawn mirrored. */
    record View(String lump, boolean flip) {}

    /** Per sprite name: by frame number, the views by rotation (0 = the same from every side, 1..8). */
    private final Map<String, View[][]> views = new HashMap<>();

    private SpriteSet() { }

    /**
     * Each lump name is a four-letter sprite, then one or two frame/rotation pairs: for example,
     * TROOA2A8 files frame A rotation 2 as drawn and frame A rotation 8 mirrored. Names shorter
     * than six characters are skipped.
     */
    public static SpriteSet load(WadFile wad) {
        SpriteSet s = new SpriteSet();
        for (WadFile.Lump l : frameLumps(wad)) {
            String n = l.name();
            if (n.length() >= 6) s.put(n, n.charAt(4), n.charAt(5), false);
            // The second pair serves the same lump mirrored, so it is filed after the first and
            // wins if both pairs name the same view.
            if (n.length() >= 8) s.put(n, n.charAt(6), n.charAt(7), true);
        }
        return s;
    }

    /** The lumps between S_START/S_END or SS_START/SS_END, in directory order. */
    static List<WadFile.Lump> frameLumps(WadFile wad) {
        List<WadFile.Lump> out = new ArrayList<>();
        // Lumps outside the markers are ignored, and zero-size lumps inside them are skipped as
        // well.
        boolean in = false;
        for (WadFile.Lump l : wad.lumps) {
            switch (l.name()) {
                case "S_START", "SS_START" -> in = true;
                case "S_END", "SS_END" -> in = false;
                default -> {
                    if (in && l.size() > 0) out.add(l);
                }
            }
        }
        return out;
    }

    private void put(String lump, char frame, char rot, boolean flip) {
        int f = frame - 'A';
        int r = rot - '0';
        // Frame letters run from A through the 32nd character after it, and rotations from 0 to 8.
        // Anything else is dropped without error.
        if (f < 0 || f >= 32 || r < 0 || r > 8) return;
        // Every name reaching here has at least six characters, so the four-letter key always
        // exists.
        View[][] frames = views.computeIfAbsent(lump.substring(0, 4), k -> new View[32][]);
        if (frames[f] == null) frames[f] = new View[9];
        // A view for every side replaces the rotations, and a rotation replaces that view.
        if (r == 0) {
            Arrays.fill(frames[f], null);
        } else {
            frames[f][0] = null;
        }
        frames[f][r] = new View(lump, flip);
    }

    /** The view of frame {@code frame} of {@code sprite} from rotation {@code rot} (1..8), or null. */
    View view(String sprite, int frame, int rot) {
        View[][] frames = views.get(sprite);
        if (frames == null || frame < 0 || frame >= frames.length || frames[frame] == null) return null;
        View[] row = frames[frame];
        // An all-sides view answers every rotation. A rot outside 0..8 throws rather than
        // returning null.
        return row[0] != null ? row[0] : row[rot];
    }
}
