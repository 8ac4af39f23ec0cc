package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.LatteMesh;
import com.obvero.lattedoom.render.SectorTriangulator;
import com.obvero.lattedoom.render.WadFile;

import java.lang.reflect.Method;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Verification-only probe for linedef-242 (heightsec) handling. Runs headless
 * gates against an IWAD plus a PWAD and prints PASS/FAIL per check; exit 0
 * means all green, 1 means at least one check failed, 2 means missing arguments.
 *
 * Gates:
 *  - G-a  no wfall quads on the sliver-border lines, no brik02 quads in the
 *         tag-38 boxes, no gray1 quads on 242-adjacent lines.
 *  - G-b  hardcoded world heights: sector 828 floor at 128; sector 686
 *         floor -144 and ceiling -80 in pfgrnsp2; sector 703 floor at -144
 *         keeps its own zflr_065.
 *  - G-c  heightsec identity of sectors 29, 35 and 42, each with its own
 *         floor flat at the real floor height and no swapped-in control flat.
 *  - G-d  each pane line carries exactly one tl! quad, band [-144,-80],
 *         V in [0,0.5].
 *  - G-f  per-map 242 line / heightsec sector census, the wad-wide 242 line
 *         total and whole-map quad counts of the heavy maps.
 *
 * With "census &lt;iwad&gt; &lt;map&gt;" it instead prints per-bucket quad counts
 * of one map of the IWAD.
 */
public final class Frh242Probe {

    private static final int[] FRAME_SECTORS = {685, 687, 689, 691, 692, 694, 695, 697, 701, 702, 704, 705};

    // Sliver-border lines checked for wfall quads.
    private static final int[] SLIVER_BORDER_LINES = {
            5518, 5519, 5520, 5521, 5522, 5523,
            5534, 5535, 5536, 5537, 5538, 5539,
            5551, 5552, 5553, 5554, 5555, 5556,
            5564, 5565, 5566, 5567, 5568, 5569,
            5594, 5596, 5597, 5599, 5600, 5601,
            5609, 5611, 5612, 5614, 5615, 5616};

    // Pane lines checked for their tl! quad.
    private static final int[] PANE_LINES = {5526, 5542, 5559, 5572, 5598, 5613};

    // Doom units per world unit.
    private static final double U = 28.0;

    // Per-map census: {map number, 242 lines, sectors with a heightsec}.
    private static final int[][] CENSUS = {
            {1, 4, 17}, {2, 5, 28}, {4, 2, 14}, {5, 5, 29}, {6, 17, 42},
            {7, 5, 11}, {8, 1, 9}, {9, 12, 21}, {10, 60, 128}, {11, 6, 18},
            {12, 7, 14}, {13, 1, 1}, {14, 15, 158}, {15, 11, 56}, {16, 4, 24},
            {17, 16, 29}, {18, 9, 11}, {20, 12, 38}, {21, 9, 15}, {22, 21, 29},
            {23, 1, 6}, {24, 3, 8}, {25, 9, 20}, {26, 18, 60}, {27, 13, 21},
            {28, 26, 34}, {29, 20, 86}, {30, 21, 25}, {31, 1, 1}, {32, 2, 125}};

    // Whole-map quad counts: {map number, quads}.
    private static final long[][] HEAVY_MAPS = {{10, 38585}, {14, 37079}, {32, 25924}};

    private static int failures = 0;

    // heightsecOf(int) is resolved reflectively so the probe still compiles
    // against a parser without it; in that case every sector reads as -1.
    private static boolean hsChecked = false;
    private static Method hsMethod;

    public static void main(String[] args) throws Exception {
        // Census mode loads the IWAD alone, with no PWAD, and prints counts without running any
        // check.
        if (args.length >= 3 && "census".equals(args[0])) {
            census(Path.of(args[1]), args[2].toUpperCase(Locale.ROOT));
            return;
        }
        // Exit code 2 keeps an argument mistake apart from a real gate failure (1).
        if (args.length < 2) {
            // Fail loud: an argument mistake must not read as probe success.
            System.out.println("RESULT: INCONCLUSIVE, need doom2 frh paths");
            System.exit(2);
        }
        Path iwad = Path.of(args[0]);
        Path pwad = Path.of(args[1]);
        WadFile wad = WadFile.loadMerged("probe", iwad, List.of(pwad));
        Map<String, int[]> sizes = new HashMap<>();
        loadSizes(wad, sizes);
        // Sizes must be registered before any buildFor call, since the mesh reads them through
        // this lookup.
        LatteMesh.setTexSize(sizes::get);
        System.out.println("sizes registered: " + sizes.size());

        // ---- MAP02 groups are shared by G-a..G-d; G-f sweeps every map ----
        DoomMap m2 = DoomMap.loadFromWad(wad, "MAP02");
        SectorTriangulator.Result tri2 = SectorTriangulator.triangulate(m2);
        Map<Integer, Map<String, float[]>> groups = new HashMap<>();
        // Every MAP02 sector is baked once up front, so the gates share the same buffers. G-a and
        // G-d scan all groups, not only a sector's own group.
        for (int s = 0; s < m2.sectors.size(); s++)
            groups.put(s, LatteMesh.buildFor(m2, tri2, s, 0, 0));

        gateA(m2, groups);
        gateB(m2, groups);
        gateC(m2, groups);
        gateD(m2, groups);
        gateF(wad);

        System.out.println(failures == 0 ? "ALL GATES GREEN" : failures + " GATE CHECK(S) RED");
        System.exit(failures == 0 ? 0 : 1);
    }

