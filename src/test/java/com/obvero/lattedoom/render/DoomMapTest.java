package com.obvero.lattedoom.render;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvero.lattedoom.arena.LedgeWad;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

public class DoomMapTest {

    /**
     * LedgeWad's MAP01 with fields rewritten in place: triples of lump name, byte offset in the
     * lump, and a value (an Integer written as a short, a String as an eight-byte name).
     */
    public static byte[] ledge(boolean lift, Object... edits) {
        byte[] raw = LedgeWad.build(false, lift);
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        for (int e = 0; e < edits.length; e += 3) {
            int at = -1;
            for (int i = 0; i < b.getInt(4); i++) {
                int d = b.getInt(8) + i * 16;
                if (new String(raw, d + 8, 8, StandardCharsets.ISO_8859_1).trim().equals(edits[e])) at = b.getInt(d);
            }
            at += (Integer) edits[e + 1];
            if (edits[e + 2] instanceof Integer v) {
                b.putShort(at, v.shortValue());
            } else {
                b.put(at, ((String) edits[e + 2] + "\0\0\0\0\0\0\0\0").getBytes(StandardCharsets.ISO_8859_1), 0, 8);
            }
        }
        return raw;
    }

    public static DoomMap load(Path dir, byte[] wad) throws Exception {
        return DoomMap.loadFromWad(WadFile.read(Files.write(dir.resolve("t.wad"), wad)), "MAP01");
    }

    @Test
    void sectorAtWalksTheNodesAndFallsBackWithoutThem(@TempDir Path dir) throws Exception {
        DoomMap bsp = load(dir, ledge(false));
        assertEquals(0, bsp.sectorAt(-100, 0));
        // The east sector's walls face outward; the subsector still holds the point.
        assertEquals(1, bsp.sectorAt(100, 0));
        assertEquals(-1, bsp.sectorAt(-600, 0));
        assertEquals(-1, bsp.sectorAt(100, 520));
        // Extended nodes are not read: the nearest line east answers by its facing side.
        DoomMap scan = load(dir, ledge(false, "NODES", 0, "XNOD"));
        assertEquals(0, scan.sectorAt(-100, 0));
        assertEquals(-1, scan.sectorAt(-600, 0));
        assertEquals(LedgeWad.EAST_FLOOR, bsp.floorNow(1));
        assertEquals(2, bsp.things.size());
        assertEquals(4, bsp.linesOf(0).size());
        assertThrows(IllegalArgumentException.class, () -> DoomMap.loadFromWad(WadFile.read(dir.resolve("t.wad")), "MAP02"));
    }

    @Test
    void onlyOneSidedOrBlockingLinesAreSolid(@TempDir Path dir) throws Exception {
        DoomMap open = load(dir, ledge(false));
        assertFalse(open.crossesSolidLine(-100, 0, 100, 0));
        assertTrue(open.crossesSolidLine(-500, 0, -600, 0));
        // Reaching a wall is not crossing it.
        assertFalse(open.crossesSolidLine(-500, 0, -512, 0));
        DoomMap blocked = load(dir, ledge(false, "LINEDEFS", 2 * 14 + 4, 5));
        assertTrue(blocked.crossesSolidLine(-100, 0, 100, 0));
    }

    @Test
    void transferLinesLendTheirFrontSectorToTheTaggedOne(@TempDir Path dir) throws Exception {
        for (int special : new int[] {213, 261, 242, 271, 272}) {
            // The west wall (front sector 0) carries the special with tag 5; the east sector has tag 5.
            DoomMap m = load(dir, ledge(false, "LINEDEFS", 6, special, "LINEDEFS", 8, 5,
                    "SECTORS", 26 + 24, 5, "SIDEDEFS", 4, "SKY2"));
            assertEquals(special == 213 ? 0 : 1, m.floorLightSector(1));
            assertEquals(special == 261 ? 0 : 1, m.ceilLightSector(1));
            assertEquals(special == 242 ? 0 : -1, m.heightsecOf(1));
            assertEquals(special >= 271 ? "SKY2" : null, m.skyTextureFor(1));
            assertEquals(special == 272, m.skyFlippedFor(1));
            assertEquals(0, m.floorLightSector(0));
            assertEquals(-1, m.heightsecOf(0));
            assertNull(m.skyTextureFor(0));
        }
    }

    @Test
    void translucencyMarksTheLineOrItsTagAndFilterMidsNameNonTextureLumps(@TempDir Path dir) throws Exception {
        // With the lift, line 3 carries tag 1.
        DoomMap own = load(dir, ledge(true, "LINEDEFS", 6, 260));
        DoomMap tagged = load(dir, ledge(true, "LINEDEFS", 6, 260, "LINEDEFS", 8, 1));
        assertTrue(own.isTranslucent(0));
        assertFalse(own.isTranslucent(3));
        assertTrue(tagged.isTranslucent(0));
        assertTrue(tagged.isTranslucent(3));
        assertFalse(tagged.isTranslucent(2));
        // STARTAN3 is no lump here; REJECT is a lump and no wall texture.
        assertFalse(own.midIsFilterName(0));
        assertTrue(load(dir, ledge(true, "LINEDEFS", 6, 260, "SIDEDEFS", 20, "REJECT")).midIsFilterName(0));
    }
}
