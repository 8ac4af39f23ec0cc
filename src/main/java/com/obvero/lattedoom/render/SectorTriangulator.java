package com.obvero.lattedoom.render;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Cuts every sector of a map into triangles for its floor and ceiling. A
 * sector's outline is traced from its lines, each run with the sector on its
 * left (a front side lies right of its line); loops that wind clockwise are
 * holes, bridged into the loop around them, and each polygon is then clipped
 * ear by ear. Lines drawn the wrong way round leave chains that do not close;
 * those are traced again whichever way their lines run, and such a loop is a
 * hole when it lies inside an odd number of the sector's other loops.
 * Coordinates stay whole map units, so every orientation test is exact.
 */
public final class SectorTriangulator {

    /**
     * Per sector: its triangles as map x, y of three corners each, counter-clockwise; and the
     * indices of the lines with a side in it (a line with the sector on both sides once).
     */
    public record Result(int[][] triangles, int[][] lines) {}

    public static Result triangulate(DoomMap map) {
        int ns = map.sectors.size();
        List<List<int[]>> edges = new ArrayList<>(ns);
        List<List<Integer>> lines = new ArrayList<>(ns);
        for (int s = 0; s < ns; s++) {
            edges.add(new ArrayList<>());
            lines.add(new ArrayList<>());
        }
        for (int li = 0; li < map.lines.size(); li++) {
            DoomMap.Line l = map.lines.get(li);
            int f = l.frontSector(), b = l.backSector();
            if (f >= 0) lines.get(f).add(li);
            // A line with the sector on both sides is listed once.
            if (b >= 0 && b != f) lines.get(b).add(li);
            // A line with the sector on both sides lies inside it and bounds nothing.
            if (f == b || (l.x1() == l.x2() && l.y1() == l.y2())) continue;
            // Edges run with their sector on the left: the front is on a line's right.
            if (f >= 0) edges.get(f).add(new int[] {l.x2(), l.y2(), l.x1(), l.y1()});
            if (b >= 0) edges.get(b).add(new int[] {l.x1(), l.y1(), l.x2(), l.y2()});
        }
        int[][] tris = new int[ns][];
        int[][] byLine = new int[ns][];
        for (int s = 0; s < ns; s++) {
            tris[s] = sector(edges.get(s));
            byLine[s] = lines.get(s).stream().mapToInt(Integer::intValue).toArray();
        }
        return new Result(tris, byLine);
    }

    /** The triangles of one sector from its edges. */
    private static int[] sector(List<int[]> edges) {
        boolean[] used = new boolean[edges.size()];
        // Loops that close following line direction come first; their edges are spent before the
        // undirected pass.
        List<int[]> loops = loops(edges, used, true);
        // Loops at this index or later came from the undirected pass, and their orientation is not
        // yet trusted.
        int directed = loops.size();
        loops.addAll(loops(edges, used, false));
        List<int[]> outers = new ArrayList<>();
        List<int[]> holes = new ArrayList<>();
        for (int i = 0; i < loops.size(); i++) {
            int[] loop = loops.get(i);
            long a = area2(loop);
            if (i >= directed) {
                int depth = 0;
                for (int[] other : loops) {
                    // Counts the larger loops that hold this one.
                    if (Math.abs(area2(other)) > Math.abs(a) && encloses(other, loop)) depth++;
                }
                // Odd depth makes a loop a hole (negative area), and even depth makes it an outer
                // loop.
                if ((a > 0) == (depth % 2 == 1)) {
                    loop = reverse(loop);
                    a = -a;
                }
            }
            // Loops of zero area are dropped.
            if (a > 0) outers.add(loop);
            else if (a < 0) holes.add(loop);
        }
        // Each hole goes to the smallest loop around it; a hole that nothing encloses is dropped.
        outers.sort(Comparator.comparingLong(SectorTriangulator::area2));
        List<List<int[]>> holesOf = new ArrayList<>();
        for (int i = 0; i < outers.size(); i++) holesOf.add(new ArrayList<>());
        for (int[] h : holes) {
            for (int i = 0; i < outers.size(); i++) {
                if (encloses(outers.get(i), h)) {
                    holesOf.get(i).add(h);
                    break;
                }
            }
        }
        IntList out = new IntList();
        for (int i = 0; i < outers.size(); i++) {
            earClip(bridge(outers.get(i), holesOf.get(i)), out);
        }
        return out.toArray();
    }