    // ---- G-a: sliver border, brik02 and gray1 ------------------------------

    private static void gateA(DoomMap map, Map<Integer, Map<String, float[]>> groups) {
        // measured on ALL baked groups
        int wfall = 0;
        for (Map<String, float[]> g : groups.values())
            for (Map.Entry<String, float[]> e : g.entrySet())
                if (LatteMesh.plainKey(e.getKey()).startsWith("walls/wfall"))
                    for (int li : SLIVER_BORDER_LINES)
                        wfall += quadsOnLine(e.getValue(), map.lines.get(li));
        check("G-a", "wfall quads on the 36 sliver-border lines (all groups)", 0, wfall);

        // brik02 in the tag-38 boxes
        int brik = 0;
        List<Integer> boxes = new ArrayList<>();
        for (int s = 0; s < map.sectors.size(); s++)
            if (map.sectorTag(s) == 38) boxes.add(s);
        for (int s : boxes)
            for (Map.Entry<String, float[]> e : groups.get(s).entrySet())
                if (LatteMesh.plainKey(e.getKey()).equals("walls/brik02"))
                    brik += e.getValue().length / 24;
        check("G-a", "brik02 quads across the " + boxes.size() + " tag-38 boxes", 0, brik);

        // gray1 counted on EVERY baked group, so a per-sector gray1 surface
        // cannot hide.
        List<float[]> grayArrays = new ArrayList<>();
        for (Map<String, float[]> g : groups.values())
            for (Map.Entry<String, float[]> e : g.entrySet())
                if (LatteMesh.plainKey(e.getKey()).equals("walls/gray1"))
                    grayArrays.add(e.getValue());
        int gray = 0;
        TreeMap<Integer, Integer> grayByLine = new TreeMap<>();
        for (int li = 0; li < map.lines.size(); li++) {
            DoomMap.Line l = map.lines.get(li);
            // A line counts as 242-adjacent when either side is a sector with a heightsec. Side
            // index -1 means no sector on that side.
            boolean adj242 = (l.frontSector() >= 0 && heightsecOf(map, l.frontSector()) >= 0)
                    || (l.backSector() >= 0 && heightsecOf(map, l.backSector()) >= 0);
            if (!adj242) continue;
            int g = 0;
            for (float[] v : grayArrays) g += quadsOnLine(v, l);
            if (g > 0) grayByLine.put(li, g);
            gray += g;
        }
        if (!grayByLine.isEmpty())
            System.out.println("  [G-a] gray1 by line: " + grayByLine);
        check("G-a", "gray1 quads on 242-adjacent lines (all groups)", 0, gray);
    }

    // ---- G-b: hardcoded world Ys -------------------------------------------

    private static void gateB(DoomMap map, Map<Integer, Map<String, float[]>> groups) {
        // groups.get returns null for a sector index beyond the map. flatQuadAt would then throw
        // instead of failing the check.
        Map<String, float[]> g828 = groups.get(828);
        check("G-b", "sector 828 zflr_047 floor quads at y=128/32", true,
                flatQuadAt(g828, "flats/zflr_047", 128.0 / U) > 0);

        Map<String, float[]> g686 = groups.get(686);
        check("G-b", "sliver 686 pfgrnsp2 floor at -144/32", true,
                flatQuadAt(g686, "flats/pfgrnsp2", -144.0 / U) > 0);
        check("G-b", "sliver 686 pfgrnsp2 ceiling at -80/32", true,
                flatQuadAt(g686, "flats/pfgrnsp2", -80.0 / U) > 0);

        Map<String, float[]> g703 = groups.get(703);
        check("G-b", "sliver 703 OWN zflr_065 floor at -144/32", true,
                flatQuadAt(g703, "flats/zflr_065", -144.0 / U) > 0);
        check("G-b", "sliver 703 does NOT take control's pfgrnsp2 floor at -144/32", 0,
                flatQuadAt(g703, "flats/pfgrnsp2", -144.0 / U));
    }

