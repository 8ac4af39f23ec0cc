package com.obvero.lattedoom.render;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.function.Function;

/**
 * Bakes one sector's surfaces into texture buckets: the walls its sides face
 * and its floor and ceiling from its triangles.
 *
 * <p>28 Doom units make a block: world x = x/28 + ox, z = -y/28 + oz, height
 * = h/28. Each quad takes 24 floats, four corners of (x, height, z, u, v, light
 * sector); u and v count texture widths and heights. A wall quad's first edge
 * runs along its line in the side's direction (from the line's start for the
 * front side), corner 0 on top and corner 2 at the bottom; a flat triangle
 * repeats its last corner. Seen from the sector, every surface winds clockwise.
 *
 * <p>Keys are {@code walls/name} and {@code flats/name} in lower case, with at
 * most one prefix: {@code tl!} for the mid of a translucent line (260),
 * {@code ltN!} for a floor or ceiling lit by sector N (213/261), and
 * {@code sky!} (or {@code fsky!}, flipped) for a sky ceiling, keyed by its
 * transferred sky texture or else the sky flat. Heights are drawn through a 242
 * control sector; texture anchors use the sectors' own heights. A surface whose
 * texture has no size is not drawn.
 */
public final class LatteMesh {

    /** Floor and ceiling heights per sector in Doom units: the live map, or a blend of two states. */
    public interface HeightFn {
        double floor(int sector);

        double ceil(int sector);
    }

    private static final double U = 28.0;
    /**
     * Linedef flags: the upper texture hangs from this ceiling, the lower runs on from it, a mid
     * stands on the floor.
     */
    private static final int ML_DONTPEGTOP = 0x08;
    private static final int ML_DONTPEGBOTTOM = 0x10;
    private static final String SKY_FLAT = "F_SKY1";
    /** Sky needs no texture of its own; its u and v are laid as on a flat. */
    private static final int[] SKY_SIZE = {64, 64};

    /**
     * Until setTexSize is called every size is null, so only sky ceilings are baked.
     */
    private static volatile Function<String, int[]> texSize = k -> null;

    /** Sets where texture sizes come from: a plain key to {width, height}, or null when unknown. */
    public static void setTexSize(Function<String, int[]> sizes) {
        texSize = sizes;
    }

    /** The key without its prefix, when it has one. */
    public static String plainKey(String key) {
        // With no '!', indexOf gives -1 and the whole key comes back.
        return key.substring(key.indexOf('!') + 1);
    }

    /** The sector's buckets at the map's current heights. */
    public static Map<String, float[]> buildFor(DoomMap map, SectorTriangulator.Result tri, int sector,
                                                double ox, double oz) {
        return buildForInterp(map, tri, sector, ox, oz, new HeightFn() {
            @Override
            public double floor(int s) {
                return map.floorNow(s);
            }

            @Override
            public double ceil(int s) {
                return map.ceilNow(s);
            }
        }, null);
    }

    /**
     * The sector's buckets at the heights {@code h} gives; {@code lines} are the indices of the
     * lines with a side in it, or null to take them from {@code tri}.
     */
    public static Map<String, float[]> buildForInterp(DoomMap map, SectorTriangulator.Result tri, int sector,
                                                      double ox, double oz, HeightFn h, int[] lines) {
        Bake b = new Bake(map, h, sector, ox, oz);
        for (int li : lines != null ? lines : tri.lines()[sector]) {
            DoomMap.Line l = map.lines.get(li);
            // A line with this sector on both sides lays both of its sides.
            if (l.frontSector() == sector) b.side(li, l, true);
            if (l.backSector() == sector) b.side(li, l, false);
        }
        b.flats(tri.triangles()[sector]);
        Map<String, float[]> out = new LinkedHashMap<>();
        // Copies are trimmed to their used length; buckets keep the order they were first filled.
        b.buckets.forEach((k, v) -> out.put(k, Arrays.copyOf(v.a, v.n)));
        return out;
    }

    /** One sector's bake in progress, with the side being laid. */
    private static final class Bake {
        final DoomMap map;
        final HeightFn h;
        final int s;
        final double ox;
        final double oz;
        final Map<String, Floats> buckets = new LinkedHashMap<>();
        /**
         * Edge ends, offset and length of the side being laid; side() sets them before wall()
         * reads them.
         */
        double ax, ay, bx, by, xofs, len;

