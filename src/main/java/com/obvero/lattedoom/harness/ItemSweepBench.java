package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.play.ItemCollision;
import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.WadFile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

/**
 * Measures {@code ItemCollision.resolveMove} on a map and checks whether its
 * ordering lets a moving item cross a wall.
 *
 * <ol>
 *   <li><b>Cost.</b> Times {@code resolveMove} (and {@code sectorAt}) for a
 *       fixed set of moving items over many ticks, best of three timed runs
 *       after a warm-up.</li>
 *   <li><b>Correctness.</b> Throws items at several speeds with the old
 *       ordering (advance, then resolve from the advanced point) and the new
 *       ordering (resolve from the current point), and counts how many cross a
 *       solid line. Any escape under the new ordering fails the run.</li>
 * </ol>
 */
public final class ItemSweepBench {

    /**
     * Sixty-four items over 2000 ticks gives 128,000 timed resolveMove calls per repetition, the
     * divisor used for the per-call figure.
     */
    private static final int COST_ITEMS = 64;
    private static final int COST_TICKS = 2000;
    /**
     * Five hundred throws per speed, each followed for at most 40 ticks; an item counts once, at
     * its first crossing.
     */
    private static final int CLIP_ITEMS = 500;
    private static final int CLIP_TICKS = 40;

    // Item speeds in map units per tick.
    private static final double[] CLIP_SPEEDS = {4, 8, 12, 16, 20};

    /**
     * args[0] is the WAD path and args[1] the map name; both are required.
     */
    public static void main(String[] args) throws Exception {
        DoomMap map = DoomMap.loadFromWad(WadFile.read(Path.of(args[0])), args[1]);
        System.out.printf("%s %s: %d lines, %d sectors, %d things%n",
                Path.of(args[0]).getFileName(), args[1],
                map.lines.size(), map.sectors.size(), map.things.size());

        List<double[]> spots = spawnSpots(map);
        // With fewer than eight spots the random picks would repeat so often that the counts say
        // little, so the run stops with exit code 2.
        if (spots.size() < 8) {
            System.out.println("RESULT: FAIL, too few in-map spawn spots");
            System.exit(2);
        }
        // A fixed seed keeps the cost workload identical from run to run, so timings can be
        // compared.
        Random rng = new Random(42);

        // One deterministic set of moving items both cost phases use.
        double[][] pos = new double[COST_ITEMS][2];
        double[][] vel = new double[COST_ITEMS][2];
        for (int i = 0; i < COST_ITEMS; i++) {
            double[] s = spots.get(rng.nextInt(spots.size()));
            pos[i][0] = s[0];
            pos[i][1] = s[1];
            double ang = rng.nextDouble() * Math.PI * 2;
            // Speeds fall in the range 1 to 12 units per tick, so a fresh item never starts below
            // the 0.5 respawn threshold.
            double spd = 1 + rng.nextDouble() * 11;
            vel[i][0] = Math.cos(ang) * spd;
            vel[i][1] = Math.sin(ang) * spd;
        }

        // ---- 1. cost ----
        long best = Long.MAX_VALUE;
        // Four repetitions, but rep 0 is the warm-up and never counts toward best, hence "best of
        // 3" in the output.
        for (int rep = 0; rep < 4; rep++) {
            long t0 = System.nanoTime();
            for (int t = 0; t < COST_TICKS; t++) {
                for (int i = 0; i < COST_ITEMS; i++) {
                    // The result is read as r[0..1] = new position, r[2..3] = new velocity, and
                    // r[4] nonzero when the velocity was changed.
                    double[] r = ItemCollision.resolveMove(map, pos[i][0], pos[i][1],
                            pos[i][0] + vel[i][0], pos[i][1] + vel[i][1],
                            vel[i][0], vel[i][1]);
                    pos[i][0] = r[0];
                    pos[i][1] = r[1];
                    // Velocity is replaced only when r[4] is set; otherwise the item keeps its
                    // previous velocity.
                    if (r[4] != 0) {
                        vel[i][0] = r[2];
                        vel[i][1] = r[3];
                    }
                    // Give slowed items a fresh random velocity so they keep moving.
                    if (Math.hypot(vel[i][0], vel[i][1]) < 0.5) {
                        double ang = rng.nextDouble() * Math.PI * 2;
                        double spd = 1 + rng.nextDouble() * 11;
                        vel[i][0] = Math.cos(ang) * spd;
                        vel[i][1] = Math.sin(ang) * spd;
                    }
                }
            }
            long dt = System.nanoTime() - t0;
            if (rep > 0 && dt < best) {
                best = dt;
            }
        }
        // The multiplication is done in long so the call count cannot overflow int.
        long calls = (long) COST_ITEMS * COST_TICKS;
        System.out.printf("resolveMove: %d ns/call (%d moving items x %d ticks, best of 3)%n",
                best / calls, COST_ITEMS, COST_TICKS);
        // Dividing the best time by the tick count gives nanoseconds per tick across all items,
        // then 1e6 converts that to milliseconds.
        System.out.printf("  => one server tick of %d moving items costs %.2f ms%n",
                COST_ITEMS, best / (double) COST_TICKS / 1e6);

        // sectorAt for comparison.
        long bestSec = Long.MAX_VALUE;
        // sectorAt results are summed into sink and printed so that the timed calls have an
        // observable effect.
        long sink = 0;
        // This loop reuses the positions the cost loop left behind and repeats the same warm-up
        // and best-of-3 scheme.
        for (int rep = 0; rep < 4; rep++) {
            long t0 = System.nanoTime();
            for (int t = 0; t < COST_TICKS; t++) {
                for (int i = 0; i < COST_ITEMS; i++) {
                    sink += map.sectorAt(pos[i][0], pos[i][1]);
                }
            }
            long dt = System.nanoTime() - t0;
            if (rep > 0 && dt < bestSec) {
                bestSec = dt;
            }
        }
        System.out.printf("sectorAt:    %d ns/call (sink %d)%n", bestSec / calls, sink & 1);

        // ---- 2. wall clipping ----
        System.out.println();
        boolean newEscaped = false;
        for (double speed : CLIP_SPEEDS) {
            // The old and new runs use the same seed inside clipRun, so both orderings are applied
            // to identical throws.
            int oldEsc = clipRun(map, spots, speed, true);
            int newEsc = clipRun(map, spots, speed, false);
            if (newEsc > 0) {
                newEscaped = true;
            }
            // The blocks-per-tick column divides speed by 28.
            System.out.printf("speed %4.1f u/t (%.2f blocks/t): OLD %3d/%d escaped, NEW %3d/%d%n",
                    speed, speed / 28.0, oldEsc, CLIP_ITEMS, newEsc, CLIP_ITEMS);
        }

        System.out.println();
        System.out.println(newEscaped
                ? "RESULT: FAIL, the swept ordering still lets items through walls"
                : "RESULT: PASS, swept ordering holds every wall");
        // Exit code 1 means at least one escape under the new ordering, 0 means none; the
        // old-ordering counts never affect the exit code.
        System.exit(newEscaped ? 1 : 0);
    }