    // ---- G-c: heightsec identity -------------------------------------------

    private static void gateC(DoomMap map, Map<Integer, Map<String, float[]>> groups) {
        int[][] rows = {
                // {sector, control, real floor height}
                {29, 1, 464},
                {35, 37, 0},
                {42, 44, 352}
        };
        for (int[] r : rows) {
            int s = r[0];
            int ctrl = r[1];
            int floorHeight = r[2];
            check("G-c", "heightsecOf(" + s + ")", ctrl, heightsecOf(map, s));
            String own = map.floorFlatNow(s).toLowerCase(Locale.ROOT);
            // Both flat names are lowercased to match the "flats/" bucket keys, which loadSizes
            // also builds in lowercase.
            String ctrlFlat = map.floorFlatNow(ctrl).toLowerCase(Locale.ROOT);
            Map<String, float[]> g = groups.get(s);
            System.out.println("  [G-c] sector " + s + " own flat=" + own
                    + " control flat=" + ctrlFlat);
            // own floor flat expected at the real floor height
            check("G-c", "sector " + s + " OWN '" + own + "' floor at real "
                            + floorHeight, true,
                    flatQuadAt(g, "flats/" + own, floorHeight / U) > 0);
            // When the control sector uses the same flat as the sector itself, a swapped-in floor
            // cannot be told apart, so that check is skipped.
            if (!ctrlFlat.equals(own))
                check("G-c", "sector " + s + " has NO swapped-in '" + ctrlFlat
                                + "' floor", 0,
                        flatQuadAt(g, "flats/" + ctrlFlat, floorHeight / U));
        }
    }

    // ---- G-d: tl strip on the pane lines -----------------------------------

    private static void gateD(DoomMap map, Map<Integer, Map<String, float[]>> groups) {
        for (int li : PANE_LINES) {
            DoomMap.Line l = map.lines.get(li);
            int count = 0;
            float yT = Float.NaN;
            float yB = Float.NaN;
            float va = Float.NaN;
            float vb = Float.NaN;
            for (Map<String, float[]> g : groups.values())
                for (Map.Entry<String, float[]> e : g.entrySet()) {
                    if (!e.getKey().startsWith("tl!")) continue;
                    float[] v = e.getValue();
                    // The bound q + 23 < v.length skips a trailing partial quad instead of reading
                    // past the array. Offsets 1 and 13 are the heights of corners 0 and 2, and
                    // offsets 4 and 16 are their V values. When several quads match, the last one
                    // wins, but then count is above 1 and the values are not checked.
                    for (int q = 0; q + 23 < v.length; q += 24) {
                        if (quadOnLine(v, q, l)) {
                            count++;
                            yT = v[q + 1];
                            yB = v[q + 13];
                            va = v[q + 4];
                            vb = v[q + 16];
                        }
                    }
                }
            // Exactly one band per pane line; its heights and V range are
            // pinned so a mesh change cannot shift it unnoticed.
            check("G-d", "line " + li + " tl quad count", 1, count);
            // Band and V are only judged when exactly one quad matched. With zero matches the
            // values stay NaN, and every close() on them would be false.
            if (count == 1) {
                // For example, -80 / 28 is about -2.857 world units. The printf below multiplies
                // by U again to print Doom units.
                boolean band = close(yT, -80f / (float) U) && close(yB, -144f / (float) U);
                boolean vs = close(va, 0.0f) && close(vb, 0.5f);
                System.out.printf("  [G-d] line %d band y[%.2f..%.2f] v[%.2f..%.2f]%n",
                        li, yB * U, yT * U, va, vb);
                check("G-d", "line " + li + " band is [-144..-80]", true, band);
                check("G-d", "line " + li + " v is [0.0..0.5]", true, vs);
            }
        }
    }

    // ---- G-f: census + totals ----------------------------------------------

