/*
 * Checks how LatteAnims.build turns an ANIMATED table, or the built-in sequences when the WAD has
 * none, into steps of LatteAnims.frame, which maps a texture key and a tic count to the key shown
 * at that tic. Prefixed keys, names outside any sequence and sequences whose names are missing
 * stay as given.
 */
package com.obvero.lattedoom.render;

import static com.obvero.lattedoom.render.LatteMeshTest.ledge;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LatteAnimsTest {

    @Test
    void animatedSequenceAdvancesPlainKeysOnly(@TempDir Path dir) throws Exception {
        // Walls WFB1..WFB3 at 8 tics a frame; a flat sequence whose names are not flats.
        ByteBuffer b = ByteBuffer.allocate(2 * 23 + 1).order(ByteOrder.LITTLE_ENDIAN);
        b.put((byte) 1).put(name("WFB3")).put(name("WFB1")).putInt(8);
        b.put((byte) 0).put(name("NUK2")).put(name("NUK1")).putInt(8).put((byte) 0xFF);
        WadFile wad = ledge(dir, "ANIMATED", 0, b.array());
        LatteAnims.build(List.of("WFA", "WFB1", "WFB2", "WFB3"), List.of("FLOOR0_1"), wad);
        assertEquals("walls/wfb1", LatteAnims.frame("walls/wfb1", 7));
        assertEquals("walls/wfb2", LatteAnims.frame("walls/wfb1", 8));
        // At tic 8 each key moves one step, so wfb3, the last of three, wraps to wfb1.
        assertEquals("walls/wfb1", LatteAnims.frame("walls/wfb3", 8));
        assertEquals("tl!walls/wfb1", LatteAnims.frame("tl!walls/wfb1", 8));
        assertEquals("walls/wfa", LatteAnims.frame("walls/wfa", 8));
        assertEquals("flats/nuk1", LatteAnims.frame("flats/nuk1", 8));

        // Without the lump the IWADs' sequences run where both ends stand in order.
        LatteAnims.build(List.of("BFALL1", "BFALL2", "BFALL3", "BFALL4", "SFALL1", "SFALL2"),
                List.of("NUKAGE1", "NUKAGE2", "NUKAGE3"), ledge(dir));
        assertEquals("walls/bfall2", LatteAnims.frame("walls/bfall1", 8));
        assertEquals("flats/nukage1", LatteAnims.frame("flats/nukage3", 8));
        assertEquals("walls/sfall1", LatteAnims.frame("walls/sfall1", 8));
    }

    private static byte[] name(String n) {
        // Pads with zeros up to 9 bytes.
        return Arrays.copyOf(n.getBytes(StandardCharsets.ISO_8859_1), 9);
    }
}