    /**
     * Closed loops followed edge to edge through the unused edges, each edge from its start, or
     * from either end when not {@code directed}. Where several edges go on from a point, the one
     * turning furthest left is taken, which keeps the sector on the left and each loop smallest.
     * The edges of a chain that never closes are left unused.
     */
    private static List<int[]> loops(List<int[]> edges, boolean[] used, boolean directed) {
        // Every point at which an edge may be entered; when undirected, both ends count.
        Map<Long, List<Integer>> at = new HashMap<>();
        for (int i = 0; i < edges.size(); i++) {
            int[] e = edges.get(i);
            at.computeIfAbsent(key(e[0], e[1]), k -> new ArrayList<>()).add(i);
            if (!directed) at.computeIfAbsent(key(e[2], e[3]), k -> new ArrayList<>()).add(i);
        }
        List<int[]> loops = new ArrayList<>();
        for (int e0 = 0; e0 < edges.size(); e0++) {
            if (used[e0]) continue;
            List<Integer> chain = new ArrayList<>(List.of(e0));
            used[e0] = true;
            int[] e = edges.get(e0);
            long start = key(e[0], e[1]);
            int px = e[0], py = e[1], qx = e[2], qy = e[3];
            IntList pts = new IntList();
            while (true) {
                pts.add(px);
                pts.add(py);
                // The loop is complete once the walk returns to the first edge's start.
                if (key(qx, qy) == start) {
                    loops.add(pts.toArray());
                    break;
                }
                int n = next(edges, at.get(key(qx, qy)), used, px, py, qx, qy);
                if (n < 0) {
                    // The edges of an unclosed chain are released for later tries and for the
                    // undirected pass.
                    for (int c : chain) used[c] = false;
                    break;
                }
                chain.add(n);
                used[n] = true;
                e = edges.get(n);
                // In the undirected pass an edge may be reached at its end and walked backwards.
                boolean fromStart = e[0] == qx && e[1] == qy;
                px = qx;
                py = qy;
                qx = fromStart ? e[2] : e[0];
                qy = fromStart ? e[3] : e[1];
            }
        }
        return loops;
    }

    /** The unused edge at Q, reached from P, that turns furthest left, or -1. */
    private static int next(List<int[]> edges, List<Integer> here, boolean[] used, int px, int py, int qx, int qy) {
        if (here == null) return -1;
        // Measured clockwise from the way back, the furthest-left turn is the smallest angle.
        double bx = px - qx, by = py - qy;
        int best = -1;
        double bestAngle = Double.MAX_VALUE;
        for (int c : here) {
            if (used[c]) continue;
            int[] e = edges.get(c);
            boolean fromStart = e[0] == qx && e[1] == qy;
            double dx = (fromStart ? e[2] : e[0]) - qx, dy = (fromStart ? e[3] : e[1]) - qy;
            // Arriving eastward, a left turn scores π/2, straight on π and a right turn 3π/2;
            // going straight back scores 2π, so it comes last.
            double cw = -Math.atan2(bx * dy - by * dx, bx * dx + by * dy);
            if (cw <= 0) cw += 2 * Math.PI;
            if (cw < bestAngle) {
                bestAngle = cw;
                best = c;
            }
        }
        return best;
    }

    /**
     * Joins each hole to the loop around it by a cut from the hole's rightmost point to the
     * nearest outer point the cut can reach without crossing an edge; holes furthest right first.
     */
    private static int[] bridge(int[] outer, List<int[]> holes) {
        List<int[]> left = new ArrayList<>(holes);
        // Holes are handled in order of falling rightmost x.
        left.sort(Comparator.comparingInt(h -> -h[rightmost(h)]));
        int[] poly = outer;
        while (!left.isEmpty()) {
            int[] h = left.remove(0);
            int m = rightmost(h);
            int mx = h[m], my = h[m + 1];
            int best = -1;
            long bestD = Long.MAX_VALUE;
            int fallback = -1;
            long fallbackD = Long.MAX_VALUE;
            for (int p = 0; p < poly.length; p += 2) {
                long dx = poly[p] - mx, dy = poly[p + 1] - my;
                long d = dx * dx + dy * dy;
                if (d < fallbackD) {
                    fallbackD = d;
                    fallback = p;
                }
                // The nearest outer corner the cut can reach without crossing wins.
                if (d < bestD && opensTowards(poly, p, mx, my) && clear(mx, my, poly[p], poly[p + 1], poly, h, left)) {
                    bestD = d;
                    best = p;
                }
            }
            // When no corner is reachable, the nearest corner is taken anyway.
            if (best < 0) best = fallback;
            // outer up to P, P, the hole round from M back to M, then P again and the rest.
            int[] joined = new int[poly.length + h.length + 4];
            int at = 0;
            // Copies the polygon up to and including P.
            System.arraycopy(poly, 0, joined, at, best + 2);
            at += best + 2;
            // The bound runs up to h.length inclusive, so M comes both first and last.
            for (int i = 0; i <= h.length; i += 2) {
                int k = (m + i) % h.length;
                joined[at++] = h[k];
                joined[at++] = h[k + 1];
            }
            // Starts at P, so P appears again before the rest.
            System.arraycopy(poly, best, joined, at, poly.length - best);
            poly = joined;
        }
        return poly;
    }

