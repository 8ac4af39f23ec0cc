package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.play.DoomCollision;
import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.WadFile;

import java.nio.file.Path;
import java.util.List;

// Walk the player from the player 1 start of every map in eight compass
// directions and count moves that are structurally impossible: crossing a
// solid line, standing on the ground away from the reported floor, climbing
// more than a step in one sample, or NaN in the state.
public final class MoveProbe {

    private static int skipped;

    public static void main(String[] args) throws Exception {
        WadFile wad = WadFile.read(Path.of(args[0]));
        List<String> maps = (args.length > 1 && !args[1].isEmpty()) ? List.of(args[1]) : wad.mapNames();
        if (maps.isEmpty()) {
            System.out.println("RESULT: INCONCLUSIVE, no maps in " + args[0]);
            System.exit(2);
        }
        int failed = 0;
        for (String m : maps) {
            if (!probe(wad, m)) {
                failed++;
            }
        }
        // Skipped maps have no player start and are excluded from both the pass count and the
        // total.
        int walked = maps.size() - skipped;
        System.out.printf("%n=== %d/%d maps PASS, %d skipped (no player start) ===%n",
                walked - failed, walked, skipped);
        if (walked == 0) {
            // Vacuously green is not a pass.
            System.out.println("RESULT: INCONCLUSIVE, no map here could be walked");
            System.exit(2);
        }
        System.exit(failed == 0 ? 0 : 1);
    }

    private static boolean probe(WadFile wad, String mapName) throws Exception {
        DoomMap map = DoomMap.loadFromWad(wad, mapName);
        double sx = 0;
        double sy = 0;
        boolean found = false;
        boolean deathmatchOnly = false;
        for (DoomMap.Thing t : map.things) {
            // Type 1 is the player 1 start. If there are several, the last one in the list wins.
            if (t.type() == 1) {
                sx = t.x();
                sy = t.y();
                found = true;
            }
            if (t.type() == 11) { // DM start
                deathmatchOnly = true;
            }
        }
        // Not every map has a solo player start. Skipping is reported, and a run
        // where nothing could be walked is inconclusive rather than a pass.
        if (!found) {
            skipped++;
            System.out.printf("%-6s: no player 1 start, skipped (%s)%n", mapName,
                    deathmatchOnly ? "deathmatch only" : "no starts at all");
            return true;
        }

        int wallCrossings = 0;
        int floorGaps = 0;
        int bigSteps = 0;
        int nans = 0;
        // This is the fixed momentum per tic applied in every direction; each direction is walked
        // for 120 tics.
        double runMom = 16.67;

        for (int dir = 0; dir < 8; dir++) {
            double a = Math.toRadians(dir * 45);
            double mx = Math.cos(a) * runMom;
            double my = Math.sin(a) * runMom;
            int startSec = map.sectorAt(sx, sy);
            double x = sx;
            double y = sy;
            // A start outside every sector begins at height 0.
            double h = startSec >= 0 ? map.floorNow(startSec) : 0;
            double lastH = h;
            for (int tic = 0; tic < 120; tic++) {
                double px = x;
                double py = y;
                DoomCollision.Result r = DoomCollision.move(map, x, y, h, mx, my, 0);
                x = r.x();
                y = r.y();
                h = r.h();

                if (Double.isNaN(x) || Double.isNaN(y) || Double.isNaN(h)) {
                    nans++;
                    break;
                }
                // Segment test from the previous position to the new one.
                if (map.crossesSolidLine(px, py, x, y)) {
                    // Only the first crossing on the map is printed; every crossing is still
                    // counted.
                    if (wallCrossings == 0) {
                        System.out.printf("  went through a wall dir=%d tic=%d: (%.0f,%.0f) -> (%.0f,%.0f), h=%.0f%n",
                                dir, tic, px, py, x, y, h);
                    }
                    wallCrossings++;
                }
                // A 0.01 tolerance absorbs floating-point rounding between the reported height and
                // the reported floor.
                if (r.onGround() && Math.abs(h - r.floorZ()) > 0.01) {
                    floorGaps++;
                }
                // The climb a single sample is allowed, compared against the step
                // height itself.
                if (r.maxStepRise() > 24.01) {
                    bigSteps++;
                    System.out.printf("  overstep dir=%d tic=%d at (%.0f,%.0f) %.1f -> %.1f (one sample rose %.1f, limit %.1f)"
                            + " sector %d -> %d%n",
                            dir, tic, x, y, lastH, h, r.maxStepRise(), 24.0,
                            map.sectorAt(px, py), map.sectorAt(x, y));
                }
                lastH = h;
            }
        }
        boolean pass = wallCrossings == 0 && floorGaps == 0 && bigSteps == 0 && nans == 0;
        System.out.printf("%-6s: throughWall=%d floorGap=%d overStep=%d nan=%d %s%n",
                mapName, wallCrossings, floorGaps, bigSteps, nans, pass ? "PASS" : "FAIL");
        return pass;
    }

    private MoveProbe() {
    }
}
