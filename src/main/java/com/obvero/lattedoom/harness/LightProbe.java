package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.LatteMesh;
import com.obvero.lattedoom.render.SectorTriangulator;
import com.obvero.lattedoom.render.WadFile;

import java.nio.file.Path;
import java.util.List;
import java.util.Map;

/**
 * Checks that sector light transfers reach the mesh.
 *
 * <p>What this asserts.
 *
 * <ul>
 *   <li>That the mesh actually consumed the transfer: on maps that declare one,
 *       some surface takes another sector's light.</li>
 *   <li>That a lent surface carries the index of a sector whose light it
 *       borrows, and that the sector's own surfaces still carry their own.</li>
 *   <li>That every vertex in a bucket carries the same index. The frame path
 *       reads the first vertex only, so a bucket mixing two sources would be
 *       partly lit wrongly.</li>
 * </ul>
 */
public final class LightProbe {

    private static int failed;

    public static void main(String[] args) throws Exception {
        // Treat every texture as 64x64 so the meshes build without texture data.
        LatteMesh.setTexSize(k -> new int[] {64, 64});

        WadFile wad = WadFile.read(Path.of(args[0]));
        // An empty or missing second argument means every map in the WAD is checked.
        List<String> maps = (args.length > 1 && !args[1].isEmpty()) ? List.of(args[1]) : wad.mapNames();

        int mapsWithTransfer = 0;
        int lentFloors = 0;
        int lentCeils = 0;
        int ownSurfaces = 0;
        int wrongIndex = 0;
        int sharedBucket = 0;

        for (String name : maps) {
            DoomMap map = DoomMap.loadFromWad(wad, name);

            int transfersHere = 0;
            for (int s = 0; s < map.sectors.size(); s++) {
                // A sector counts as a transfer when either its floor or ceiling light source
                // differs from its own index.
                if (map.floorLightSector(s) != s || map.ceilLightSector(s) != s) {
                    transfersHere++;
                }
            }
            if (transfersHere == 0) {
                // No transfer on this map, nothing to assert.
                continue;
            }
            mapsWithTransfer++;

            var tri = SectorTriangulator.triangulate(map);
            for (int s = 0; s < map.sectors.size(); s++) {
                // The vertex stride here is 6 floats, and float 5 of each vertex holds a light
                // sector index.
                Map<String, float[]> g = LatteMesh.buildFor(map, tri, s, 0, 0);
                for (var e : g.entrySet()) {
                    float[] v = e.getValue();
                    if (v.length < 6) {
                        continue; // not even one full vertex
                    }
                    // Buckets whose key starts with "lt" are treated as lent light; every other
                    // bucket must carry the sector's own index.
                    boolean lent = e.getKey().startsWith("lt");
                    int slot5 = (int) v[5];
                    if (lent) {
                        // A lent surface must carry a sector this sector takes its
                        // floor or ceiling light from, never its own index.
                        if (slot5 == s) {
                            wrongIndex++;
                        } else if (map.floorLightSector(s) == slot5) {
                            lentFloors++;
                        } else if (map.ceilLightSector(s) == slot5) {
                            lentCeils++;
                        } else {
                            wrongIndex++;
                        }
                    } else {
                        ownSurfaces++;
                        if (slot5 != s) {
                            wrongIndex++;
                        }
                    }
                    // Starts at the first vertex's own index, so the first comparison always
                    // matches; a mixed bucket counts once no matter how many vertices differ.
                    for (int i = 5; i < v.length; i += 6) {
                        if ((int) v[i] != slot5) {
                            sharedBucket++;
                            break;
                        }
                    }
                }
            }
        }

        System.out.printf("[light] maps with a transfer=%d  lent floors=%d  lent ceilings=%d  own surfaces=%d%n",
                mapsWithTransfer, lentFloors, lentCeils, ownSurfaces);
        if (mapsWithTransfer == 0) {
            // Passing here would prove nothing about transfers.
            System.out.println("RESULT: INCONCLUSIVE, no map in this wad uses 213 or 261");
            // Exit code 2 marks an inconclusive run, kept apart from FAIL (1) and PASS (0).
            System.exit(2);
        }
        if (lentFloors + lentCeils == 0) {
            fail("the maps declare transfers but no surface took another sector's light,"
                    + " so the transfer never reached the mesh");
        }
        if (wrongIndex != 0) {
            fail(wrongIndex + " surface(s) carry a light index that nothing nominated");
        }
        if (sharedBucket != 0) {
            fail(sharedBucket + " bucket(s) mix vertices from different light sources;"
                    + " the per-frame path reads only the first vertex, so the rest would be lit wrongly");
        }

        System.out.println("RESULT: " + (failed == 0 ? "PASS" : "FAIL"));
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void fail(String why) {
        System.out.println("  FAIL: " + why);
        failed++;
    }

    private LightProbe() {
    }
}
