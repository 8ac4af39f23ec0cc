package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.LatteAnims;
import com.obvero.lattedoom.render.LatteMesh;
import com.obvero.lattedoom.render.SectorTriangulator;
import com.obvero.lattedoom.render.WadFile;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Probe for translucent and self-referencing mid textures: assert-and-print,
 * one explicit RESULT line, exit code 0 on pass, 1 on failure, 2 when the
 * inputs are missing. It reads the real generated geometry.
 * <p>
 * The FrH leg checks that every line-260 mid that can draw lands in a tl!
 * bucket and never in an opaque one, that MAP07 line 962 lands on its band,
 * and that every bucket key resolves through the frame chains. The MUTABOR
 * leg checks the tag-driven translucent carriers and that an animated wall
 * still advances frames. The vanilla legs pin the DOOM2 MAP01 quad total,
 * check that no tl! bucket appears there, and check the self-referencing
 * mids of E1M1 and E2M5.
 */
public final class TranProbe {

    private static int failed;

    /** Pinned quad total for DOOM2 MAP01. */
    private static final int MAP01_QUADS = 1123;

    public static void main(String[] args) throws Exception {
        if (args.length < 4) {
            System.out.println("RESULT: INCONCLUSIVE, need doom2 doom frh mutabor paths");
            System.exit(2);
        }
        Path doom2 = Path.of(args[0]);
        Path doom = Path.of(args[1]);
        Path frh = Path.of(args[2]);
        Path mutabor = Path.of(args[3]);
        for (Path p : new Path[] { doom2, doom, frh, mutabor }) {
            if (!Files.isRegularFile(p)) {
                System.out.println("RESULT: INCONCLUSIVE, missing " + p);
                System.exit(2);
            }
        }

        plainKeyLeg();
        frhLeg(doom2, frh);
        mutaborLeg(doom2, mutabor);
        doom2Leg(doom2);
        doomLeg(doom);

        System.out.println("RESULT: " + (failed == 0 ? "PASS" : "FAIL"));
        // Failures are counted rather than thrown, so every leg runs and reports before the exit
        // code is chosen.
        System.exit(failed == 0 ? 0 : 1);
    }

    /** The prefix stripper, checked with no lumps in hand. */
    private static void plainKeyLeg() {
        check("walls/x".equals(LatteMesh.plainKey("tl!walls/x")), "plainKey tl! strip");
        check("flats/y".equals(LatteMesh.plainKey("lt5!flats/y")), "plainKey lt5! strip");
        check("walls/x".equals(LatteMesh.plainKey("walls/x")), "plainKey identity");
    }

