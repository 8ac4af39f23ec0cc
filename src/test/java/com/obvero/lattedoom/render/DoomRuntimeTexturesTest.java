/*
 * Builds tiny WADs in memory with a grey-ramp palette and one-post pictures. These check
 * DoomRuntimeTextures' translation tables through debugSprite, and the TranslationProbe harness
 * through ChildJvm. Because palette entry k is grey k, each decoded pixel reads back as the index
 * it was drawn with, which shows where a table sends an index.
 */
package com.obvero.lattedoom.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvero.lattedoom.harness.ChildJvm;
import com.obvero.lattedoom.harness.TranslationProbe;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DoomRuntimeTexturesTest {

    /** A PWAD of name/bytes pairs, written as LedgeWad writes its own. */
    static byte[] wad(Object... nameThenBytes) {
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Each name/bytes pair takes sixteen directory bytes: offset, length and an eight-byte
        // name.
        ByteBuffer dir = ByteBuffer.allocate(nameThenBytes.length * 8).order(ByteOrder.LITTLE_ENDIAN);
        for (int i = 0; i < nameThenBytes.length; i += 2) {
            byte[] d = (byte[]) nameThenBytes[i + 1];
            dir.putInt(12 + data.size()).putInt(d.length)
                    .put(((String) nameThenBytes[i] + "\0\0\0\0\0\0\0\0").substring(0, 8).getBytes());
            data.writeBytes(d);
        }
        // The directory follows all lump data; for lumps of 768 and 20 bytes it starts at 12 + 788
        // = 800.
        return ByteBuffer.allocate(12 + data.size() + dir.capacity()).order(ByteOrder.LITTLE_ENDIAN)
                .put("PWAD".getBytes()).putInt(nameThenBytes.length / 2).putInt(12 + data.size())
                .put(data.toByteArray()).put(dir.array()).array();
    }

    /** A grey ramp: palette entry i is (i, i, i). */
    static byte[] playpal() {
        byte[] p = new byte[768];
        for (int i = 0; i < 768; i++) p[i] = (byte) (i / 3);
        return p;
    }

    /** A w x h picture in one colour, its top row left transparent. */
    static byte[] patch(int w, int h, int left, int top, int colour) {
        // Eight header bytes, one int offset per column, then columns of h + 4 bytes each; for 3 x
        // 4 that is 44 bytes, with columns at 20, 28 and 36.
        ByteBuffer b = ByteBuffer.allocate(8 + w * 4 + w * (h + 4)).order(ByteOrder.LITTLE_ENDIAN);
        b.putShort((short) w).putShort((short) h).putShort((short) left).putShort((short) top);
        for (int x = 0; x < w; x++) b.putInt(8 + w * 4 + x * (h + 4));
        for (int x = 0; x < w; x++) {
            // One post starts at row 1 and runs h - 1 pixels, so row 0 stays transparent; a
            // padding byte sits on each side and 0xFF ends the column.
            b.put((byte) 1).put((byte) (h - 1)).put((byte) 0);
            for (int y = 1; y < h; y++) b.put((byte) colour);
            b.put((byte) 0).put((byte) 0xFF);
        }
        return b.array();
    }

    @Test
    void translationProbeReachesItsPictureChecks(@TempDir Path dir) throws Exception {
        String deh = "Thing 41 (red)\nBits = TRANSLATION+TRANSLATION2+TRANSLUCENT\n\n"
                + "Thing 102 (brown)\nBits = TRANSLATION2\n\nThing 142 (grey)\nBits = TRANSLATION\n";
        Path wad = Files.write(dir.resolve("t.wad"), wad("DEHACKED", deh.getBytes(StandardCharsets.ISO_8859_1),
                "PLAYPAL", playpal(), "S_START", new byte[0], "IFOGA0", patch(3, 4, 1, 4, 0x76),
                "S_END", new byte[0]));
        String out = ChildJvm.run(dir, TranslationProbe.class, wad.toString());
        assertTrue(out.contains("ok   IFOGA0 carries a 0x76 green pixel raw"), out);
        assertTrue(out.contains("ok   that pixel is pal[0x26] red under table 3"), out);
    }

    @Test
    void tablesMoveOnlyTheGreenRampAndGapsStayClear(@TempDir Path dir) throws Exception {
        WadFile w = WadFile.read(Files.write(dir.resolve("r.wad"), wad("PLAYPAL", playpal(),
                "GREEN", patch(1, 2, 0, 0, 0x7F), "OTHER", patch(1, 2, 0, 0, 0x6F))));
        int[] wh = new int[2];
        int[] ramp = {0x7F, 0x6F, 0x4F, 0x2F};
        for (int t = 0; t < 4; t++) {
            int g = ramp[t];
            // Row 0 reads 0 as transparent, and row 1 shows the grey of the index table t gives
            // 0x7F, from 0x7F at table 0 down to 0x2F at table 3.
            assertArrayEquals(new int[] {0, 0xFF000000 | g << 16 | g << 8 | g},
                    DoomRuntimeTextures.debugSprite(w, "GREEN", t, wh), "table " + t);
        }
        assertArrayEquals(new int[] {1, 2}, wh);
        // Table 3 leaves 0x6F as it is, though it moves 0x7F to it.
        assertEquals(0xFF6F6F6F, DoomRuntimeTextures.debugSprite(w, "OTHER", 3, wh)[1]);
        assertNull(DoomRuntimeTextures.debugSprite(w, "NOPE", 0, wh));
    }
}
