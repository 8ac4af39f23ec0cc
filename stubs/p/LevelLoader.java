/*
 * Reads one map's lumps from a WadLoader into arrays of vertexes, sectors, sides, lines and
 * things, links each line to the sectors on its sides and grows each sector's box from its lines,
 * then answers point-to-sector queries by walking the BSP nodes; SetupLevel has to run before
 * PointInSector.
 */
package p;

import doom.mapthing_t;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;

import rr.line_t;
import rr.sector_t;
import rr.side_t;
import rr.vertex_t;

import w.WadLoader;

/**
 * Stand-in for the Doom engine's level loader: a map's vertexes, sectors, sides, lines and things
 * read from the WAD, in 16.16 fixed point, and the BSP walk that finds the sector under a point.
 */
public final class LevelLoader {

    public vertex_t[] vertexes;
    public sector_t[] sectors;
    public int numsectors;
    public side_t[] sides;
    public line_t[] lines;
    public int numlines;
    public mapthing_t[] things;

    /** NODES, SSECTORS and SEGS as read: 14, 2 and 6 shorts an entry. */
    private short[] nodes, ssectors, segs;

    /** Reads the map whose marker lump is {@code map}; false if the WAD has no such map. */
    public boolean SetupLevel(WadLoader w, String map) {
        int marker = w.CheckNumForName(map);
        if (marker < 0) return false;
        ByteBuffer v = lump(w, marker, "VERTEXES");
        vertexes = new vertex_t[v.remaining() / 4];
        for (int i = 0; i < vertexes.length; i++) vertexes[i] = new vertex_t(v.getShort() << 16, v.getShort() << 16);

        ByteBuffer s = lump(w, marker, "SECTORS");
        numsectors = s.remaining() / 26;
        sectors = new sector_t[numsectors];
        for (int i = 0; i < numsectors; i++) {
            sector_t sec = new sector_t();
            sec.id = i;
            sec.floorheight = s.getShort() << 16;
            sec.ceilingheight = s.getShort() << 16;
            s.position(s.position() + 16);
            sec.lightlevel = s.getShort();
            sec.special = s.getShort();
            sec.tag = s.getShort();
            sectors[i] = sec;
        }

        ByteBuffer sd = lump(w, marker, "SIDEDEFS");
        sides = new side_t[sd.remaining() / 30];
        for (int i = 0; i < sides.length; i++) {
            side_t side = new side_t();
            sd.position(sd.position() + 28); // offsets and texture names
            side.sector = sectors[sd.getShort() & 0xffff];
            sides[i] = side;
        }

        ByteBuffer l = lump(w, marker, "LINEDEFS");
        numlines = l.remaining() / 14;
        lines = new line_t[numlines];
        for (int i = 0; i < numlines; i++) {
            line_t ln = new line_t();
            ln.v1 = vertexes[l.getShort() & 0xffff];
            ln.v2 = vertexes[l.getShort() & 0xffff];
            ln.flags = l.getShort();
            ln.special = l.getShort();
            ln.tag = l.getShort();
            ln.sidenum[0] = sideNum(l.getShort());
            ln.sidenum[1] = sideNum(l.getShort());
            ln.v1x = ln.v1.x;
            ln.v1y = ln.v1.y;
            ln.v2x = ln.v2.x;
            ln.v2y = ln.v2.y;
            ln.dx = ln.v2x - ln.v1x;
            ln.dy = ln.v2y - ln.v1y;
            ln.bbox[0] = Math.max(ln.v1y, ln.v2y);
            ln.bbox[1] = Math.min(ln.v1y, ln.v2y);
            ln.bbox[2] = Math.min(ln.v1x, ln.v2x);
            ln.bbox[3] = Math.max(ln.v1x, ln.v2x);
            if (ln.sidenum[0] >= 0) {
                ln.frontsector = sides[ln.sidenum[0]].sector;
                ln.frontsectorid = ln.frontsector.id;
                grow(ln.frontsector, ln);
            }
            if (ln.sidenum[1] >= 0) {
                ln.backsector = sides[ln.sidenum[1]].sector;
                ln.backsectorid = ln.backsector.id;
                grow(ln.backsector, ln);
            }
            lines[i] = ln;
        }
        for (sector_t sec : sectors) {
            if (sec.bbox[0] < sec.bbox[1]) continue; // no line reaches it
            sec.soundorgX = (int) (((long) sec.bbox[2] + sec.bbox[3]) / 2);
            sec.soundorgY = (int) (((long) sec.bbox[0] + sec.bbox[1]) / 2);
        }

        ByteBuffer t = lump(w, marker, "THINGS");
        things = new mapthing_t[t.remaining() / 10];
        for (int i = 0; i < things.length; i++) {
            things[i] = new mapthing_t(t.getShort(), t.getShort(), t.getShort(), t.getShort(), t.getShort());
        }
        nodes = shorts(lump(w, marker, "NODES"));
        ssectors = shorts(lump(w, marker, "SSECTORS"));
        segs = shorts(lump(w, marker, "SEGS"));
        return true;
    }