    /**
     * True when M lies within the inner angle at corner P; of the copies a bridge leaves of a
     * corner, this picks the one on M's side.
     */
    private static boolean opensTowards(int[] poly, int p, int mx, int my) {
        int a = (p + poly.length - 2) % poly.length, c = (p + 2) % poly.length;
        // A convex corner needs M left of both of its edges; a reflex corner needs M left of
        // either.
        boolean convex = cross(poly[a], poly[a + 1], poly[p], poly[p + 1], poly[c], poly[c + 1]) >= 0;
        boolean leftOfIn = cross(poly[a], poly[a + 1], poly[p], poly[p + 1], mx, my) >= 0;
        boolean leftOfOut = cross(poly[p], poly[p + 1], poly[c], poly[c + 1], mx, my) >= 0;
        return convex ? leftOfIn && leftOfOut : leftOfIn || leftOfOut;
    }

    /** True when the cut from M to P crosses no edge of the polygon or of the holes. */
    private static boolean clear(int mx, int my, int px, int py, int[] poly, int[] hole, List<int[]> others) {
        if (crosses(mx, my, px, py, poly) || crosses(mx, my, px, py, hole)) return false;
        for (int[] o : others) {
            if (crosses(mx, my, px, py, o)) return false;
        }
        return true;
    }

    /** True when segment M-P meets a loop edge other than at its own ends, or passes a corner. */
    private static boolean crosses(int mx, int my, int px, int py, int[] loop) {
        for (int i = 0; i < loop.length; i += 2) {
            int ax = loop[i], ay = loop[i + 1];
            int j = (i + 2) % loop.length;
            int bx = loop[j], by = loop[j + 1];
            // Edge ends at M or P do not count as crossings.
            boolean atA = (ax == mx && ay == my) || (ax == px && ay == py);
            boolean atB = (bx == mx && by == my) || (bx == px && by == py);
            // A corner lying on the cut blocks it.
            if (!atA && cross(mx, my, px, py, ax, ay) == 0 && within(mx, my, px, py, ax, ay)) return true;
            if (atA || atB) continue;
            long d1 = cross(mx, my, px, py, ax, ay), d2 = cross(mx, my, px, py, bx, by);
            long d3 = cross(ax, ay, bx, by, mx, my), d4 = cross(ax, ay, bx, by, px, py);
            // Only a proper crossing counts here; touching cases are handled above.
            if (((d1 > 0 && d2 < 0) || (d1 < 0 && d2 > 0)) && ((d3 > 0 && d4 < 0) || (d3 < 0 && d4 > 0))) {
                return true;
            }
        }
        return false;
    }

    /** True when C, on the line through A and B, lies between them. */
    private static boolean within(long ax, long ay, long bx, long by, long cx, long cy) {
        return Math.min(ax, bx) <= cx && cx <= Math.max(ax, bx) && Math.min(ay, by) <= cy && cy <= Math.max(ay, by);
    }

    /**
     * Cuts off convex corners whose triangle holds no other corner until three are left. A
     * straight or folded-back corner is dropped without a triangle; when no ear is found in a
     * whole round the current corner is dropped, so a broken outline still ends.
     */
    private static void earClip(int[] p, IntList out) {
        int n = p.length / 2;
        // Fewer than three corners give no triangles.
        if (n < 3) return;
        int[] prev = new int[n], next = new int[n];
        for (int i = 0; i < n; i++) {
            prev[i] = (i + n - 1) % n;
            next[i] = (i + 1) % n;
        }
        int left = n, i = 0, tried = 0;
        while (left > 3) {
            int a = prev[i], c = next[i];
            long turn = cross(p[2 * a], p[2 * a + 1], p[2 * i], p[2 * i + 1], p[2 * c], p[2 * c + 1]);
            boolean ear = turn > 0 && isEar(p, a, i, c, prev, next);
            // A straight corner, an ear, or a whole round without an ear each remove the corner;
            // only an ear emits a triangle.
            if (turn == 0 || ear || tried > left) {
                if (ear) triangle(p, a, i, c, out);
                next[a] = c;
                prev[c] = a;
                left--;
                tried = 0;
            } else {
                tried++;
            }
            i = c;
        }
        int a = prev[i], c = next[i];
        // The last three corners are emitted only when they turn left.
        if (cross(p[2 * a], p[2 * a + 1], p[2 * i], p[2 * i + 1], p[2 * c], p[2 * c + 1]) > 0) {
            triangle(p, a, i, c, out);
        }
    }

