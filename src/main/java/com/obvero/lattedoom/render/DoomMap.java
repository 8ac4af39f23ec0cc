package com.obvero.lattedoom.render;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * One Doom-format map read from a WAD: lines, sides, sectors and things, the
 * BSP used to find the sector under a point, the live floor and ceiling
 * heights, and the Boom transfers (242 heights, 213/261 light, 271/272 sky,
 * 260 translucency) resolved once at load.
 */
public final class DoomMap {

    /** A linedef with its vertex coordinates; -1 marks a missing side or sector. */
    public record Line(int x1, int y1, int x2, int y2, int flags, int special, int tag,
                       int frontSide, int backSide, int frontSector, int backSector) {}

    /** A sidedef; texture names are upper case, "-" for none. */
    public record Side(int xofs, int yofs, String upper, String lower, String middle, int sector) {}

    public record Sector(int floor, int ceil, String floorFlat, String ceilFlat, int light, int special, int tag) {}

    public record Thing(int x, int y, int angle, int type, int flags) {}

    /** Linedef flag: blocks players and monsters. */
    private static final int ML_BLOCKING = 1;
    /** The high bit of a node child marks a subsector. */
    private static final int NF_SUBSECTOR = 0x8000;
    /** Lumps that belong to a map after its marker. */
    private static final Set<String> MAP_LUMPS = Set.of("THINGS", "LINEDEFS", "SIDEDEFS", "VERTEXES",
            "SEGS", "SSECTORS", "NODES", "SECTORS", "REJECT", "BLOCKMAP", "BEHAVIOR");

    public final String name;
    public final List<Line> lines;
    public final List<Side> sides;
    public final List<Sector> sectors;
    public final List<Thing> things;

    /** Nodes, 6 ints each: x, y, dx, dy, right child, left child (the boxes are not kept). */
    private final int[] nodes;
    /** Per subsector: its sector and its range of segs. */
    private final int[] ssSector;
    private final int[] ssFirst;
    private final int[] ssCount;
    /** Per seg, the linedef it lies on, run with the subsector on its right: x1, y1, x2, y2. */
    private final int[] segs;
    /**
     * Current heights per sector. They start at the map's values, and setLive overwrites them.
     */
    private final int[] floorLive;
    private final int[] ceilLive;
    private final List<List<Line>> bySector;
    /**
     * Per sector: the 242 control sector or -1, the sectors lending floor and ceiling light (the
     * sector itself by default), and the 271/272 line index or -1.
     */
    private final int[] heightsec;
    private final int[] floorLight;
    private final int[] ceilLight;
    private final int[] skyLine;
    /**
     * Per line, filled from the 260 and 242 specials.
     */
    private final boolean[] translucent;
    private final boolean[] filterMid;

