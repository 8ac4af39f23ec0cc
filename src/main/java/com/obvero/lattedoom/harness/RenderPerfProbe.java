/*
 * Benchmarks render-path helpers on one map, either offline against map geometry or with the
 * engine running and producing world snapshots. main reads the mode from the first argument and
 * dispatches to micro, movers, sprites or scan. Each mode loads a merged WAD and a DoomMap; movers
 * and sprites also boot a DoomHost and block in await until a snapshot of the requested map
 * arrives. Timing goes through bench, which warms up and then reports nanoseconds and
 * current-thread allocated bytes per iteration; every result is folded into the static sink, which
 * main prints last. In micro and movers, loadSizes must fill the size table and hand it to
 * LatteMesh.setTexSize before any mesh is built.
 */
package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.engine.DoomHost;
import com.obvero.lattedoom.engine.WorldSnapshot;
import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.DoomRuntimeTextures;
import com.obvero.lattedoom.render.LatteMesh;
import com.obvero.lattedoom.render.LatteSprites;
import com.obvero.lattedoom.render.SectorTriangulator;
import com.obvero.lattedoom.render.SpriteSet;
import com.obvero.lattedoom.render.WadFile;
import com.sun.management.ThreadMXBean;

import java.lang.management.ManagementFactory;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

/**
 * Render-path perf probe.
 *
 * <p>Modes (after the mode come {@code <iwad> <pwad|->}):
 *
 * <ul>
 *   <li>{@code micro <map>} - load one map, build every sector's group map with
 *       {@link LatteMesh#buildFor}, then time the per-frame helpers over and over.
 *   <li>{@code movers <mapnum> [tics] [line]} - boot the real engine, wait for the map, optionally
 *       cross a walkover line, and collect the moving set from adjacent {@link WorldSnapshot}s.
 *       Bakes every sector, then times re-baking the busiest set, and compares group maps by
 *       {@link Arrays#equals}.
 *   <li>{@code sprites <mapnum>} - boot, settle, and time {@link LatteSprites#collect}.
 *   <li>{@code scan <map>} - rank tagged special lines by how many sectors they would move.
 * </ul>
 *
 * <p>Allocation is measured per-thread via {@code com.sun.management} so engine-thread
 * allocations do not pollute the numbers. {@code sink} keeps every result live so the JIT cannot
 * delete the work being timed.
 */
public final class RenderPerfProbe {

    /**
     * The cast exposes getThreadAllocatedBytes, which counts bytes allocated by a single thread;
     * it succeeds only where the platform's bean implements the com.sun.management extension.
     */
    private static final ThreadMXBean TMX =
            (ThreadMXBean) ManagementFactory.getThreadMXBean();

    /** Defeats dead-code elimination; printed so the optimizer has to assume it is used. */
    private static long sink;

