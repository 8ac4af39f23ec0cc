package com.obvero.lattedoom.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Doom pictures turned into pixels, and the sizes of the sprite frames the sprite path scales
 * its quads by. The debug entry points work straight from a WAD.
 */
public final class DoomRuntimeTextures {

    /** Where each translation table puts the 16-entry green ramp that starts at 0x70. */
    private static final int[] RAMP = {0x70, 0x60, 0x40, 0x20};

    /** Per sprite lump: width, height, left offset, top offset. */
    private static final Map<String, int[]> SIZES = new ConcurrentHashMap<>();

    /**
     * Decodes the picture lump {@code name} to ARGB through PLAYPAL's first palette, recoloured by
     * translation table {@code table} (0 none, 1 grey, 2 brown, 3 red); transparent pixels are 0.
     * The width and height go into {@code wh}. Null when the lump or PLAYPAL is missing.
     */
    public static int[] debugSprite(WadFile wad, String name, int table, int[] wh) {
        // Null also when {@code name} is not in the WAD; no header field is read before these
        // checks.
        byte[] lump = wad.lumpBytes(name);
        byte[] pal = wad.lumpBytes("PLAYPAL");
        if (lump == null || pal == null) return null;
        ByteBuffer b = ByteBuffer.wrap(lump).order(ByteOrder.LITTLE_ENDIAN);
        int w = b.getShort(0);
        int h = b.getShort(2);
        wh[0] = w;
        wh[1] = h;
        int[] out = new int[w * h];
        for (int x = 0; x < w; x++) {
            // Each column is a run of posts: top row, length, a pad byte, the pixels, a pad byte.
            int p = b.getInt(8 + 4 * x);
            while ((lump[p] & 0xFF) != 0xFF) {
                int top = lump[p] & 0xFF;
                int len = lump[p + 1] & 0xFF;
                for (int j = 0; j < len; j++) {
                    int c = lump[p + 3 + j] & 0xFF;
                    // Only 0x70 to 0x7F is remapped, and table 0 maps it onto itself; for example,
                    // table 3 turns 0x75 into 0x25.
                    if (c >= 0x70 && c < 0x80) c = RAMP[table] + c - 0x70;
                    // Painted pixels always carry full alpha, so they differ from the 0 left in
                    // pixels no post covers.
                    out[(top + j) * w + x] = 0xFF000000 | (pal[c * 3] & 0xFF) << 16
                            | (pal[c * 3 + 1] & 0xFF) << 8 | (pal[c * 3 + 2] & 0xFF);
                }
                // Skips the post's three header bytes, its pixels and the trailing pad byte.
                p += len + 4;
            }
        }
        return out;
    }

    /** Reads the size and offsets of every sprite frame in the WAD from the picture headers. */
    public static void debugSeedSizes(WadFile wad) {
        for (WadFile.Lump l : SpriteSet.frameLumps(wad)) {
            // A lump too short for the four header shorts is skipped, so its size stays unknown.
            if (l.size() < 8) continue;
            ByteBuffer b = ByteBuffer.wrap(l.data()).order(ByteOrder.LITTLE_ENDIAN);
            SIZES.put(l.name(), new int[] {b.getShort(0), b.getShort(2), b.getShort(4), b.getShort(6)});
        }
    }

    /** Width, height, left offset and top offset of a sprite lump, or null while unknown. */
    static int[] size(String lump) {
        return SIZES.get(lump);
    }

    private DoomRuntimeTextures() { }
}