    private static void frhLeg(Path doom2, Path frh) throws Exception {
        WadFile w = WadFile.loadMerged("tranprobe-frh", doom2, List.of(frh));
        Function<String, int[]> sizes = sizes(w);
        // The texture-size source is a static setting in LatteMesh, so every leg resets it for its
        // own WAD before it builds anything.
        LatteMesh.setTexSize(sizes::apply);
        // The id-chain check below resolves keys through this WAD's frame chains.
        LatteAnims.build(orderedWalls(w), List.of(), w);

        int drawable = 0, inTl = 0, dropped = 0, misrouted = 0, filterMids = 0, chainBad = 0;
        boolean map07Hit = false;
        boolean sawLt = false;
        int lines260 = 0, tagged = 0;
        // The LinkedHashSet drops duplicate map names from the merged WAD while keeping their
        // order, so the 581 line total counts each map once.
        for (String name : new LinkedHashSet<>(w.mapNames())) {
            DoomMap map = DoomMap.loadFromWad(w, name);
            List<Integer> here = new ArrayList<>();
            for (int li = 0; li < map.lines.size(); li++) {
                if (map.lines.get(li).special() != 260) continue;
                here.add(li);
                lines260++;
                if (map.lines.get(li).tag() != 0) tagged++;
                check(map.isTranslucent(li), name + " line " + li + " not marked translucent");
            }

            // Until an lt! bucket has been seen, look for a sector whose
            // floor or ceiling light comes from another sector.
            boolean wantLt = !sawLt;
            int ltSector = -1;
            // Once any map has produced an lt! bucket the scan stops, because one sighting is
            // enough for the sawLt check.
            if (wantLt) {
                for (int s = 0; s < map.sectors.size() && ltSector < 0; s++) {
                    if (map.floorLightSector(s) != s || map.ceilLightSector(s) != s) {
                        ltSector = s;
                    }
                }
            }
            // Maps with neither a 260 line nor a light-transfer sector are skipped before the
            // costly triangulation.
            if (here.isEmpty() && ltSector < 0) continue;

            SectorTriangulator.Result tri = SectorTriangulator.triangulate(map);
            Map<Integer, Map<String, float[]>> groups = new HashMap<>();

            if (ltSector >= 0) {
                // Groups are memoised per sector, so a sector shared by several lines is built
                // only once and its chains are checked when each line fetches it.
                Map<String, float[]> g = groups.computeIfAbsent(ltSector,
                        s -> LatteMesh.buildFor(map, tri, s, 0, 0));
                for (String k : g.keySet()) {
                    if (k.startsWith("lt")) { sawLt = true; }
                }
                chainBad += badChains(g, sizes);
            }

            for (int li : here) {
                DoomMap.Line ln = map.lines.get(li);
                // One-sided lines and lines missing a front side or sector have no mid to look up,
                // and midBand would fail on frontSide -1.
                if (ln.backSector() < 0 || ln.frontSide() < 0 || ln.frontSector() < 0) continue;
                if (map.midIsFilterName(li)) filterMids++;

                int fs = ln.frontSector();
                Map<String, float[]> g = groups.computeIfAbsent(fs,
                        s -> LatteMesh.buildFor(map, tri, s, 0, 0));
                chainBad += badChains(g, sizes);

                double[] band = midBand(map, li, sizes);
                float[] hit = findMid(g, map, li, true, band);
                // The opaque lookup runs only when the mid is drawable, so an undrawable 260 mid
                // is never counted as a leak.
                float[] leak = band == null ? null : findMid(g, map, li, false, band);
                // A drawable mid must appear in tl!, and an undrawable one must not appear at all;
                // both misroutes count toward the same total.
                if (band != null) {
                    drawable++;
                    if (hit != null) inTl++;
                    else {
                        dropped++;
                        note(name + " line " + li + " drawable 260 mid missing from tl! buckets");
                    }
                } else if (hit != null) {
                    note(name + " line " + li + " undrawable 260 mid still emitted");
                    misrouted++;
                }
                if (leak != null) {
                    note(name + " line " + li + " 260 mid leaked into an opaque bucket");
                    misrouted++;
                }

                // MAP07 line 962's mid must span [136..264].
                if (name.equals("MAP07") && li == 962 && hit != null) {
                    // The band is checked directly, not through findMid's band match, so a wrong
                    // band fails map07Hit rather than turning up as a drop.
                    map07Hit = close(hit[13] * 28.0, 136) && close(hit[1] * 28.0, 264);
                }
            }
        }

        System.out.printf("[tran] FrH: 260 lines=%d tagged=%d filter-mids=%d"
                        + " drawable=%d in-tl=%d dropped=%d misrouted=%d%n",
                lines260, tagged, filterMids, drawable, inTl, dropped, misrouted);

        check(lines260 == 581, "FrH should carry 581 unique 260 lines, saw " + lines260);
        check(tagged == 0, "FrH 260 lines are all tag 0, saw " + tagged + " tagged");
        check(drawable > 0, "no drawable 260 mid found at all");
        check(dropped == 0, dropped + " drawable 260 mid(s) dropped");
        check(misrouted == 0, misrouted + " 260 mid(s) in the wrong bucket");
        check(map07Hit, "MAP07 line 962 band is not [136..264]");
        check(sawLt, "no lt! bucket seen on the transfer map");
        check(chainBad == 0, chainBad + " bucket key(s) fail the id chain");
    }