    /**
     * Arguments are mode, iwad, one pwad or "-" for none, then a map name or number. Fewer than
     * four arguments, or an unknown mode, exits with status 2 before any WAD is read.
     */
    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("usage: micro|movers|sprites <iwad> <pwad|-> <map> [tics]");
            System.exit(2);
        }
        String mode = args[0];
        Path iwad = Path.of(args[1]);
        // At most one pwad is accepted here; the rest of the probe handles it as a list.
        List<Path> pwads = "-".equals(args[2]) ? List.of() : List.of(Path.of(args[2]));
        switch (mode) {
            // micro and scan take a lump name, uppercased so "map01" and "MAP01" match; movers and
            // sprites take a number and format the name themselves.
            case "micro" -> micro(iwad, pwads, args[3].toUpperCase(Locale.ROOT));
            // Defaults are 350 sampled tics and a cross line of -1, which leaves the walkover step
            // out.
            case "movers" -> movers(
                    iwad,
                    pwads,
                    Integer.parseInt(args[3]),
                    args.length > 4 ? Integer.parseInt(args[4]) : 350,
                    args.length > 5 ? Integer.parseInt(args[5]) : -1);
            case "sprites" -> sprites(iwad, pwads, Integer.parseInt(args[3]));
            case "scan" -> scan(iwad, pwads, args[3].toUpperCase(Locale.ROOT));
            default -> System.exit(2);
        }
        // Printing sink makes every accumulated result observable, so none of the benchmarked
        // calls can be treated as dead.
        System.out.println("(sink " + sink + ")");
    }

    // --- micro: the cheap helpers, no world loop ----------------------------

    private static void micro(Path iwad, List<Path> pwads, String mapName) throws Exception {
        // Loads the iwad with the pwads merged over it.
        WadFile wad = WadFile.loadMerged("perf", iwad, pwads);
        Map<String, int[]> sizes = new HashMap<>();
        loadSizes(wad, sizes);
        // Lookups use keys of the form "walls/<name>" and "flats/<name>"; a name missing from the
        // table yields null from HashMap.get.
        LatteMesh.setTexSize(sizes::get);

        DoomMap m = DoomMap.loadFromWad(wad, mapName);
        // The triangulation is computed once and shared by every buildFor call below.
        SectorTriangulator.Result tri = SectorTriangulator.triangulate(m);
        // Build every sector's group map at the static state.
        Map<Integer, Map<String, float[]>> groups = new HashMap<>();
        for (int s = 0; s < m.sectors.size(); s++) {
            // Each sector's group map sends a bucket key to a float array; the outer map is keyed
            // by sector index.
            groups.put(s, LatteMesh.buildFor(m, tri, s, 0.0, 0.0));
        }
        // Merge into one entry per texture bucket, skipping sky buckets.
        Map<String, Integer> merged = new HashMap<>(); // bucket -> summed float count / 24
        int tlBuckets = 0;
        Set<Integer> tlSectors = new HashSet<>();
        for (var g : groups.entrySet()) {
            for (var e : g.getValue().entrySet()) {
                String k = e.getKey();
                if (k.startsWith("sky!") || k.startsWith("fsky!")) {
                    continue;
                }
                // Integer division drops partial groups: a 50-float array adds 2, and arrays under
                // 24 floats add nothing and do not mark their sector in tlSectors.
                if (e.getValue().length >= 24) {
                    merged.merge(k, e.getValue().length / 24, Integer::sum);
                    if (k.startsWith("tl!")) {
                        tlSectors.add(g.getKey());
                    }
                }
            }
        }
        // Counts distinct tl! keys after merging, so two sectors sharing one tl! key count as one
        // bucket.
        for (String k : merged.keySet()) {
            if (k.startsWith("tl!")) {
                tlBuckets++;
            }
        }
        System.out.printf(
                "[micro] %s: %d sectors, %d merged buckets (%d tl), %d tl sectors%n",
                mapName, m.sectors.size(), merged.size(), tlBuckets, tlSectors.size());

        // --- per-frame translucent partition --------------------------------
        // OLD: test the prefix on every bucket key twice, with a list
        // accumulator allocated before we know whether there is any glass.
        bench("tl-scan OLD (per frame)", 20000, () -> {
            long acc = 0;
            List<Object> tlIndiv = new ArrayList<>();
            for (var e1 : merged.entrySet()) {
                if (e1.getKey().startsWith("tl!")) {
                    acc += 1;
                } else {
                    acc += e1.getValue();
                }
            }
            boolean tlMerged = false;
            for (var e2 : merged.entrySet()) {
                tlMerged |= e2.getKey().startsWith("tl!") && e2.getValue() > 0;
            }
            // With merged = {"a":3, "tl!x":2} this returns 3 + 1 for the entries, plus 1 for
            // tlMerged, giving 5; the empty tlIndiv adds 0.
            return acc + (tlMerged ? 1 : 0) + tlIndiv.size();
        });
        // NEW: a single pass; the prefix test is skipped when the map has no glass.
        boolean anyTl = tlBuckets > 0;
        bench("tl-scan NEW (per frame)", 20000, () -> {
            long acc = 0;
            for (var e : merged.entrySet()) {
                // When anyTl is false the prefix test is never evaluated and every bucket's value
                // is summed.
                if (anyTl && e.getKey().startsWith("tl!")) {
                    acc += 1;
                } else {
                    acc += e.getValue();
                }
            }
            // For the same merged map as the OLD variant this also gives 3 + 1 + 1 = 5, so the two
            // timings compare equal work.
            return acc + (anyTl ? 1 : 0);
        });

        // --- flatlight: which sectors own any tl! bucket ---------------------
        // OLD: every sector, a stream + noneMatch + String.startsWith each.
        int nSec = m.sectors.size();
        bench("flatlight tl-check OLD (all sectors)", 4000, () -> {
            long acc = 0;
            for (int i = 0; i < nSec; i++) {
                Map<String, float[]> g = groups.get(i);
                // The negated noneMatch means some key starts with tl!; unlike tlSectors, this
                // also counts sectors whose tl! arrays are shorter than 24 floats.
                if (g != null && !g.keySet().stream().noneMatch(k -> k.startsWith("tl!"))) {
                    acc++;
                }
            }
            return acc;
        });
        // NEW: the precomputed sector set, one lookup per sector.
        bench("flatlight tl-check NEW (all sectors)", 4000, () -> {
            long acc = 0;
            for (int i = 0; i < nSec; i++) {
                // One hash lookup per sector replaces streaming over each group's keys.
                if (tlSectors.contains(i)) {
                    acc++;
                }
            }
            return acc;
        });

        // --- per-frame sky! collection ---------------------------------------
        bench("sky-collect (per frame, live shape)", 20000, () -> {
            // Rebuilds both per-frame maps by walking every sector's whole group map each call.
            long acc = 0;
            Map<String, List<float[]>> skyFrame = new HashMap<>();
            Map<String, List<float[]>> skyFlatFrame = new HashMap<>();
            for (var g : groups.entrySet()) {
                for (var e : g.getValue().entrySet()) {
                    if (!e.getKey().startsWith("sky!") && !e.getKey().startsWith("fsky!")) {
                        continue;
                    }
                    (e.getKey().charAt(0) == 'f' ? skyFlatFrame : skyFrame)
                            .computeIfAbsent(e.getKey(), k -> new ArrayList<>())
                            .add(e.getValue());
                }
            }
            // Returns the number of distinct sky keys, the same quantity the cached shape returns,
            // so the outputs can be compared.
            acc += skyFrame.size() + skyFlatFrame.size();
            return acc;
        });
        // NEW: a sector -> sky!-entries index, built once. A map without sky
        // pockets leaves it empty.
        Map<Integer, List<Map.Entry<String, float[]>>> skyBySector = new HashMap<>();
        for (var g : groups.entrySet()) {
            // The list is created lazily so sectors without sky entries add nothing to the index.
            List<Map.Entry<String, float[]>> mine = null;
            for (var e : g.getValue().entrySet()) {
                if (!e.getKey().startsWith("sky!") && !e.getKey().startsWith("fsky!")) {
                    continue;
                }
                if (mine == null) {
                    mine = new ArrayList<>(2);
                }
                mine.add(e);
            }
            if (mine != null) {
                skyBySector.put(g.getKey(), mine);
            }
        }
        System.out.printf(
                "[micro] sky-carrying sectors: %d of %d%n", skyBySector.size(), groups.size());
        // The staleness guard for that index: a reference scan over every
        // sector's group-map identity, stopping at the first mismatch.
        int maxSector = -1;
        // The largest key sizes the reference array; if there are no sectors, maxSector stays -1
        // and the array has length zero.
        for (Integer i : groups.keySet()) {
            maxSector = Math.max(maxSector, i);
        }
        @SuppressWarnings("unchecked")
        Map<String, float[]>[] refs = (Map<String, float[]>[]) new Map[maxSector + 1];
        for (var g : groups.entrySet()) {
            refs[g.getKey()] = g.getValue();
        }
        // The group maps never change here, so stale stays false and every iteration walks all
        // sectors, timing the full no-change pass.
        bench("sky-collect (per frame, shipped: ref scan)", 20000, () -> {
            boolean stale = false;
            for (var g1 : groups.entrySet()) {
                int i = g1.getKey();
                // The comparison is by identity, not content; an index beyond the array counts as
                // stale, so sectors added after the index was built are caught.
                if (i >= refs.length || refs[i] != g1.getValue()) {
                    stale = true;
                    break;
                }
            }
            return stale ? 1L : 0L;
        });
        // Iterates only sectors that carry sky entries, building the same two maps as the live
        // shape.
        bench("sky-collect (per frame, cached shape)", 20000, () -> {
            long acc = 0;
            Map<String, List<float[]>> skyFrame = new HashMap<>();
            Map<String, List<float[]>> skyFlatFrame = new HashMap<>();
            for (var g1 : skyBySector.entrySet()) {
                for (var e1 : g1.getValue()) {
                    (e1.getKey().charAt(0) == 'f' ? skyFlatFrame : skyFrame)
                            .computeIfAbsent(e1.getKey(), k -> new ArrayList<>())
                            .add(e1.getValue());
                }
            }
            acc += skyFrame.size() + skyFlatFrame.size();
            return acc;
        });
    }

    // --- movers: real mover heights, per-tick bake cost ----------------------

    private static void movers(Path iwad, List<Path> pwads, int mapNum, int tics, int crossLine)
            throws Exception {
        WadFile wad = WadFile.loadMerged("perf", iwad, pwads);
        Map<String, int[]> sizes = new HashMap<>();
        loadSizes(wad, sizes);
        LatteMesh.setTexSize(sizes::get);
        // For example, 1 becomes MAP01 and 12 becomes MAP12.
        String mapName = String.format("MAP%02d", mapNum);
        DoomMap m = DoomMap.loadFromWad(wad, mapName);
        SectorTriangulator.Result tri = SectorTriangulator.triangulate(m);

        // Neighbor topology: linedef sharing plus heightsec pairs.
        Map<Integer, Set<Integer>> adj = new HashMap<>();
        for (var l : m.lines) {
            // Lines with a missing side (negative index) or the same sector on both sides add no
            // adjacency.
            if (l.frontSector() < 0 || l.backSector() < 0 || l.frontSector() == l.backSector()) {
                continue;
            }
            adj.computeIfAbsent(l.frontSector(), k -> new HashSet<>()).add(l.backSector());
            adj.computeIfAbsent(l.backSector(), k -> new HashSet<>()).add(l.frontSector());
        }
        // A control sector c inherits its tagged sector t and all of t's neighbors, minus itself:
        // t=5 with neighbors {4,6} and c=9 gives adj[9] ⊇ {4,5,6}; t's own set is not given c.
        for (int t = 0; t < m.sectors.size(); t++) {
            int c = m.heightsecOf(t);
            if (c >= 0 && c != t) {
                Set<Integer> cs = adj.computeIfAbsent(c, k -> new HashSet<>());
                cs.add(t);
                Set<Integer> tn = adj.get(t);
                if (tn != null) {
                    cs.addAll(tn);
                }
                cs.remove(c);
            }
        }
        // Flattens the sets to arrays; a sector with no neighbors gets an empty array instead of
        // null.
        int[][] neighbors = new int[m.sectors.size()][];
        for (int i = 0; i < neighbors.length; i++) {
            Set<Integer> ns = adj.get(i);
            neighbors[i] = ns == null ? new int[0] : ns.stream().mapToInt(Integer::intValue).toArray();
        }

        // Precomputed once and passed into every buildForInterp call.
        int[][] sectorLines = sectorLines(m);
        // Each pwad is forwarded to the engine with -file, after the warp, skill and switch
        // arguments.
        List<String> engineArgs =
                new ArrayList<>(List.of("-warp", Integer.toString(mapNum), "-skill", "4", "-nomonsters", "-nomusic"));
        for (Path p : pwads) {
            engineArgs.add("-file");
            engineArgs.add(p.toString());
        }
        DoomHost host = DoomHost.boot(
                iwad,
                Path.of("doom-data"),
                engineArgs,
                () -> System.out.println("[perf] engine quit"),
                t -> {
                    System.out.println("[perf] engine CRASHED: " + t);
                    t.printStackTrace();
                });
        // Blocks for up to 120 seconds; on a crash or timeout the process exits instead of
        // returning.
        WorldSnapshot first = await(host, mapNum);
        // Optional: fire a walk-over special first. Enable the player mirror at
        // the player's position, then request the cross from both sides.
        if (crossLine >= 0) {
            // The mirror is placed at the player mobj's coordinates and tagged with the snapshot's
            // levelEpoch; the sleeps space out the mirror and the two cross requests in wall-clock
            // time.
            host.setPlayerMirror(true, first.mx[first.playerMobj], first.my[first.playerMobj], first.mz[first.playerMobj], 90, first.levelEpoch);
            Thread.sleep(500);
            host.requestCross(crossLine, 0);
            Thread.sleep(200);
            host.requestCross(crossLine, 1);
            System.out.println("[movers] fired walkover line " + crossLine);
        }

        // Catch the dirty set from adjacent snapshots; track how the set varies.
        double[] prevF = first.floorH.clone();
        double[] prevC = first.ceilH.clone();
        int lastTic = first.tic;
        int seen = 0;
        Map<Integer, Integer> changedFreq = new HashMap<>();
        Set<Integer> unionMoving = new TreeSet<>();
        int maxMoving = 0;
        long movingSum = 0;
        double[] busyF0 = null, busyF1 = null, busyC0 = null, busyC1 = null;
        Set<Integer> busySet = null;
        // Sampling stops after the requested number of distinct tics or 120 seconds of wall time,
        // whichever comes first.
        long deadline = System.currentTimeMillis() + 120_000;
        while (seen < tics && System.currentTimeMillis() < deadline) {
            // Polling every 3 ms and skipping repeated tics counts each observed tic once; if the
            // engine advances two tics between polls, one diff covers both.
            Thread.sleep(3);
            WorldSnapshot s = host.worldSnapshot();
            if (s == null || s.tic == lastTic || s.floorH == null) {
                continue;
            }
            lastTic = s.tic;
            seen++;
            Set<Integer> changed = new TreeSet<>();
            // Only the common prefix is compared if the arrays differ in length.
            int n = Math.min(prevF.length, s.floorH.length);
            for (int i = 0; i < n; i++) {
                // Exact double comparison: any change in floor or ceiling height marks the sector.
                if (s.floorH[i] != prevF[i] || s.ceilH[i] != prevC[i]) {
                    changed.add(i);
                    changedFreq.merge(i, 1, Integer::sum);
                }
            }
            // The moving set: the changed sectors plus their topology neighbors.
            Set<Integer> moving = new TreeSet<>();
            // For example, sector 7 changing with neighbors {3,8} yields a moving set of {3,7,8}.
            for (int i : changed) {
                moving.add(i);
                if (i < neighbors.length) {
                    for (int nb : neighbors[i]) {
                        moving.add(nb);
                    }
                }
            }
            movingSum += moving.size();
            unionMoving.addAll(moving);
            // Strictly greater, so among equally large sets the earliest tic is kept, together
            // with the heights before and after it.
            if (moving.size() > maxMoving) {
                maxMoving = moving.size();
                busySet = moving;
                busyF0 = prevF.clone();
                busyC0 = prevC.clone();
                busyF1 = s.floorH.clone();
                busyC1 = s.ceilH.clone();
            }
            prevF = s.floorH.clone();
            prevC = s.ceilH.clone();
        }
        // The average is guarded so zero sampled tics prints 0 rather than dividing by zero.
        System.out.printf(
                "[movers] %s: %d tics sampled, avg moving set %.1f, max %d, union %d%n",
                mapName, seen, seen > 0 ? (double) movingSum / seen : 0, maxMoving, unionMoving.size());
        // Of the union: how many are heightsec-tagged or heightsec controls.
        int fromHeightsec = 0;
        for (int i : unionMoving) {
            // isControl scans all sectors, so this loop costs union size times sector count.
            if (m.heightsecOf(i) >= 0 || isControl(m, i)) {
                fromHeightsec++;
            }
        }
        System.out.printf(
                "[movers] union set: %d sectors are 242-tagged or 242 controls%n", fromHeightsec);
        List<Integer> hot = new ArrayList<>(changedFreq.keySet());
        // Sorts sector indices by change count, highest first; counts are bounded by the tic
        // count, so subtraction cannot overflow. The top eight are printed.
        hot.sort((a, b) -> changedFreq.get(b) - changedFreq.get(a));
        for (int i = 0; i < Math.min(8, hot.size()); i++) {
            int s = hot.get(i);
            System.out.printf(
                    "[movers]   changed sector %d in %d/%d tics (heightsec ctrl=%s)%n",
                    s, changedFreq.get(s), seen, isControl(m, s));
        }

        // --- re-bake costs, against the REAL live heights -------------------
        LatteMesh.HeightFn live = new LatteMesh.HeightFn() {
            @Override
            public double floor(int s) {
                return m.floorNow(s);
            }

            @Override
            public double ceil(int s) {
                return m.ceilNow(s);
            }
        };
        // (a) the whole map
        int nSec = m.sectors.size();
        // Three untimed passes over every sector precede the measured pass.
        for (int warm = 0; warm < 3; warm++) {
            for (int s = 0; s < nSec; s++) {
                sink += LatteMesh.buildForInterp(m, tri, s, 0.0, 0.0, live, sectorLines[s]).size();
            }
        }
        // The allocation counter covers only this thread, so engine-thread allocation during the
        // pass is excluded.
        long id = Thread.currentThread().threadId();
        long b0 = TMX.getThreadAllocatedBytes(id);
        long t0 = System.nanoTime();
        long worstNs = 0;
        int worstSec = -1;
        // Each sector is timed on its own to find the slowest; ties keep the lower index.
        for (int s = 0; s < nSec; s++) {
            long s0 = System.nanoTime();
            sink += LatteMesh.buildForInterp(m, tri, s, 0.0, 0.0, live, sectorLines[s]).size();
            long d = System.nanoTime() - s0;
            if (d > worstNs) {
                worstNs = d;
                worstSec = s;
            }
        }
        long t1 = System.nanoTime();
        long b1 = TMX.getThreadAllocatedBytes(id);
        System.out.printf(
                "[movers] whole-map interp bake: %,d sectors in %,.0f us (avg %,.0f ns / %,.0f B per sector, worst s%d %,.0f us)%n",
                nSec,
                (t1 - t0) / 1000.0,
                (double) (t1 - t0) / nSec,
                (double) (b1 - b0) / nSec,
                worstSec,
                worstNs / 1000.0);

        // (b) the busiest frame's moving set, baked interpolated between the
        // two snapshot states.
        if (busySet != null && !busySet.isEmpty()) {
            // Final copies let the lambdas and anonymous classes below capture the busiest frame's
            // heights.
            final double[] f0 = busyF0, f1 = busyF1, c0 = busyC0, c1 = busyC1;
            final int[] set = busySet.stream().mapToInt(Integer::intValue).toArray();
            System.out.printf(
                    "[movers] baking busiest set: %d sectors %s%n",
                    set.length, busySet.size() <= 40 ? busySet : ("(first 40) " + new ArrayList<>(busySet).subList(0, 40)));
            // A one-element array gives the lambda a counter it can advance across iterations.
            final int[] frame = {0};
            bench("mover interp bake (busiest frame set)", 400, () -> {
                long acc = 0;
                // The blend factor cycles through 0, 1/16, … 15/16; at frame 18 it is 2/16 =
                // 0.125, so floor = f0 + (f1 − f0) × 0.125.
                double a = (frame[0]++ % 16) / 16.0;
                // A new HeightFn is created every iteration, so its allocation is included in the
                // reported bytes.
                var hf = new LatteMesh.HeightFn() {
                    @Override
                    public double floor(int s) {
                        // Sectors beyond the snapshot arrays fall back to the map's own current
                        // heights.
                        return s < f0.length ? f0[s] + (f1[s] - f0[s]) * a : m.floorNow(s);
                    }

                    @Override
                    public double ceil(int s) {
                        return s < c0.length ? c0[s] + (c1[s] - c0[s]) * a : m.ceilNow(s);
                    }
                };
                for (int s : set) {
                    // Indices outside sectorLines pass null in place of the line list.
                    var g = LatteMesh.buildForInterp(m, tri, s, 0.0, 0.0, hf, s < sectorLines.length ? sectorLines[s] : null);
                    acc += g.size();
                }
                return acc;
            });
            // (c) equal-content compare cost over the same moving set
            Map<Integer, Map<String, float[]>> a = new HashMap<>(), b = new HashMap<>();
            var hh = new LatteMesh.HeightFn() {
                @Override
                public double floor(int s) {
                    return s < f0.length ? f0[s] : m.floorNow(s);
                }

                @Override
                public double ceil(int s) {
                    return s < c0.length ? c0[s] : m.ceilNow(s);
                }
            };
            for (int s : set) {
                a.put(s, LatteMesh.buildForInterp(m, tri, s, 0.0, 0.0, hh, s < sectorLines.length ? sectorLines[s] : null));
                b.put(s, LatteMesh.buildForInterp(m, tri, s, 0.0, 0.0, hh, s < sectorLines.length ? sectorLines[s] : null));
            }
            bench("equal-content compare (busiest set)", 4000, () -> {
                long acc = 0;
                for (int s : set) {
                    Map<String, float[]> ga = a.get(s), gb = b.get(s);
                    // Sizes are checked first; a key present in gb but absent from ga gives null,
                    // which Arrays.equals treats as unequal to any non-null array.
                    boolean same = ga.size() == gb.size();
                    if (same) {
                        for (var e : gb.entrySet()) {
                            if (!Arrays.equals(ga.get(e.getKey()), e.getValue())) {
                                same = false;
                                break;
                            }
                        }
                    }
                    acc += same ? 1 : 0;
                }
                return acc;
            });
            // The engine is terminated on both paths before the probe returns.
            host.terminate();
            return;
        }
        System.out.println("[movers] nothing moved in the sample window");
        host.terminate();
    }

    /**
     * Pure-geometry scan: every linedef with a special and a tag, with how many sectors carry that
     * tag and the fan-out (the tagged sectors plus their neighbors).
     */
    private static void scan(Path iwad, List<Path> pwads, String mapName) throws Exception {
        WadFile wad = WadFile.loadMerged("perf", iwad, pwads);
        DoomMap m = DoomMap.loadFromWad(wad, mapName);
        // Builds the same adjacency, including the control-sector extension, as movers.
        Map<Integer, Set<Integer>> adj = new HashMap<>();
        for (var l : m.lines) {
            if (l.frontSector() < 0 || l.backSector() < 0 || l.frontSector() == l.backSector()) {
                continue;
            }
            adj.computeIfAbsent(l.frontSector(), k -> new HashSet<>()).add(l.backSector());
            adj.computeIfAbsent(l.backSector(), k -> new HashSet<>()).add(l.frontSector());
        }
        for (int t = 0; t < m.sectors.size(); t++) {
            int c = m.heightsecOf(t);
            if (c >= 0 && c != t) {
                Set<Integer> cs = adj.computeIfAbsent(c, k -> new HashSet<>());
                cs.add(t);
                Set<Integer> tn = adj.get(t);
                if (tn != null) {
                    cs.addAll(tn);
                }
                cs.remove(c);
            }
        }
        record Cand(int line, int special, int tag, int tagged, int fanout) {}
        List<Cand> cands = new ArrayList<>();
        for (int li = 0; li < m.lines.size(); li++) {
            var l = m.lines.get(li);
            int sp = l.special();
            // Only lines with a nonzero special and a positive tag are candidates.
            if (sp == 0) {
                continue;
            }
            int tag = l.tag();
            if (tag <= 0) {
                continue;
            }
            Set<Integer> moving = new TreeSet<>();
            int tagged = 0;
            // Every sector is tested for each candidate line, so the scan costs lines times
            // sectors. With tag 3 on sectors {10,11}, neighbors 10:{9,11} and 11:{10,12}, tagged
            // is 2 and the fan-out set is {9,10,11,12}, size 4.
            for (int s = 0; s < m.sectors.size(); s++) {
                if (m.sectorTag(s) == tag) {
                    tagged++;
                    moving.add(s);
                    Set<Integer> ns = adj.get(s);
                    if (ns != null) {
                        moving.addAll(ns);
                    }
                }
            }
            // Lines whose tag matches no sector are dropped.
            if (tagged > 0) {
                cands.add(new Cand(li, sp, tag, tagged, moving.size()));
            }
        }
        // Sorted by fan-out, largest first, and the top twelve are printed; lines that share a tag
        // report identical counts.
        cands.sort((a, b) -> b.fanout() - a.fanout());
        for (int i = 0; i < Math.min(12, cands.size()); i++) {
            Cand c = cands.get(i);
            System.out.printf(
                    "[scan] line %d special %d (0x%x) tag %d: %d tagged -> fanout %d%n",
                    c.line(), c.special(), c.special(), c.tag(), c.tagged(), c.fanout());
        }
    }

    /**
     * True when any sector names s as its heightsec; linear in the number of sectors.
     */
    private static boolean isControl(DoomMap m, int s) {
        for (int t = 0; t < m.sectors.size(); t++) {
            if (m.heightsecOf(t) == s) {
                return true;
            }
        }
        return false;
    }

    /** For each sector, the indices of the lines that touch it. */
    private static int[][] sectorLines(DoomMap m) {
        List<List<Integer>> byline = new ArrayList<>(m.sectors.size());
        for (int i = 0; i < m.sectors.size(); i++) {
            byline.add(new ArrayList<>());
        }
        for (int li = 0; li < m.lines.size(); li++) {
            var l = m.lines.get(li);
            int fs = l.frontSector(), bs = l.backSector();
            // Negative or out-of-range side indices are ignored, and a line with the same sector
            // on both sides is listed once. Lists come out in ascending line order.
            if (fs >= 0 && fs < byline.size()) {
                byline.get(fs).add(li);
            }
            if (bs >= 0 && bs < byline.size() && bs != fs) {
                byline.get(bs).add(li);
            }
        }
        int[][] out = new int[m.sectors.size()][];
        for (int i = 0; i < out.length; i++) {
            out[i] = byline.get(i).stream().mapToInt(Integer::intValue).toArray();
        }
        return out;
    }

    // --- sprites: LatteSprites.collect cost on a live snapshot ---------------

    private static void sprites(Path iwad, List<Path> pwads, int mapNum) throws Exception {
        WadFile wad = WadFile.loadMerged("perf", iwad, pwads);
        // Seed the runtime texture sizes from the WAD before collecting sprites.
        DoomRuntimeTextures.debugSeedSizes(wad);
        SpriteSet sprites = SpriteSet.load(wad);
        String mapName = String.format("MAP%02d", mapNum);
        DoomMap m = DoomMap.loadFromWad(wad, mapName);
        List<String> engineArgs =
                new ArrayList<>(List.of("-warp", Integer.toString(mapNum), "-skill", "4", "-nomusic"));
        for (Path p : pwads) {
            engineArgs.add("-file");
            engineArgs.add(p.toString());
        }
        DoomHost host = DoomHost.boot(
                iwad,
                Path.of("doom-data"),
                engineArgs,
                () -> System.out.println("[perf] engine quit"),
                t -> {
                    System.out.println("[perf] engine CRASHED: " + t);
                    t.printStackTrace();
                });
        WorldSnapshot snap = await(host, mapNum);
        System.out.printf("[sprites] %s: %d mobjs in the snapshot%n", mapName, snap.mobjCount);
        // The camera at the player's position, scaled down by 28 into world units.
        double camWorldX = snap.px / 28.0;
        // World Z is the engine y negated, under the same scale as X.
        double camWorldZ = -snap.py / 28.0;
        // One untimed collect supplies the batch and quad counts printed before the timing.
        var probeOnce = LatteSprites.collect(snap, m, sprites, camWorldX, camWorldZ, 0, 0, 0, 0);
        int quads = 0;
        for (var l : probeOnce.opaque().values()) {
            quads += l.quadCount();
        }
        System.out.printf(
                "[sprites] one frame: %d opaque batches / %d quads, %d blended batches%n",
                probeOnce.opaque().size(), quads, probeOnce.blended().size());
        // Every iteration collects from the same snapshot and camera, so each call sees identical
        // input.
        bench("sprite collect (per frame)", 20000, () -> {
            var b = LatteSprites.collect(snap, m, sprites, camWorldX, camWorldZ, 0, 0, 0, 0);
            return b.opaque().size() + b.blended().size();
        });
        host.terminate();
    }

    // --- shared --------------------------------------------------------------

    private static WorldSnapshot await(DoomHost host, int mapNum) throws Exception {
        // Polls every 100 ms for up to 120 seconds. A crash exits with status 3; success needs a
        // snapshot of the requested map with at least one mobj and a valid player mobj index.
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            if (host.state() == DoomHost.State.CRASHED) {
                System.out.println("RESULT: FAIL, engine crashed");
                System.exit(3);
            }
            WorldSnapshot s = host.worldSnapshot();
            if (s != null && s.map == mapNum && s.mobjCount > 0 && s.playerMobj >= 0) {
                return s;
            }
        }
        System.out.println("RESULT: FAIL, map did not load");
        System.exit(3);
        // Never reached, since System.exit does not return.
        return null;
    }

    /**
     * The long each run returns is added to sink so the work stays observable.
     */
    private interface Body {
        long run();
    }

    /** Warms up, then reports ns/iter and bytes/iter for {@code body}. Warmup is half of iters. */
    private static void bench(String what, int iters, Body body) {
        // Warm-up runs iters / 2 times and is not measured.
        for (int i = 0; i < iters / 2; i++) {
            sink += body.run();
        }
        // Requests a collection so warm-up garbage is less likely to be collected inside the timed
        // window.
        System.gc();
        long id = Thread.currentThread().threadId();
        long b0 = TMX.getThreadAllocatedBytes(id);
        long t0 = System.nanoTime();
        for (int i = 0; i < iters; i++) {
            sink += body.run();
        }
        long t1 = System.nanoTime();
        long b1 = TMX.getThreadAllocatedBytes(id);
        // Both figures are per-iteration averages: 20000 iterations taking 4,000,000 ns report 200
        // ns.
        System.out.printf(
                "[bench] %-42s %,10.0f ns  %,8.0f B alloc%n",
                what, (double) (t1 - t0) / iters, (double) (b1 - b0) / iters);
    }

    /** Texture dimensions parsed without decoding: TEXTUREs for walls, 4096-byte lumps for flats. */
    private static void loadSizes(WadFile wad, Map<String, int[]> sizes) {
        // Wall sizes are read only when PNAMES exists; flats are scanned either way.
        byte[] pnamesData = wad.lumpBytes("PNAMES");
        if (pnamesData != null) {
            for (String texLump : new String[] {"TEXTURE1", "TEXTURE2"}) {
                byte[] data = wad.lumpBytes(texLump);
                if (data == null) {
                    continue;
                }
                ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // A TEXTURE lump starts with a count and that many offsets; each entry holds an
                // 8-byte name, a 4-byte field that is skipped, then width and height as unsigned
                // 16-bit values.
                int numTex = bb.getInt();
                int[] offsets = new int[numTex];
                for (int i = 0; i < numTex; i++) {
                    offsets[i] = bb.getInt();
                }
                byte[] nameBuf = new byte[8];
                for (int i = 0; i < numTex; i++) {
                    bb.position(offsets[i]);
                    bb.get(nameBuf);
                    String name = lumpName(nameBuf);
                    bb.getInt(); // masked
                    int w = bb.getShort() & 0xFFFF;
                    int h = bb.getShort() & 0xFFFF;
                    // Sizes outside 1..4096 are dropped; a TEXTURE2 entry overwrites a TEXTURE1
                    // entry with the same name.
                    if (w > 0 && h > 0 && w <= 4096 && h <= 4096) {
                        sizes.put("walls/" + name.toLowerCase(Locale.ROOT), new int[] {w, h});
                    }
                }
            }
        }
        // Lumps between F_START or FF_START and F_END or FF_END are flats, and a 4096-byte flat is
        // recorded as 64×64, since 64 × 64 = 4096.
        boolean inFlats = false;
        for (WadFile.Lump lump : wad.lumps) {
            String n = lump.name();
            if (n.equals("F_START") || n.equals("FF_START")) {
                inFlats = true;
            } else if (n.equals("F_END") || n.equals("FF_END")) {
                inFlats = false;
            } else if (inFlats && lump.size() == 4096) {
                sizes.put("flats/" + n.toLowerCase(Locale.ROOT), new int[] {64, 64});
            }
        }
    }

    /**
     * The name stops at the first NUL or after 8 bytes and is uppercased; loadSizes lowercases it
     * again for its keys.
     */
    private static String lumpName(byte[] buf) {
        int end = 0;
        while (end < 8 && buf[end] != 0) {
            end++;
        }
        return new String(buf, 0, end, StandardCharsets.US_ASCII).toUpperCase(Locale.ROOT);
    }

    private RenderPerfProbe() {}
}