    /**
     * Drive random throws through the collision function for a fixed number of
     * ticks and count how many cross a solid line.
     *
     * <p>{@code oldOrdering} advances the item first and resolves the move from
     * the advanced point; otherwise the move is resolved from the current point.
     */
    private static int clipRun(DoomMap map, List<double[]> spots, double speed,
                               boolean oldOrdering) {
        // Fixed seed: every call draws the same spots and angles, which makes the two orderings
        // directly comparable.
        Random rng = new Random(1234);
        int escaped = 0;
        for (int i = 0; i < CLIP_ITEMS; i++) {
            double[] s = spots.get(rng.nextInt(spots.size()));
            double x = s[0];
            double y = s[1];
            double ang = rng.nextDouble() * Math.PI * 2;
            double vx = Math.cos(ang) * speed;
            double vy = Math.sin(ang) * speed;
            for (int t = 0; t < CLIP_TICKS; t++) {
                double[] r;
                if (oldOrdering) {
                    // The old ordering moves the item one velocity step ahead before resolving, so
                    // the wall check starts from a point that was never itself checked.
                    double mx = x + vx;
                    double my = y + vy;
                    r = ItemCollision.resolveMove(map, mx, my, mx + vx, my + vy, vx, vy);
                } else {
                    r = ItemCollision.resolveMove(map, x, y, x + vx, y + vy, vx, vy);
                }
                double nx = r[0];
                double ny = r[1];
                if (r[4] != 0) {
                    vx = r[2];
                    vy = r[3];
                }
                // Escape is judged from the last accepted position to the resolved one. In the old
                // ordering this segment includes the unchecked advance step.
                if (map.crossesSolidLine(x, y, nx, ny)) {
                    escaped++;
                    break;
                }
                x = nx;
                y = ny;
            }
        }
        return escaped;
    }

    /** Positions of the map's things that lie inside some sector. */
    private static List<double[]> spawnSpots(DoomMap map) {
        List<double[]> spots = new ArrayList<>();
        for (DoomMap.Thing t : map.things) {
            // A negative sectorAt result marks a thing outside every sector, and that thing is
            // dropped.
            if (map.sectorAt(t.x(), t.y()) >= 0) {
                spots.add(new double[] {t.x(), t.y()});
            }
        }
        return spots;
    }

    private ItemSweepBench() {
    }
}