    private static void gateF(WadFile wad) throws Exception {
        // The LinkedHashSet drops duplicate map names, which a merged IWAD plus PWAD may list
        // twice, while keeping their lump order.
        LinkedHashSet<String> names = new LinkedHashSet<>(wad.mapNames());
        Map<Integer, int[]> want = new HashMap<>();
        for (int[] row : CENSUS) want.put(row[0], new int[]{row[1], row[2]});
        // cheap structural counts first: 242 lines per named map + global;
        // heavy maps get a whole-map quad census strictly after.
        int total = 0;
        for (String name : names) {
            if (!name.startsWith("MAP")) continue;
            // Assumes every name starting with MAP is followed by a number. A name like "MAPINFO"
            // would throw NumberFormatException here.
            int num = Integer.parseInt(name.substring(3));
            DoomMap m = DoomMap.loadFromWad(wad, name);
            int l242 = 0;
            for (var l : m.lines) if (l.special() == 242) l242++;
            int tagged = 0;
            for (int s = 0; s < m.sectors.size(); s++)
                if (heightsecOf(m, s) >= 0) tagged++;
            total += l242;
            // a census mismatch must fail the gate, not only print
            int[] w = want.getOrDefault(num, new int[]{0, 0});
            // A MAP lump missing from CENSUS is expected to have 0 and 0, so any heightsec usage
            // in an unlisted map fails the gate.
            if (l242 != w[0] || tagged != w[1]) {
                check("G-f", name + " census (" + w[0] + "->" + w[1] + ")", true, false);
                System.out.println("        measured " + l242 + "->" + tagged);
            }
        }
        check("G-f", "242 lines wad-wide", 336, total);

        // Every heavy map is triangulated and meshed in full, so this runs only after the cheap
        // census loop.
        for (long[] hm : HEAVY_MAPS) {
            String name = String.format("MAP%02d", (int) hm[0]);
            DoomMap m = DoomMap.loadFromWad(wad, name);
            SectorTriangulator.Result tri = SectorTriangulator.triangulate(m);
            long quads = 0;
            for (int s = 0; s < m.sectors.size(); s++)
                for (float[] v : LatteMesh.buildFor(m, tri, s, 0, 0).values())
                    quads += v.length / 24;
            check("G-f", name + " whole-map quad count", hm[1], quads);
        }
    }

    // ---- census mode: per-bucket quad counts of one map --------------------

    private static void census(Path iwad, String mapName) throws Exception {
        WadFile wad = WadFile.loadMerged("census", iwad, List.of());
        Map<String, int[]> sizes = new HashMap<>();
        loadSizes(wad, sizes);
        LatteMesh.setTexSize(sizes::get);
        DoomMap m = DoomMap.loadFromWad(wad, mapName);
        SectorTriangulator.Result tri = SectorTriangulator.triangulate(m);
        TreeMap<String, Long> counts = new TreeMap<>();
        for (int s = 0; s < m.sectors.size(); s++)
            for (Map.Entry<String, float[]> e : LatteMesh.buildFor(m, tri, s, 0, 0).entrySet())
                counts.merge(e.getKey(), (long) (e.getValue().length / 24), Long::sum);
        for (Map.Entry<String, Long> e : counts.entrySet())
            System.out.println(e.getKey() + " " + e.getValue());
    }

    // ---- helpers ---------------------------------------------------------

    private static void check(String gate, String what, Object want, Object got) {
        // equals() compares boxed values, so the expected and measured values must be the same
        // boxed type. Integer 0 never equals Long 0, which is why the G-f totals pass a long from
        // HEAVY_MAPS alongside a long counter.
        boolean ok = want.equals(got);
        if (!ok) failures++;
        System.out.println("[" + gate + "] " + what + ": expected " + want
                + " measured " + got + " -> " + (ok ? "PASS" : "FAIL"));
    }

    private static boolean close(float a, float b) {
        return Math.abs(a - b) < 1e-4;
    }

    /** Quads in buckets whose plain key equals plainBucket and whose four corners
     *  all sit at world height y. */
    private static int flatQuadAt(Map<String, float[]> g, String plainBucket, double y) {
        int n = 0;
        for (Map.Entry<String, float[]> e : g.entrySet()) {
            if (!LatteMesh.plainKey(e.getKey()).equals(plainBucket)) continue;
            float[] v = e.getValue();
            for (int q = 0; q + 23 < v.length; q += 24)
                if (close(v[q + 1], (float) y) && close(v[q + 7], (float) y)
                        && close(v[q + 13], (float) y) && close(v[q + 19], (float) y))
                    n++;
        }
        return n;
    }

    /** Quads of a surface buffer whose first edge matches the given linedef (either winding). */
    private static int quadsOnLine(float[] v, DoomMap.Line l) {
        int n = 0;
        for (int q = 0; q + 23 < v.length; q += 24)
            if (quadOnLine(v, q, l)) n++;
        return n;
    }