    private DoomMap(String name, List<Line> lines, List<Side> sides, List<Sector> sectors, List<Thing> things,
                    int[] nodes, int[] ssSector, int[] ssFirst, int[] ssCount, int[] segs,
                    Set<String> filterLumps) {
        this.name = name;
        // Read-only views over the lists passed in; the lists are not copied.
        this.lines = Collections.unmodifiableList(lines);
        this.sides = Collections.unmodifiableList(sides);
        this.sectors = Collections.unmodifiableList(sectors);
        this.things = Collections.unmodifiableList(things);
        this.nodes = nodes;
        this.ssSector = ssSector;
        this.ssFirst = ssFirst;
        this.ssCount = ssCount;
        this.segs = segs;
        int ns = sectors.size();
        floorLive = new int[ns];
        ceilLive = new int[ns];
        heightsec = new int[ns];
        floorLight = new int[ns];
        ceilLight = new int[ns];
        skyLine = new int[ns];
        List<List<Line>> by = new ArrayList<>(ns);
        for (int s = 0; s < ns; s++) {
            floorLive[s] = sectors.get(s).floor();
            ceilLive[s] = sectors.get(s).ceil();
            heightsec[s] = -1;
            floorLight[s] = s;
            ceilLight[s] = s;
            skyLine[s] = -1;
            by.add(new ArrayList<>());
        }
        for (Line l : lines) {
            if (l.frontSector() >= 0) by.get(l.frontSector()).add(l);
            // A line with the same sector on both sides is listed only once.
            if (l.backSector() >= 0 && l.backSector() != l.frontSector()) by.get(l.backSector()).add(l);
        }
        bySector = by;

        // Transfers: each special line hands its front sector (or itself) to the sectors or
        // lines sharing its tag; a later line overrides an earlier one.
        Map<Integer, List<Integer>> sectorsByTag = new HashMap<>();
        // Groups sectors by tag for the transfer loop; every sector is in exactly one group.
        for (int s = 0; s < ns; s++) sectorsByTag.computeIfAbsent(sectors.get(s).tag(), k -> new ArrayList<>()).add(s);
        translucent = new boolean[lines.size()];
        filterMid = new boolean[lines.size()];
        for (int li = 0; li < lines.size(); li++) {
            Line l = lines.get(li);
            int sp = l.special();
            if (sp == 260) {
                // Tag 0 marks only the 260 line itself. Otherwise every line sharing its tag is
                // marked, the line itself included.
                if (l.tag() == 0) {
                    translucent[li] = true;
                } else {
                    for (int o = 0; o < lines.size(); o++) {
                        if (lines.get(o).tag() == l.tag()) translucent[o] = true;
                    }
                }
            }
            // This is set before the front-sector check, so it needs only a front side.
            if ((sp == 260 || sp == 242) && l.frontSide() >= 0) {
                filterMid[li] = filterLumps.contains(sides.get(l.frontSide()).middle());
            }
            // A line without a front sector has nothing to transfer.
            if (l.frontSector() < 0) continue;
            int[] target = switch (sp) {
                case 242 -> heightsec;
                case 213 -> floorLight;
                case 261 -> ceilLight;
                default -> null;
            };
            for (int s : sectorsByTag.getOrDefault(l.tag(), List.of())) {
                // A later special line with the same tag overwrites this.
                if (target != null) target[s] = l.frontSector();
                // Sky keeps the line rather than a sector, so its texture and flip can be read
                // later.
                if (sp == 271 || sp == 272) skyLine[s] = li;
            }
        }
    }

