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
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Geometry used by the play tests: sector 0 west, sector 1 east, open dividing line at x = 0,
 * outer walls at x = ±512.
 */
public class DoomMapTest {

    /**
     * LedgeWad's MAP01 with triples of lump name, byte offset in the lump and value written in (an
     * Integer as a short, an int[] as shorts, a String as an eight-byte name, a byte[] as it is); a
     * lump grows to take what is written past its end, and an unknown name is added.
     */
    public static byte[] ledge(boolean lift, Object... edits) {
        // WAD header: lump count at 4 and directory offset at 8. Each 16-byte directory entry is
        // position, size and an eight-byte name.
        ByteBuffer in = ByteBuffer.wrap(LedgeWad.build(false, lift)).order(ByteOrder.LITTLE_ENDIAN);
        Map<String, byte[]> lumps = new LinkedHashMap<>();
        for (int i = 0; i < in.getInt(4); i++) {
            int d = in.getInt(8) + 16 * i;
            // trim drops the NUL padding, since it strips every char up to a space.
            lumps.put(new String(in.array(), d + 8, 8, StandardCharsets.ISO_8859_1).trim(),
                    Arrays.copyOfRange(in.array(), in.getInt(d), in.getInt(d) + in.getInt(d + 4)));
        }
        // Edits must come in threes, or the indexing runs past the array.
        for (int e = 0; e < edits.length; e += 3) {
            byte[] v;
            if (edits[e + 2] instanceof String name) {
                v = Arrays.copyOf(name.getBytes(StandardCharsets.ISO_8859_1), 8);
            } else if (edits[e + 2] instanceof byte[] raw) {
                v = raw;
            } else {
                // Any other value type fails the cast.
                int[] shorts = edits[e + 2] instanceof Integer one ? new int[] {one} : (int[]) edits[e + 2];
                ByteBuffer b = ByteBuffer.allocate(2 * shorts.length).order(ByteOrder.LITTLE_ENDIAN);
                for (int x : shorts) b.putShort((short) x);
                v = b.array();
            }
            int at = (Integer) edits[e + 1];
            // An existing name keeps its place in the LinkedHashMap. An unknown one starts empty
            // and goes last.
            byte[] lump = lumps.getOrDefault((String) edits[e], new byte[0]);
            // A lump only grows. Bytes past the written range are kept.
            lump = Arrays.copyOf(lump, Math.max(lump.length, at + v.length));
            System.arraycopy(v, 0, lump, at, v.length);
            lumps.put((String) edits[e], lump);
        }
        // 12 header bytes plus all lump data; this total is the directory offset written below.
        int size = 12;
        for (byte[] d : lumps.values()) size += d.length;
        ByteBuffer out = ByteBuffer.allocate(size + 16 * lumps.size()).order(ByteOrder.LITTLE_ENDIAN);
        out.put("PWAD".getBytes(StandardCharsets.ISO_8859_1)).putInt(lumps.size()).putInt(size);
        lumps.values().forEach(out::put);
        int at = 12;
        for (var l : lumps.entrySet()) {
            out.putInt(at).putInt(l.getValue().length);
            out.put(Arrays.copyOf(l.getKey().getBytes(StandardCharsets.ISO_8859_1), 8));
            at += l.getValue().length;
        }
        return out.array();
    }

    public static DoomMap load(Path dir, byte[] wad) throws Exception {
        // Always t.wad, so each call overwrites the file of the one before.
        return DoomMap.loadFromWad(WadFile.read(Files.write(dir.resolve("t.wad"), wad)), "MAP01");
    }

    @Test
    void sectorAtWalksTheNodesAndFallsBackWithoutThem(@TempDir Path dir) throws Exception {
        DoomMap bsp = load(dir, ledge(false));
        assertEquals(0, bsp.sectorAt(-100, 0));
        // The east sector's walls face outward; the subsector still holds the point.
        assertEquals(1, bsp.sectorAt(100, 0));
        assertEquals(-1, bsp.sectorAt(-600, 0));
        // The point 520 is outside the walls at y = ±512.
        assertEquals(-1, bsp.sectorAt(100, 520));
        // Extended nodes are not read: the nearest line east answers by its facing side.
        DoomMap scan = load(dir, ledge(false, "NODES", 0, "XNOD"));
        assertEquals(0, scan.sectorAt(-100, 0));
        assertEquals(-1, scan.sectorAt(-600, 0));
        assertEquals(LedgeWad.EAST_FLOOR, bsp.floorNow(1));
        assertEquals(2, bsp.things.size());
        assertEquals(4, bsp.linesOf(0).size());
        // This reads the last t.wad written, the XNOD variant, which has no MAP02.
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
            // 213 lends floor light, 261 ceiling light, 242 heights, 271 and 272 the sky, and 272
            // also flips it.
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
        // Sidedef offset 20 is the middle texture of sidedef 0.
        assertTrue(load(dir, ledge(true, "LINEDEFS", 6, 260, "SIDEDEFS", 20, "REJECT")).midIsFilterName(0));
    }
}