        Bake(DoomMap map, HeightFn h, int s, double ox, double oz) {
            this.map = map;
            this.h = h;
            this.s = s;
            this.ox = ox;
            this.oz = oz;
        }

        void side(int li, DoomMap.Line l, boolean front) {
            int si = front ? l.frontSide() : l.backSide();
            if (si < 0) return;
            DoomMap.Side sd = map.sides.get(si);
            // For the back side the ends swap, so the edge runs in that side's direction.
            ax = front ? l.x1() : l.x2();
            ay = front ? l.y1() : l.y2();
            bx = front ? l.x2() : l.x1();
            by = front ? l.y2() : l.y1();
            len = Math.hypot(bx - ax, by - ay);
            // A zero-length line gives no quad.
            if (len == 0) return;
            xofs = sd.xofs();
            double yofs = sd.yofs();
            boolean unpegTop = (l.flags() & ML_DONTPEGTOP) != 0;
            boolean unpegBottom = (l.flags() & ML_DONTPEGBOTTOM) != 0;
            // Walls are cut at the drawn heights, which may come from a control sector; texture
            // anchors use h directly.
            double fl = drawFloor(s), cl = drawCeil(s);
            int o = front ? l.backSector() : l.frontSector();
            int[] t = size(sd.middle());
            if (o < 0) {
                if (t != null) {
                    // Unpegged bottom puts the texture's bottom row on the floor: floor 0 and a
                    // 128-tall texture give a top at 128.
                    wall(key(sd.middle()), cl, fl, (unpegBottom ? h.floor(s) + t[1] : h.ceil(s)) + yofs, t);
                }
                return;
            }
            double ofl = drawFloor(o), ocl = drawCeil(o);
            int[] up = size(sd.upper());
            // Between two sky ceilings the upper wall is left out, so the sky shows through.
            if (up != null && !(sky(s) && sky(o))) {
                // Spans the own ceiling down to the other ceiling, but never below the own floor;
                // when pegged, the texture's bottom row sits on the other ceiling.
                wall(key(sd.upper()), cl, Math.max(ocl, fl), (unpegTop ? h.ceil(s) : h.ceil(o) + up[1]) + yofs, up);
            }
            int[] lo = size(sd.lower());
            if (lo != null) {
                // Spans the other floor down to the own floor; unpegged bottom anchors the texture
                // at the own ceiling, so it runs on from the top.
                wall(key(sd.lower()), Math.min(ofl, cl), fl, (unpegBottom ? h.ceil(s) : h.floor(o)) + yofs, lo);
            }
            if (t != null && !map.midIsFilterName(li)) {
                // One texture tall, hung in the opening; clipped to the drawn opening unless the
                // line lies inside its own sector.
                double mid = (unpegBottom ? Math.max(h.floor(s), h.floor(o)) + t[1]
                        : Math.min(h.ceil(s), h.ceil(o))) + yofs;
                // A self-referencing line without a control sector keeps its full texture height,
                // unclipped.
                boolean selfRef = o == s && map.heightsecOf(s) < 0;
                double top = selfRef ? mid : Math.min(mid, Math.min(cl, ocl));
                double bottom = selfRef ? mid - t[1] : Math.max(mid - t[1], Math.max(fl, ofl));
                wall((map.isTranslucent(li) ? "tl!" : "") + key(sd.middle()), top, bottom, mid, t);
            }
        }

        /** A wall quad from top to bottom; {@code texTop} is the height of the texture's top row. */
        void wall(String key, double top, double bottom, double texTop, int[] t) {
            // An empty or upside-down span gives no quad.
            if (top <= bottom) return;
            // With xofs 16, length 64 and width 64, u runs from 0.25 to 1.25.
            float u0 = (float) (xofs / t[0]), u1 = (float) ((xofs + len) / t[0]);
            // v grows downward; texTop 128, top 128, bottom 0 and height 128 give v from 0 to 1.
            float vt = (float) ((texTop - top) / t[1]), vb = (float) ((texTop - bottom) / t[1]);
            Floats f = buckets.computeIfAbsent(key, k -> new Floats());
            corner(f, ax, ay, top, u0, vt, s);
            corner(f, bx, by, top, u1, vt, s);
            corner(f, bx, by, bottom, u1, vb, s);
            corner(f, ax, ay, bottom, u0, vb, s);
        }