    /**
     * Reads the map named {@code mapName} (the last marker of that name wins).
     *
     * @throws IllegalArgumentException when the WAD holds no such map
     */
    public static DoomMap loadFromWad(WadFile wad, String mapName) {
        // Lump names are compared in upper case.
        String want = mapName.toUpperCase(Locale.ROOT);
        int at = -1;
        // Starts at the second-to-last lump so that i + 1 exists, and walks back so the last
        // marker wins. A marker counts only when a map lump follows it.
        for (int i = wad.lumps.size() - 2; i >= 0 && at < 0; i--) {
            if (wad.lumps.get(i).name().equals(want) && MAP_LUMPS.contains(wad.lumps.get(i + 1).name())) at = i;
        }
        if (at < 0) throw new IllegalArgumentException("no map " + mapName + " in " + wad.name);
        Map<String, byte[]> lump = new HashMap<>();
        // The map's lumps run until the first name not in MAP_LUMPS. A repeated name keeps its
        // first copy.
        for (int i = at + 1; i < wad.lumps.size() && MAP_LUMPS.contains(wad.lumps.get(i).name()); i++) {
            lump.putIfAbsent(wad.lumps.get(i).name(), wad.lumps.get(i).data());
        }

        // A missing lump reads as empty and gives zero records.
        ByteBuffer v = buf(lump.get("VERTEXES"));
        // Four bytes per vertex: signed x and y.
        int nv = v.capacity() / 4;
        int[] vx = new int[nv];
        int[] vy = new int[nv];
        for (int i = 0; i < nv; i++) {
            vx[i] = v.getShort(i * 4);
            vy[i] = v.getShort(i * 4 + 2);
        }

        ByteBuffer sc = buf(lump.get("SECTORS"));
        List<Sector> sectors = new ArrayList<>();
        // 26-byte records: floor, ceiling, two eight-byte flat names, light, special and tag. A
        // trailing partial record is dropped.
        for (int o = 0; o + 26 <= sc.capacity(); o += 26) {
            sectors.add(new Sector(sc.getShort(o), sc.getShort(o + 2), name8(sc, o + 4), name8(sc, o + 12),
                    sc.getShort(o + 20), sc.getShort(o + 22), sc.getShort(o + 24)));
        }

        ByteBuffer sd = buf(lump.get("SIDEDEFS"));
        List<Side> sides = new ArrayList<>();
        for (int o = 0; o + 30 <= sd.capacity(); o += 30) {
            // The sector index is unsigned; any index at or past the sector count becomes -1.
            int sec = sd.getShort(o + 28) & 0xFFFF;
            sides.add(new Side(sd.getShort(o), sd.getShort(o + 2), name8(sd, o + 4), name8(sd, o + 12),
                    name8(sd, o + 20), sec < sectors.size() ? sec : -1));
        }

        ByteBuffer ld = buf(lump.get("LINEDEFS"));
        List<Line> lines = new ArrayList<>();
        // 14-byte records: two vertex indices, flags, special, tag, and front and back side.
        for (int o = 0; o + 14 <= ld.capacity(); o += 14) {
            int v1 = ld.getShort(o) & 0xFFFF;
            int v2 = ld.getShort(o + 2) & 0xFFFF;
            // Side indices are unsigned. Any index at or past the side count, including the
            // all-ones none marker, becomes -1.
            int front = side(ld.getShort(o + 10), sides.size());
            int back = side(ld.getShort(o + 12), sides.size());
            lines.add(new Line(vx[v1], vy[v1], vx[v2], vy[v2], ld.getShort(o + 4) & 0xFFFF,
                    ld.getShort(o + 6) & 0xFFFF, ld.getShort(o + 8),
                    front, back, front < 0 ? -1 : sides.get(front).sector(), back < 0 ? -1 : sides.get(back).sector()));
        }

        ByteBuffer th = buf(lump.get("THINGS"));
        List<Thing> things = new ArrayList<>();
        // 10-byte records: x, y, angle, type and flags.
        for (int o = 0; o + 10 <= th.capacity(); o += 10) {
            things.add(new Thing(th.getShort(o), th.getShort(o + 2), th.getShort(o + 4),
                    th.getShort(o + 6) & 0xFFFF, th.getShort(o + 8) & 0xFFFF));
        }

        // The BSP: nodes, subsectors and segs in the classic layout. A map without them (or with
        // another node format) falls back to the line scan in sectorAt.
        ByteBuffer nb = buf(lump.get("NODES"));
        ByteBuffer sb = buf(lump.get("SSECTORS"));
        ByteBuffer gb = buf(lump.get("SEGS"));
        // Record sizes: nodes 28 bytes, subsectors 4 and segs 12.
        int nn = nb.capacity() / 28;
        int nss = sb.capacity() / 4;
        int ng = gb.capacity() / 12;
        boolean classic = nn > 0 && nss > 0 && ng > 0
                && !new String(lump.get("NODES"), 0, 4, StandardCharsets.ISO_8859_1).startsWith("XNOD");
        // Without classic nodes these arrays are empty, and an empty nodes array sends sectorAt to
        // the line scan.
        int[] nodes = new int[classic ? nn * 6 : 0];
        int[] ssSector = new int[classic ? nss : 0];
        int[] ssFirst = new int[ssSector.length];
        int[] ssCount = new int[ssSector.length];
        int[] segs = new int[classic ? ng * 4 : 0];
        if (classic) {
            for (int i = 0; i < nn; i++) {
                int o = i * 28;
                nodes[i * 6] = nb.getShort(o);
                nodes[i * 6 + 1] = nb.getShort(o + 2);
                nodes[i * 6 + 2] = nb.getShort(o + 4);
                nodes[i * 6 + 3] = nb.getShort(o + 6);
                // Bytes 8 to 23 are skipped. Children are read unsigned so that the subsector bit
                // survives.
                nodes[i * 6 + 4] = nb.getShort(o + 24) & 0xFFFF;
                nodes[i * 6 + 5] = nb.getShort(o + 26) & 0xFFFF;
            }
            for (int i = 0; i < nss; i++) {
                // Each subsector record holds the seg count, then the first seg.
                ssCount[i] = sb.getShort(i * 4) & 0xFFFF;
                ssFirst[i] = sb.getShort(i * 4 + 2) & 0xFFFF;
                // A subsector's sector is the one on the seg's own side of its linedef.
                int g = ssFirst[i] * 12;
                Line l = lines.get(gb.getShort(g + 6) & 0xFFFF);
                ssSector[i] = gb.getShort(g + 8) == 0 ? l.frontSector() : l.backSector();
                // The middle of the seg ends lies inside the (convex) subsector.
                double cx = 0, cy = 0;
                for (int k = ssFirst[i]; k < ssFirst[i] + ssCount[i]; k++) {
                    cx += vx[gb.getShort(k * 12) & 0xFFFF] + vx[gb.getShort(k * 12 + 2) & 0xFFFF];
                    cy += vy[gb.getShort(k * 12) & 0xFFFF] + vy[gb.getShort(k * 12 + 2) & 0xFFFF];
                }
                // Each seg adds two endpoints, so a subsector of 3 segs divides the sums by 6.
                cx /= 2.0 * ssCount[i];
                cy /= 2.0 * ssCount[i];
                for (int k = ssFirst[i]; k < ssFirst[i] + ssCount[i]; k++) {
                    // Each seg keeps its linedef's exact line, run the seg's way, or turned so
                    // that the inside lies on its right should the map wind it the other way
                    // (when the middle lies clearly off the line).
                    Line sl = lines.get(gb.getShort(k * 12 + 6) & 0xFFFF);
                    boolean back = gb.getShort(k * 12 + 8) != 0;
                    double side = ((cx - sl.x1()) * (sl.y2() - sl.y1()) - (cy - sl.y1()) * (sl.x2() - sl.x1()))
                            / Math.hypot(sl.x2() - sl.x1(), sl.y2() - sl.y1());
                    // Within 1 map unit of the line, the seg's own direction is kept.
                    if (Math.abs(side) > 1) back = side < 0;
                    segs[k * 4] = back ? sl.x2() : sl.x1();
                    segs[k * 4 + 1] = back ? sl.y2() : sl.y1();
                    segs[k * 4 + 2] = back ? sl.x1() : sl.x2();
                    segs[k * 4 + 3] = back ? sl.y1() : sl.y2();
                }
            }
        }
        return new DoomMap(want, lines, sides, sectors, things, nodes, ssSector, ssFirst, ssCount, segs,
                filterLumps(wad));
    }