    /**
     * The sector under a point (16.16), through the BSP nodes: the subsector reached, its first
     * seg's line and side. Null when the map has no subsectors.
     */
    public sector_t PointInSector(int x, int y) {
        if (ssectors.length == 0) return null;
        int numnodes = nodes.length / 14;
        int child = numnodes == 0 ? 0x8000 : numnodes - 1;
        double px = x / 65536.0, py = y / 65536.0;
        while ((child & 0x8000) == 0) {
            int n = child * 14;
            double rx = px - nodes[n], ry = py - nodes[n + 1];
            // front (0) when the point lies right of the partition line
            int side = nodes[n + 2] * ry - nodes[n + 3] * rx < 0 ? 0 : 1;
            child = nodes[n + 12 + side] & 0xffff;
        }
        int seg = (ssectors[(child & 0x7fff) * 2 + 1] & 0xffff) * 6;
        line_t ln = lines[segs[seg + 3] & 0xffff];
        return segs[seg + 4] == 0 ? ln.frontsector : ln.backsector;
    }

    private static void grow(sector_t s, line_t ln) {
        s.bbox[0] = Math.max(s.bbox[0], ln.bbox[0]);
        s.bbox[1] = Math.min(s.bbox[1], ln.bbox[1]);
        s.bbox[2] = Math.min(s.bbox[2], ln.bbox[2]);
        s.bbox[3] = Math.max(s.bbox[3], ln.bbox[3]);
    }

    private static int sideNum(short s) {
        return s == -1 ? -1 : s & 0xffff;
    }

    /** The first lump of that name after the marker, before the next map's marker. */
    private static ByteBuffer lump(WadLoader w, int marker, String name) {
        // Unlike the engine, which reads each map lump at its fixed place after the marker, this
        // stub searches the next eleven lumps by name and gives an empty buffer when none matches.
        for (int i = marker + 1; i < w.NumLumps() && i <= marker + 11; i++) {
            if (w.GetLumpInfo(i).name.equals(name)) {
                return ByteBuffer.wrap(w.CacheLumpNumAsRawBytes(i, 0)).order(ByteOrder.LITTLE_ENDIAN);
            }
        }
        return ByteBuffer.allocate(0);
    }

    private static String name(ByteBuffer b) {
        byte[] raw = new byte[8];
        b.get(raw);
        int end = 0;
        while (end < 8 && raw[end] != 0) end++;
        return new String(raw, 0, end, StandardCharsets.US_ASCII).toUpperCase(java.util.Locale.ROOT);
    }

    private static short[] shorts(ByteBuffer b) {
        short[] out = new short[b.remaining() / 2];
        b.asShortBuffer().get(out);
        return out;
    }
}