    private static void mutaborLeg(Path doom2, Path mutabor) throws Exception {
        WadFile w = WadFile.loadMerged("tranprobe-mut", doom2, List.of(mutabor));
        Function<String, int[]> sizes = sizes(w);
        LatteMesh.setTexSize(sizes::apply);
        DoomMap map = DoomMap.loadFromWad(w, "MAP01");

        // Three tag-20 carriers must read as translucent.
        for (int li : new int[] { 2011, 4605, 4703 }) {
            check(map.isTranslucent(li),
                    "MUTABOR tag-20 carrier " + li + " not translucent");
        }

        int tag9 = 0, tag9Tl = 0, tag9Dropped = 0;
        SectorTriangulator.Result tri = SectorTriangulator.triangulate(map);
        Map<Integer, Map<String, float[]>> groups = new HashMap<>();
        for (int li = 0; li < map.lines.size(); li++) {
            DoomMap.Line ln = map.lines.get(li);
            if (ln.tag() != 9) continue;
            tag9++;
            check(map.isTranslucent(li),
                    "MUTABOR tag-9 carrier " + li + " not translucent");
            if (ln.backSector() < 0 || ln.frontSide() < 0 || ln.frontSector() < 0) continue;
            double[] band = midBand(map, li, sizes);
            if (band == null) continue;
            Map<String, float[]> g = groups.computeIfAbsent(ln.frontSector(),
                    s -> LatteMesh.buildFor(map, tri, s, 0, 0));
            if (findMid(g, map, li, true, band) != null) {
                tag9Tl++;
            } else {
                tag9Dropped++;
                note("MUTABOR tag-9 carrier " + li + " drawable but missing from tl!");
            }
        }
        System.out.printf("[tran] MUTABOR: tag9 carriers=%d emitted-tl=%d dropped=%d%n",
                tag9, tag9Tl, tag9Dropped);
        check(tag9 == 132, "MUTABOR tag 9 should mark 132 lines, saw " + tag9);
        // A floor on the emitted count, so the drop check cannot pass vacuously.
        check(tag9Tl > 100, "MUTABOR tag-9 waterfalls barely emit (" + tag9Tl + ")");
        check(tag9Dropped == 0, tag9Dropped + " tag-9 carrier(s) dropped");

        // Negative control: line 0 carries neither special 260 nor a tag.
        int control = 0;
        check(map.lines.get(control).special() != 260
                        && map.lines.get(control).tag() == 0
                        && !map.isTranslucent(control),
                "control line marked translucent");

        // bfall1 is an animated wall; its plain key must advance frames.
        LatteAnims.build(orderedWalls(w), List.of(), w);
        String plainKey = LatteMesh.plainKey("tl!walls/bfall1");
        // frame() works on plain keys, so the tl! prefix has to be stripped first, as the next
        // check confirms.
        check(!LatteAnims.frame(plainKey, 8).equals(plainKey),
                "bfall1 does not animate");
        // A raw prefixed key is expected to stay as it is.
        check(LatteAnims.frame("tl!walls/bfall1", 8).equals("tl!walls/bfall1"),
                "a raw prefixed key unexpectedly animates");
        // The next frame must be a registered texture.
        check(sizes.apply(LatteAnims.frame(plainKey, 8)) != null,
                "bfall1's next frame is not a registered texture");
    }