    /**
     * The sector under a point: down the BSP to a subsector, then outside (-1)
     * when the point lies clearly behind one of that subsector's segs.
     */
    public int sectorAt(double x, double y) {
        if (nodes.length == 0) return sectorByScan(x, y);
        // The root is the last node.
        int n = nodes.length / 6 - 1;
        while (true) {
            int o = n * 6;
            // Cross product against the partition; a point exactly on it goes to the right child.
            boolean left = (x - nodes[o]) * nodes[o + 3] - (y - nodes[o + 1]) * nodes[o + 2] < 0;
            int child = nodes[o + (left ? 5 : 4)];
            if ((child & NF_SUBSECTOR) != 0) {
                // Clearing the flag leaves the subsector index.
                int ss = child & ~NF_SUBSECTOR;
                for (int g = ssFirst[ss]; g < ssFirst[ss] + ssCount[ss]; g++) {
                    // Segs run with their subsector on the right; a point behind one is in the void.
                    int o2 = g * 4;
                    // A negative cross product puts the point left of the seg, outside. A point on
                    // the seg's line stays in.
                    if ((x - segs[o2]) * (segs[o2 + 3] - segs[o2 + 1]) < (y - segs[o2 + 1]) * (segs[o2 + 2] - segs[o2])) {
                        return -1;
                    }
                }
                return ssSector[ss];
            }
            // Otherwise the child is another node.
            n = child;
        }
    }

    /** Without nodes: the nearest line east of the point decides, by the side it is met from. */
    private int sectorByScan(double x, double y) {
        double best = Double.MAX_VALUE;
        int sector = -1;
        for (Line l : lines) {
            // Only lines spanning the horizontal through y count. The half-open test counts a
            // shared vertex once and always skips horizontal lines, so the division below never
            // has a zero denominator.
            if ((l.y1() > y) == (l.y2() > y)) continue;
            double cx = l.x1() + (y - l.y1()) * (l.x2() - l.x1()) / (l.y2() - l.y1());
            // Only crossings at or east of the point count, and the nearest one is kept.
            if (cx < x || cx - x >= best) continue;
            best = cx - x;
            // Met from the right-hand side of the line means the front.
            sector = l.y2() < l.y1() ? l.frontSector() : l.backSector();
        }
        // Returns -1 when no line lies east of the point.
        return sector;
    }

    public int floorNow(int sector) {
        return floorLive[sector];
    }

    public int ceilNow(int sector) {
        return ceilLive[sector];
    }

    /** Overrides a sector's current floor and ceiling (a mover's live heights). */
    public void setLive(int sector, int floor, int ceil) {
        floorLive[sector] = floor;
        ceilLive[sector] = ceil;
    }

    public String floorFlatNow(int sector) {
        return sectors.get(sector).floorFlat();
    }

    public int sectorTag(int sector) {
        return sectors.get(sector).tag();
    }