    /**
     * Quad layout assumed here and in the other scans: 24 floats per quad, four corners of 6
     * floats each, with x at offset 0, height at 1 and z at 2. Only the first edge (corner 0 to
     * corner 1) is compared, so a quad matches a linedef when that edge runs along it in either
     * direction.
     */
    private static boolean quadOnLine(float[] v, int q, DoomMap.Line l) {
        float ax = v[q], az = v[q + 2], bx = v[q + 6], bz = v[q + 8];
        // Map coordinates are divided by U and the map y is negated to give world z, matching the
        // mesh's axis flip. For example, a vertex at (280, 56) becomes (10, -2).
        double lx1 = l.x1() / U, lz1 = -l.y1() / U, lx2 = l.x2() / U, lz2 = -l.y2() / U;
        // This tolerance is looser than close() because x and z come from integer map coordinates
        // divided by U, which leaves float rounding well above 1e-4 at large coordinates.
        double eps = 1e-3;
        boolean fwd = Math.abs(ax - lx1) < eps && Math.abs(az - lz1) < eps
                && Math.abs(bx - lx2) < eps && Math.abs(bz - lz2) < eps;
        boolean rev = Math.abs(ax - lx2) < eps && Math.abs(az - lz2) < eps
                && Math.abs(bx - lx1) < eps && Math.abs(bz - lz1) < eps;
        return fwd || rev;
    }

    /**
     * Calls DoomMap.heightsecOf(sector) reflectively; the method is looked up
     * once. Returns -1 when the parser has no such method.
     */
    private static int heightsecOf(DoomMap m, int s) {
        // The lookup runs only once per process, and a missing method is cached as null. The flag
        // is static and unsynchronized, so this assumes single-threaded use.
        if (!hsChecked) {
            hsChecked = true;
            try {
                hsMethod = DoomMap.class.getMethod("heightsecOf", int.class);
            } catch (NoSuchMethodException e) {
                hsMethod = null;
            }
        }
        if (hsMethod == null) return -1;
        try {
            // Any failure inside the invoked method is rethrown unchecked and aborts the run,
            // rather than being counted as a FAIL.
            return (int) hsMethod.invoke(m, s);
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        }
    }

    /** Registers TEXTURE1/TEXTURE2 sizes (when PNAMES exists) and 64x64 flats between F_START/FF_START and F_END/FF_END. */
    private static void loadSizes(WadFile wad, Map<String, int[]> sizes) {
        byte[] pnamesData = wad.lumpBytes("PNAMES");
        if (pnamesData != null) {
            for (String texLump : new String[]{"TEXTURE1", "TEXTURE2"}) {
                byte[] data = wad.lumpBytes(texLump);
                if (data == null) continue;
                ByteBuffer bb = ByteBuffer.wrap(data).order(ByteOrder.LITTLE_ENDIAN);
                // Lump header: an int32 count followed by that many int32 entry offsets from the
                // start of the lump.
                int numTex = bb.getInt();
                int[] offsets = new int[numTex];
                for (int i = 0; i < numTex; i++) offsets[i] = bb.getInt();
                byte[] nameBuf = new byte[8];
                for (int i = 0; i < numTex; i++) {
                    // Each texture entry begins with an 8-byte name, a 4-byte masked flag, then
                    // 16-bit width and height. The short is masked with 0xFFFF to read it
                    // unsigned.
                    bb.position(offsets[i]);
                    bb.get(nameBuf);
                    String name = lumpName(nameBuf);
                    bb.getInt(); // masked
                    int w = bb.getShort() & 0xFFFF;
                    int h = bb.getShort() & 0xFFFF;
                    // Zero or oversized dimensions are skipped, so such textures get no size
                    // entry.
                    if (w > 0 && h > 0 && w <= 4096 && h <= 4096)
                        sizes.put("walls/" + name.toLowerCase(Locale.ROOT), new int[]{w, h});
                }
            }
        }
        boolean inFlats = false;
        // Only lumps of exactly 4096 bytes between the start and end markers count as 64x64 flats.
        // Both the F_ and FF_ marker forms open and close the same range.
        for (WadFile.Lump lump : wad.lumps) {
            String n = lump.name();
            if (n.equals("F_START") || n.equals("FF_START")) { inFlats = true; continue; }
            if (n.equals("F_END") || n.equals("FF_END")) { inFlats = false; continue; }
            if (inFlats && lump.size() == 64 * 64)
                sizes.put("flats/" + n.toLowerCase(Locale.ROOT), new int[]{64, 64});
        }
    }

    private static String lumpName(byte[] buf) {
        int end = 0;
        while (end < 8 && buf[end] != 0) end++;
        return new String(buf, 0, end, StandardCharsets.US_ASCII).toUpperCase(Locale.ROOT);
    }

    private Frh242Probe() {
    }
}