    private static void doom2Leg(Path doom2) throws Exception {
        WadFile w = WadFile.read(doom2);
        Function<String, int[]> sizes = sizes(w);
        LatteMesh.setTexSize(sizes::apply);
        DoomMap map = DoomMap.loadFromWad(w, "MAP01");
        for (int li = 0; li < map.lines.size(); li++) {
            DoomMap.Line ln = map.lines.get(li);
            check(ln.special() != 260, "MAP01 unexpectedly has a 260 line");
            // MAP01 must have no self-referencing masked mid.
            if (ln.backSector() >= 0 && ln.frontSector() == ln.backSector()
                    && ln.frontSide() >= 0) {
                String mid = map.sides.get(ln.frontSide()).middle();
                check(mid == null || mid.isEmpty() || "-".equals(mid),
                        "MAP01 unexpectedly has a self-referencing masked mid");
            }
        }
        SectorTriangulator.Result tri = SectorTriangulator.triangulate(map);
        int quads = 0;
        for (int s = 0; s < map.sectors.size(); s++) {
            // Every sector is built with no memoisation, so each quad is counted exactly once
            // toward the pinned total.
            for (var e : LatteMesh.buildFor(map, tri, s, 0, 0).entrySet()) {
                check(!e.getKey().startsWith("tl!"), "MAP01 emitted a tl! bucket");
                // Sky buckets are not counted.
                if (e.getKey().startsWith("sky!") || e.getKey().startsWith("fsky!")) continue;
                // Each quad takes 24 floats, matching findMid's stride.
                quads += e.getValue().length / 24;
            }
        }
        System.out.printf("[tran] DOOM2 MAP01 quads=%d (pinned %d)%n", quads, MAP01_QUADS);
        check(quads == MAP01_QUADS,
                "MAP01 quad total moved: " + quads + " != " + MAP01_QUADS);
    }

    private static void doomLeg(Path doom) throws Exception {
        WadFile w = WadFile.read(doom);
        Function<String, int[]> sizes = sizes(w);
        LatteMesh.setTexSize(sizes::apply);

        // E1M1 lines 294..299 are self-referencing grates that must emit,
        // anchored at their texturemid.
        DoomMap e1 = DoomMap.loadFromWad(w, "E1M1");
        SectorTriangulator.Result t1 = SectorTriangulator.triangulate(e1);
        Map<Integer, Map<String, float[]>> g1 = new HashMap<>();
        for (int li = 294; li <= 299; li++) {
            DoomMap.Line ln = e1.lines.get(li);
            check(ln.frontSector() == ln.backSector(), "E1M1 line " + li + " not self-referencing");
            double[] band = midBand(e1, li, sizes);
            check(band != null, "E1M1 line " + li + " has no drawable band");
            if (band == null) continue;
            Map<String, float[]> g = g1.computeIfAbsent(ln.frontSector(),
                    s -> LatteMesh.buildFor(e1, t1, s, 0, 0));
            // Self-referencing grates are looked up in the opaque bucket; vanilla maps have no
            // translucent lines.
            float[] hit = findMid(g, e1, li, false, band);
            check(hit != null, "E1M1 line " + li + " grate not emitted");
            if (hit != null) {
                // For a self-referencing grate the quad's top must equal texmid and its bottom
                // texmid minus the texture height, with no clipping.
                check(close(hit[1] * 28.0, band[1]) && close(hit[13] * 28.0, band[0]),
                        "E1M1 line " + li + " band not anchored at texturemid");
                check(close(band[1], 104), "E1M1 line " + li + " texturemid is not 104");
            }
        }

        // E2M5's self-referencing mids must emit into opaque buckets.
        DoomMap e2 = DoomMap.loadFromWad(w, "E2M5");
        SectorTriangulator.Result t2 = SectorTriangulator.triangulate(e2);
        Map<Integer, Map<String, float[]>> g2 = new HashMap<>();
        int selfRef = 0;
        for (int li = 0; li < e2.lines.size(); li++) {
            DoomMap.Line ln = e2.lines.get(li);
            if (ln.backSector() < 0 || ln.frontSector() != ln.backSector()
                    || ln.frontSide() < 0) continue;
            double[] band = midBand(e2, li, sizes);
            if (band == null) continue;
            Map<String, float[]> g = g2.computeIfAbsent(ln.frontSector(),
                    s -> LatteMesh.buildFor(e2, t2, s, 0, 0));
            if (findMid(g, e2, li, false, band) != null) {
                selfRef++;
            }
        }
        System.out.printf("[tran] E2M5 self-referencing mid emits=%d%n", selfRef);
        check(selfRef == 11, "E2M5 should emit 11 self-referencing mids, saw " + selfRef);
    }