    /** True when the segment crosses a one-sided or blocking line. */
    public boolean crossesSolidLine(double x0, double y0, double x1, double y1) {
        double minX = Math.min(x0, x1), maxX = Math.max(x0, x1);
        double minY = Math.min(y0, y1), maxY = Math.max(y0, y1);
        for (Line l : lines) {
            if (l.backSector() >= 0 && (l.flags() & ML_BLOCKING) == 0) continue;
            if (Math.max(l.x1(), l.x2()) < minX || Math.min(l.x1(), l.x2()) > maxX
                    || Math.max(l.y1(), l.y2()) < minY || Math.min(l.y1(), l.y2()) > maxY) continue;
            double lx = l.x2() - l.x1(), ly = l.y2() - l.y1();
            double d0 = (x0 - l.x1()) * ly - (y0 - l.y1()) * lx;
            double d1 = (x1 - l.x1()) * ly - (y1 - l.y1()) * lx;
            // Strict crossing: a segment that only reaches the line, or starts on it, does not
            // count.
            if (!(d0 < 0 && d1 > 0 || d0 > 0 && d1 < 0)) continue;
            double sx = x1 - x0, sy = y1 - y0;
            double e0 = (l.x1() - x0) * sy - (l.y1() - y0) * sx;
            double e1 = (l.x2() - x0) * sy - (l.y2() - y0) * sx;
            // The line's ends must lie on both sides of the path, or one must lie on it.
            if (e0 * e1 <= 0) return true;
        }
        return false;
    }

    /** The lines with a side in the sector. */
    public List<Line> linesOf(int sector) {
        return bySector.get(sector);
    }

    /** The control sector of a 242 height transfer tagged to this sector, or -1. */
    public int heightsecOf(int sector) {
        return heightsec[sector];
    }

    /** The sector lending its light to this floor (213), the sector itself when none. */
    public int floorLightSector(int sector) {
        return floorLight[sector];
    }

    /** The sector lending its light to this ceiling (261), the sector itself when none. */
    public int ceilLightSector(int sector) {
        return ceilLight[sector];
    }

    /** The sky texture a 271/272 line transfers to this sector (its upper texture), or null. */
    public String skyTextureFor(int sector) {
        int li = skyLine[sector];
        // Sky lines are recorded only when they have a front sector, so frontSide is set here.
        return li < 0 ? null : sides.get(lines.get(li).frontSide()).upper();
    }

    /** True when the sector's sky comes from a 272 line, drawn flipped. */
    public boolean skyFlippedFor(int sector) {
        int li = skyLine[sector];
        return li >= 0 && lines.get(li).special() == 272;
    }

    /** True for a 260 line with tag 0, and for every line sharing a 260 line's nonzero tag. */
    public boolean isTranslucent(int line) {
        return translucent[line];
    }

    /**
     * True when a 260 or 242 line's front mid names a lump that is not a wall
     * texture (a translucency table or colormap) rather than something to draw.
     */
    public boolean midIsFilterName(int line) {
        return filterMid[line];
    }

    /** Lump names that are not wall textures, the names a filter mid can refer to. */
    private static Set<String> filterLumps(WadFile wad) {
        Set<String> textures = new HashSet<>();
        for (String t : new String[] {"TEXTURE1", "TEXTURE2"}) {
            byte[] raw = wad.lumpBytes(t);
            if (raw == null || raw.length < 4) continue;
            ByteBuffer b = buf(raw);
            // A count, then that many offsets, each to an entry whose first eight bytes are its
            // name.
            int count = b.getInt(0);
            for (int i = 0; i < count; i++) textures.add(name8(b, b.getInt(4 + i * 4)));
        }
        Set<String> out = new HashSet<>();
        for (WadFile.Lump l : wad.lumps) {
            // Every lump not named as a texture, map lumps and markers included.
            if (!textures.contains(l.name())) out.add(l.name());
        }
        return out;
    }

    private static int side(short raw, int count) {
        int s = raw & 0xFFFF;
        return s < count ? s : -1;
    }

    private static ByteBuffer buf(byte[] raw) {
        // WAD data is little-endian; a missing lump reads as empty.
        return ByteBuffer.wrap(raw == null ? new byte[0] : raw).order(ByteOrder.LITTLE_ENDIAN);
    }

    /** An eight-byte name field, cut at the first zero, upper case. */
    private static String name8(ByteBuffer b, int at) {
        int end = 0;
        while (end < 8 && b.get(at + end) != 0) end++;
        byte[] n = new byte[end];
        // An absolute read, so the buffer's position does not move.
        b.get(at, n);
        return new String(n, StandardCharsets.ISO_8859_1).toUpperCase(Locale.ROOT);
    }
}
