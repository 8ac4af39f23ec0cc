/*
 * Bakes sector meshes from the ledge test map with byte edits written into its lumps, and checks
 * the buckets LatteMesh returns, keyed by texture and prefixed tl!, lt0! or sky! for the special
 * cases. Each vertex is six floats: position, then u and v, then a sixth value. A wall quad is a
 * 24-float group. Map units are divided by 28 on the way to world units, and the map's y becomes a
 * negated z.
 */
package com.obvero.lattedoom.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.obvero.lattedoom.arena.LedgeWad;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.Map;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LatteMeshTest {

    @TempDir
    Path dir;

    /** LedgeWad's MAP01 with edits written in, as {@link DoomMapTest#ledge} takes them. */
    static WadFile ledge(Path dir, Object... edits) throws IOException {
        // Each call rewrites the same t.wad in the temporary folder, so only the latest edits are
        // read.
        return WadFile.read(Files.write(dir.resolve("t.wad"), DoomMapTest.ledge(false, edits)));
    }

    private Map<String, float[]> bake(int sector, Object... edits) throws IOException {
        DoomMap map = DoomMap.loadFromWad(ledge(dir, edits), "MAP01");
        return LatteMesh.buildFor(map, SectorTriangulator.triangulate(map), sector, 0, 0);
    }

    @BeforeEach
    void sizes() {
        // Texture coordinates below are divided by these sizes.
        LatteMesh.setTexSize(k -> k.startsWith("walls/") ? new int[] {64, 128} : new int[] {64, 64});
    }

    @Test
    void wallQuadRunsAlongItsLineWithItsBand() throws IOException {
        float[] v = bake(0).get("walls/startan3");
        // Line 0 runs north up the west wall, 1024 long, from floor 0 to ceiling 256.
        float x = -512 / 28f, z = 512 / 28f, top = 256 / 28f;
        // u runs 0 to 16 because 1024 spans sixteen 64-wide widths, and v runs 0 to 2 because 256
        // spans two 128-tall heights. Going north takes z from +512/28 to -512/28.
        assertArrayEquals(new float[] {x, top, z, 0, 0, 0, x, top, -z, 16, 0, 0, x, 0, -z, 16, 2, 0, x, 0, z, 0, 2, 0},
                Arrays.copyOf(v, 24), 1e-5f);
        assertEquals(3 * 24, v.length);
    }

    @Test
    void lentFloorLightGetsItsOwnBucket() throws IOException {
        // Line 3 (213, tag 1) lends sector 0's light to the floor of sector 1 (tag 1).
        Map<String, float[]> g = bake(1, "LINEDEFS", 3 * 14 + 6, new int[] {213, 1}, "SECTORS", 26 + 24, new int[] {1});
        assertNull(g.get("flats/floor0_1"));
        float[] lent = g.get("lt0!flats/floor0_1");
        float[] own = g.get("flats/ceil3_5");
        assertEquals(own.length, lent.length);
        // The sixth value of each vertex is 0 on the floor that takes sector 0's light and 1 on
        // sector 1's own ceiling.
        for (int i = 5; i < lent.length; i += 6) {
            assertEquals(0, lent[i]);
            assertEquals(1, own[i]);
        }
    }

    @Test
    void translucentMidGoesToItsTlBucketOnItsBand() throws IOException {
        // The divider (line 2, south from (0, 512)) turns 260 with a 128 tall mid on its front.
        Map<String, float[]> g = bake(0, "LINEDEFS", 2 * 14 + 6, new int[] {260}, "SIDEDEFS", 4 * 30 + 20, "GLASS");
        assertNull(g.get("walls/glass"));
        float z = 512 / 28f, top = 256 / 28f, bottom = 128 / 28f;
        assertArrayEquals(new float[] {0, top, -z, 0, 0, 0, 0, top, z, 16, 0, 0,
                0, bottom, z, 16, 1, 0, 0, bottom, -z, 0, 1, 0},
                g.get("tl!walls/glass"), 1e-5f);
        assertEquals("walls/glass", LatteMesh.plainKey("tl!walls/glass"));
    }

    @Test
    void flatsCoverTheSectorAtTheGivenHeights() throws IOException {
        DoomMap map = DoomMap.loadFromWad(ledge(dir), "MAP01");
        LatteMesh.HeightFn heights = new LatteMesh.HeightFn() {
            @Override
            public double floor(int s) {
                return -96;
            }

            @Override
            public double ceil(int s) {
                return 200;
            }
        };
        float[] v = LatteMesh.buildForInterp(map, SectorTriangulator.triangulate(map), 1, 0, 0, heights, null)
                .get("flats/floor0_1");
        double area = 0;
        for (int q = 0; q < v.length; q += 24) {
            // Half the cross product of the first three vertices' x and z in each group; the sum
            // must equal the sector's 512 by 1024 area over 28 squared, which is 784.
            area += ((v[q + 6] - v[q]) * (v[q + 14] - v[q + 2]) - (v[q + 8] - v[q + 2]) * (v[q + 12] - v[q])) / 2.0;
            for (int c = 1; c < 24; c += 6) assertEquals(-96 / 28f, v[q + c], 1e-5f);
        }
        assertEquals(512 * 1024 / 784.0, area, 1e-3);
    }

    @Test
    void heightsAreDrawnThroughTheControlSector() throws IOException {
        // Line 3 (242, tag 1) makes sector 0 the control of sector 1; the divider's back gets a
        // lower texture, which the control's floor at 0 hides.
        Map<String, float[]> g = bake(1, "LINEDEFS", 3 * 14 + 6, new int[] {242, 1}, "SECTORS", 26 + 24, new int[] {1},
                "SIDEDEFS", 5 * 30 + 12, "STARTAN3");
        float[] floor = g.get("flats/floor0_1");
        // Every vertex height is the control sector's floor of 0, not sector 1's own floor.
        for (int c = 1; c < floor.length; c += 6) assertEquals(0, floor[c]);
        // There are still three quads, so the lower texture adds none.
        assertEquals(3 * 24, g.get("walls/startan3").length);
    }

    @Test
    void upperWallBetweenTwoSkiesIsLeftOut() throws IOException {
        // Both ceilings sky, the east one 64 lower, and an upper texture on the divider's front.
        Map<String, float[]> g = bake(0, "SECTORS", 12, "F_SKY1", "SECTORS", 26 + 2, new int[] {192},
                "SECTORS", 26 + 12, "F_SKY1", "SIDEDEFS", 4 * 30 + 4, "STARTAN3");
        assertEquals(3 * 24, g.get("walls/startan3").length);
        // The sky ceiling is bucketed under sky! with as many floats as the floor, while the upper
        // wall adds no quad.
        assertEquals(g.get("flats/floor0_1").length, g.get("sky!flats/f_sky1").length);
        assertNull(g.get("flats/f_sky1"));
    }
}