        void flats(int[] tri) {
            if (tri.length == 0) return;
            String floorKey = "flats/" + map.floorFlatNow(s).toLowerCase(Locale.ROOT);
            int[] t = texSize.apply(floorKey);
            if (t != null) {
                int lit = map.floorLightSector(s);
                // A floor lit by another sector carries that sector in its key prefix and its
                // light value.
                flat((lit != s ? "lt" + lit + "!" : "") + floorKey, tri, drawFloor(s), t, lit, true);
            }
            String ceilFlat = map.sectors.get(s).ceilFlat();
            if (sky(s)) {
                String tex = map.skyTextureFor(s);
                String key = tex != null ? "walls/" + tex.toLowerCase(Locale.ROOT)
                        : "flats/" + ceilFlat.toLowerCase(Locale.ROOT);
                // The sky ceiling skips the size lookup and always takes its own sector's light.
                flat((map.skyFlippedFor(s) ? "fsky!" : "sky!") + key, tri, drawCeil(s), SKY_SIZE, s, false);
                // A sky ceiling gets no ordinary ceiling quad as well.
                return;
            }
            String ceilKey = "flats/" + ceilFlat.toLowerCase(Locale.ROOT);
            t = texSize.apply(ceilKey);
            if (t != null) {
                int lit = map.ceilLightSector(s);
                flat((lit != s ? "lt" + lit + "!" : "") + ceilKey, tri, drawCeil(s), t, lit, false);
            }
        }

        /** One quad a triangle; the floor takes the triangles' corners in reverse. */
        void flat(String key, int[] tri, double height, int[] t, int light, boolean floor) {
            Floats f = buckets.computeIfAbsent(key, k -> new Floats());
            // The floor swaps the second and third corners, so floor and ceiling, seen from
            // opposite sides, both face into the sector.
            int second = floor ? 4 : 2, third = floor ? 2 : 4;
            for (int i = 0; i < tri.length; i += 6) {
                flatCorner(f, tri[i], tri[i + 1], height, t, light);
                flatCorner(f, tri[i + second], tri[i + second + 1], height, t, light);
                flatCorner(f, tri[i + third], tri[i + third + 1], height, t, light);
                // The fourth corner repeats the third, so every triangle fills a whole 24-float
                // quad.
                flatCorner(f, tri[i + third], tri[i + third + 1], height, t, light);
            }
        }

        void flatCorner(Floats f, int x, int y, double height, int[] t, int light) {
            // Flats line up with the map grid, not the origin; v is taken from -y so it follows z.
            corner(f, x, y, height, (float) ((double) x / t[0]), (float) (-(double) y / t[1]), light);
        }

        void corner(Floats f, double x, double y, double height, float u, float v, int light) {
            f.add((float) (ox + x / U), (float) (height / U), (float) (oz - y / U), u, v, light);
        }

        double drawFloor(int sector) {
            int c = map.heightsecOf(sector);
            // A sector with a control sector (heightsecOf at or above 0) is drawn at that sector's
            // heights.
            return h.floor(c >= 0 ? c : sector);
        }

        double drawCeil(int sector) {
            int c = map.heightsecOf(sector);
            return h.ceil(c >= 0 ? c : sector);
        }

        boolean sky(int sector) {
            return SKY_FLAT.equalsIgnoreCase(map.sectors.get(sector).ceilFlat());
        }

        /** The texture's size, or null when it is "-" or has none. */
        static int[] size(String name) {
            return name == null || name.isEmpty() || "-".equals(name) ? null : texSize.apply(key(name));
        }

        static String key(String name) {
            return "walls/" + name.toLowerCase(Locale.ROOT);
        }
    }

    /** A growable float array. */
    private static final class Floats {
        float[] a = new float[96];
        int n;

        void add(float x, float y, float z, float u, float v, int light) {
            // The array doubles when full; 96 floats hold four quads.
            if (n + 6 > a.length) a = Arrays.copyOf(a, a.length * 2);
            a[n++] = x;
            a[n++] = y;
            a[n++] = z;
            a[n++] = u;
            a[n++] = v;
            // The sector number is stored as a float, which is exact up to 2^24.
            a[n++] = light;
        }
    }

    private LatteMesh() {
    }
}