    /**
     * True when no other corner that turns right or runs straight lies in or on triangle a, b, c;
     * a corner turning left cannot reach into an ear unless one of those does too.
     */
    private static boolean isEar(int[] p, int a, int b, int c, int[] prev, int[] next) {
        int ax = p[2 * a], ay = p[2 * a + 1], bx = p[2 * b], by = p[2 * b + 1], cx = p[2 * c], cy = p[2 * c + 1];
        for (int k = next[c]; k != a; k = next[k]) {
            int x = p[2 * k], y = p[2 * k + 1];
            // The copies a bridge makes of a corner share its place and do not block it.
            if ((x == ax && y == ay) || (x == bx && y == by) || (x == cx && y == cy)) continue;
            int pk = prev[k], nk = next[k];
            // A corner turning left is skipped.
            if (cross(p[2 * pk], p[2 * pk + 1], x, y, p[2 * nk], p[2 * nk + 1]) > 0) continue;
            // The comparisons use at-or-above zero, so a corner on the triangle's edge also blocks
            // it.
            if (cross(ax, ay, bx, by, x, y) >= 0 && cross(bx, by, cx, cy, x, y) >= 0
                    && cross(cx, cy, ax, ay, x, y) >= 0) {
                return false;
            }
        }
        return true;
    }

    private static void triangle(int[] p, int a, int b, int c, IntList out) {
        for (int k : new int[] {a, b, c}) {
            out.add(p[2 * k]);
            out.add(p[2 * k + 1]);
        }
    }

    /**
     * True when the other loop lies inside this one, judged at the first of its corners, then of
     * its edges' middles, that is clear of this loop's outline. Coordinates are doubled, so the
     * middles stay whole.
     */
    private static boolean encloses(int[] loop, int[] other) {
        for (int mid = 0; mid < 2; mid++) {
            for (int i = 0; i < other.length; i += 2) {
                int j = mid == 0 ? i : (i + 2) % other.length;
                // With mid 0 this is twice the corner; with mid 1 it is the corner plus the next,
                // twice the edge's middle.
                long x = (long) other[i] + other[j], y = (long) other[i + 1] + other[j + 1];
                boolean onEdge = false;
                boolean inside = false;
                for (int a = loop.length - 2, b = 0; b < loop.length && !onEdge; a = b, b += 2) {
                    long ax = 2L * loop[a], ay = 2L * loop[a + 1], bx = 2L * loop[b], by = 2L * loop[b + 1];
                    onEdge = cross(ax, ay, bx, by, x, y) == 0 && within(ax, ay, bx, by, x, y);
                    // A ray toward +x flips inside at each edge it crosses; the y test guarantees
                    // ay differs from by.
                    if ((ay > y) != (by > y) && x < ax + (double) (y - ay) * (bx - ax) / (by - ay)) inside = !inside;
                }
                // The first point clear of the outline decides.
                if (!onEdge) return inside;
            }
        }
        // A loop whose corners and middles all lie on the outline counts as not enclosed.
        return false;
    }

    private static int[] reverse(int[] loop) {
        int[] r = new int[loop.length];
        for (int i = 0; i < loop.length; i += 2) {
            r[loop.length - 2 - i] = loop[i];
            r[loop.length - 1 - i] = loop[i + 1];
        }
        return r;
    }

    /** Offset of the corner with the largest x. */
    private static int rightmost(int[] loop) {
        int best = 0;
        for (int i = 2; i < loop.length; i += 2) {
            if (loop[i] > loop[best]) best = i;
        }
        return best;
    }

    /** Twice the signed area; positive for a counter-clockwise loop. */
    private static long area2(int[] loop) {
        long a = 0;
        for (int j = 0, k = loop.length - 2; j < loop.length; k = j, j += 2) {
            // Shoelace terms in long arithmetic, so large coordinates do not overflow int.
            a += (long) loop[k] * loop[j + 1] - (long) loop[j] * loop[k + 1];
        }
        return a;
    }

    /** Positive when A, B, C turn left. */
    private static long cross(long ax, long ay, long bx, long by, long cx, long cy) {
        // Longs keep products of map-sized and doubled coordinates exact.
        return (bx - ax) * (cy - ay) - (by - ay) * (cx - ax);
    }

    private static long key(int x, int y) {
        // The mask keeps a negative y from overwriting x's bits.
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    /** A growable int array. */
    private static final class IntList {
        private int[] a = new int[32];
        private int size;

        void add(int v) {
            // The array doubles when full.
            if (size == a.length) a = Arrays.copyOf(a, size * 2);
            a[size++] = v;
        }

        int[] toArray() {
            return Arrays.copyOf(a, size);
        }
    }

    private SectorTriangulator() {
    }
}
