/*
 * Cuts a square void pillar into sector 1 and checks that triangulate covers sector 0 whole and
 * covers sector 1 minus the hole.
 */
package com.obvero.lattedoom.render;

import static com.obvero.lattedoom.render.LatteMeshTest.ledge;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SectorTriangulatorTest {

    @Test
    void trianglesCoverTheSectorAroundAHole(@TempDir Path dir) throws Exception {
        // A 128 square void pillar in the east room: four lines facing out into sector 1.
        int[] pillar = new int[28];
        for (int i = 0; i < 4; i++) {
            // Each linedef gets 7 values: start and end among vertices 6 to 9, flags 1, no
            // special, no tag, front sidedef 9 and no back side.
            System.arraycopy(new int[] {6 + i, 6 + (i + 1) % 4, 1, 0, 0, 9, -1}, 0, pillar, 7 * i, 7);
        }
        int[] corners = {128, -64, 256, -64, 256, 64, 128, 64};
        // Vertices are 4 bytes each, so offset 24 starts at vertex 6. Sidedef 9's sector field at
        // offset 28 becomes 1, and the pillar's lines go in from linedef 7.
        DoomMap map = DoomMap.loadFromWad(ledge(dir, "VERTEXES", 6 * 4, corners,
                "SIDEDEFS", 9 * 30 + 28, new int[] {1}, "LINEDEFS", 7 * 14, pillar), "MAP01");
        int[][] tris = SectorTriangulator.triangulate(map).triangles();
        assertEquals(512 * 1024, area(tris[0]));
        assertEquals(512 * 1024 - 128 * 128, area(tris[1]));
    }

    /** The triangles' summed area; a clockwise one counts against it. */
    private static long area(int[] t) {
        long a = 0;
        for (int i = 0; i < t.length; i += 6) {
            // Adds twice each triangle's signed area, taken from its six coordinates as a long,
            // and halves the sum once at the end.
            a += (long) (t[i + 2] - t[i]) * (t[i + 5] - t[i + 1]) - (long) (t[i + 3] - t[i + 1]) * (t[i + 4] - t[i]);
        }
        return a / 2;
    }
}