    /**
     * The mid slab's {bottom, top} in Doom units, or null when the line has
     * no drawable mid: no texture, a filter name, an unknown size, a
     * zero-length line or an empty band.
     */
    private static double[] midBand(DoomMap map, int li, Function<String, int[]> sizes) {
        DoomMap.Line ln = map.lines.get(li);
        DoomMap.Side sd = map.sides.get(ln.frontSide());
        String mid = sd.middle();
        if (mid == null || mid.isEmpty() || "-".equals(mid)
                || map.midIsFilterName(li)) return null;
        String key = "walls/" + mid.toLowerCase(Locale.ROOT);
        int[] size = sizes.apply(key);
        // A zero-length line is treated as undrawable, so findMid is never asked for a degenerate
        // quad.
        if (size == null || Math.hypot(ln.x2() - ln.x1(), ln.y2() - ln.y1()) < 1e-9) {
            return null;
        }
        boolean unpegBottom = (ln.flags() & 0x10) != 0; // ML_DONTPEGBOTTOM
        // A line counts as self-referencing only when its sector has no height transfer; with a
        // transfer it is clipped like any other two-sided line.
        boolean selfRef = ln.frontSector() == ln.backSector()
                && map.heightsecOf(ln.frontSector()) < 0;
        // The real opening is the higher floor and lower ceiling of the two sides. The fake
        // heights below come from height-transfer sectors and are used only to clip the drawn
        // band.
        double openBot = Math.max(map.floorNow(ln.frontSector()), map.floorNow(ln.backSector()));
        double openTop = Math.min(map.ceilNow(ln.frontSector()), map.ceilNow(ln.backSector()));
        double fakeBot = Math.max(drawFloor(map, ln.frontSector()), drawFloor(map, ln.backSector()));
        double fakeTop = Math.min(drawCeil(map, ln.frontSector()), drawCeil(map, ln.backSector()));
        // Unpegged-bottom mids hang from the opening floor plus the texture height; otherwise they
        // hang from the opening ceiling. For example, openBot 0, height 128 and yofs 8 give a
        // texmid of 136.
        double texmid = (unpegBottom ? openBot + size[1] : openTop) + sd.yofs();
        // A self-referencing line is not clipped to the drawn heights.
        double yHi = selfRef ? texmid : Math.min(texmid, fakeTop);
        double yLo = selfRef ? texmid - size[1] : Math.max(texmid - size[1], fakeBot);
        // A band that is empty or inverted after clipping means nothing would draw, so null is
        // returned.
        if (yHi > yLo) {
            return new double[] { yLo, yHi };
        }
        return null;
    }

    /** Floor height as drawn, taken from the height-transfer sector if any. */
    private static double drawFloor(DoomMap map, int s) {
        int hs = map.heightsecOf(s);
        return map.floorNow(hs < 0 ? s : hs);
    }

    /** Ceiling height as drawn, taken from the height-transfer sector if any. */
    private static double drawCeil(DoomMap map, int s) {
        int hs = map.heightsecOf(s);
        return map.ceilNow(hs < 0 ? s : hs);
    }

    /**
     * The bucket quad for this line's mid, looked up under the tl! key when
     * {@code tl} is set. When {@code band} is given the quad's heights must
     * match it; {@code band} may be null to accept any height.
     */
    private static float[] findMid(Map<String, float[]> g, DoomMap map, int li,
                                   boolean tl, double[] band) {
        DoomMap.Line ln = map.lines.get(li);
        DoomMap.Side sd = map.sides.get(ln.frontSide());
        String mid = sd.middle();
        if (mid == null || mid.isEmpty() || "-".equals(mid)) return null;
        String key = (tl ? "tl!" : "") + "walls/" + mid.toLowerCase(Locale.ROOT);
        float[] v = g.get(key);
        if (v == null) return null;
        // The quad must span exactly this line's endpoints in world units.
        float ax = (float) (ln.x1() / 28.0), az = (float) (-ln.y1() / 28.0);
        float bx = (float) (ln.x2() / 28.0), bz = (float) (-ln.y2() / 28.0);
        // Each bucket entry is 24 floats holding one quad; the bound keeps a truncated tail from
        // being read past the array end.
        for (int i = 0; i + 23 < v.length; i += 24) {
            // Matches are by exact float equality, which holds only because the endpoints are
            // divided by 28.0 and cast to float just as the mesh stored them. The Doom y axis is
            // negated into z.
            if (v[i] == ax && v[i + 2] == az && v[i + 6] == bx && v[i + 8] == bz) {
                // Top and bottom vertex heights, back in Doom units, must match the band.
                if (band == null
                        || (close(v[i + 1] * 28.0, band[1]) && close(v[i + 13] * 28.0, band[0]))) {
                    // A copy is returned, so callers can read the quad without touching the bucket
                    // array.
                    float[] q = new float[24];
                    System.arraycopy(v, i, q, 0, 24);
                    return q;
                }
            }
        }
        return null;
    }

    /** Counts bucket keys whose plain frame-0 name is not a registered texture. */
    private static int badChains(Map<String, float[]> g, Function<String, int[]> sizes) {
        int bad = 0;
        for (String key : g.keySet()) {
            if (key.startsWith("sky!") || key.startsWith("fsky!")) continue;
            String resolved = LatteAnims.frame(LatteMesh.plainKey(key), 0);
            // A resolved name that still carries a '!' means plainKey or the frame chain left a
            // prefix on it.
            if (resolved.indexOf('!') >= 0 || sizes.apply(resolved) == null) {
                note("bucket key '" + key + "' resolves to unregistered '" + resolved + "'");
                bad++;
            }
        }
        return bad;
    }

    private static boolean close(double a, double b) {
        return Math.abs(a - b) < 1e-3;
    }

    /** Wall sizes read from TEXTURE1 and TEXTURE2; flats are always 64x64. */
    private static Function<String, int[]> sizes(WadFile w) {
        Map<String, int[]> walls = new HashMap<>();
        for (String lump : new String[] { "TEXTURE1", "TEXTURE2" }) {
            byte[] b = w.lumpBytes(lump);
            if (b == null) continue;
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            // The lump starts with a count and then that many offsets. Entries whose 16-byte
            // header would run past the lump are skipped rather than throwing.
            int n = bb.getInt(0);
            for (int i = 0; i < n; i++) {
                int off = bb.getInt(4 + i * 4);
                if (off < 0 || off + 16 > b.length) continue;
                StringBuilder sb = new StringBuilder();
                // Names are at most 8 bytes and end at the first NUL. Bytes are masked so high
                // values do not sign-extend.
                for (int c = 0; c < 8 && b[off + c] != 0; c++) sb.append((char) (b[off + c] & 0xff));
                walls.put("walls/" + sb.toString().toLowerCase(Locale.ROOT),
                        new int[] { bb.getShort(off + 12) & 0xffff, bb.getShort(off + 14) & 0xffff });
            }
        }
        // Wall names not found in the lumps give null, which callers treat as an unknown size.
        return k -> k.startsWith("flats/") ? new int[] { 64, 64 } : walls.get(k);
    }

    /** Wall names in lump directory order, upper-cased. */
    private static List<String> orderedWalls(WadFile w) {
        List<String> out = new ArrayList<>();
        for (String lump : new String[] { "TEXTURE1", "TEXTURE2" }) {
            byte[] b = w.lumpBytes(lump);
            if (b == null) continue;
            ByteBuffer bb = ByteBuffer.wrap(b).order(ByteOrder.LITTLE_ENDIAN);
            int n = bb.getInt(0);
            for (int i = 0; i < n; i++) {
                int off = bb.getInt(4 + i * 4);
                if (off < 0 || off + 16 > b.length) continue;
                StringBuilder sb = new StringBuilder();
                for (int c = 0; c < 8 && b[off + c] != 0; c++) sb.append((char) (b[off + c] & 0xff));
                // Names are upper-cased here while sizes() lower-cases its keys; LatteAnims.build
                // takes this list in directory order.
                out.add(sb.toString().toUpperCase(Locale.ROOT));
            }
        }
        return out;
    }

    private static void check(boolean ok, String why) {
        if (!ok) {
            note("FAIL: " + why);
            failed++;
        }
    }

    private static void note(String s) {
        System.out.println("  " + s);
    }

    private TranProbe() {}
}
