package com.obvero.lattedoom.arena;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A small hand-built test map: one square room split at x = 0 into two
 * sectors by a two-sided line, the east sector's floor at EAST_FLOOR. A player
 * start sits in the west and an imp near the dividing line. With the lift
 * option, the west sector's south wall carries the lift special and both
 * sectors take its tag.
 */
public final class LedgeWad {

    private static final int R = 512;
    public static final int EAST_FLOOR = -64;
    public static final int MONSTER_X = -96;
    public static final int MONSTER_Y = 0;
    private static final int LIFT_SPECIAL = 62;
    private static final int LIFT_TAG = 1;

    public static byte[] build(boolean declareMbf) {
        return build(declareMbf, false);
    }

    public static byte[] build(boolean declareMbf, boolean lift) {
        return build(declareMbf, lift, "MAP01");
    }

    /**
     * Builds a complete PWAD for one map. Lump bytes come from writeShort, so each field keeps
     * only its low 16 bits, little-endian.
     */
    public static byte[] build(boolean declareMbf, boolean lift, String mapName) {
        List<Lump> lumps = new ArrayList<>();

        ByteArrayOutputStream things = new ByteArrayOutputStream();
        // Each thing takes five shorts (10 bytes): x, y, angle, type, options.
        writeThing(things, -384, 0, 0, 1, 7);            // player, west floor, face east
        writeThing(things, MONSTER_X, MONSTER_Y, 0, 3001, 7);   // imp, face east

        ByteArrayOutputStream verts = new ByteArrayOutputStream();
        writeVertex(verts, -512, -512);   // 0
        writeVertex(verts, -512,  512);   // 1
        writeVertex(verts, 0,     512);   // 2  north end of the dividing line
        writeVertex(verts, 0,    -512);   // 3  south end of the dividing line
        writeVertex(verts, 512,  -512);   // 4
        writeVertex(verts, 512,   512);   // 5

        ByteArrayOutputStream sides = new ByteArrayOutputStream();
        // These write sidedefs 0 to 3. Linedefs 0, 1 and 3 reference sidedefs 0, 1 and 2.
        for (int i = 0; i < 4; i++) writeSide(sides, "STARTAN3", 0); // west sector walls
        // Sidedefs 4 and 5 belong to the two-sided dividing line. The middle texture "-" leaves
        // the opening passable and visible.
        writeSide(sides, "-", 0);         // dividing line, front side
        writeSide(sides, "-", 1);         // dividing line, back side
        for (int i = 0; i < 3; i++) writeSide(sides, "STARTAN3", 1); // east sector walls

        ByteArrayOutputStream lines = new ByteArrayOutputStream();
        // The arguments are v1, v2, flags, special, right sidedef and left sidedef. 0xFFFF in the
        // left slot marks a line with one side only.
        writeLine(lines, 0, 1, 1, 0, 0, 0xFFFF);
        writeLine(lines, 1, 2, 1, 0, 1, 0xFFFF);
        // The line runs north to south from vertex 2 to vertex 3. Its right side (sidedef 4)
        // therefore faces west and its left side (sidedef 5) faces east.
        writeLine(lines, 2, 3, 4, 0, 4, 5);      // the dividing line, two-sided
        // west sector's south wall, carrying the lift special when requested
        writeLine(lines, 3, 0, 1, lift ? LIFT_SPECIAL : 0, 2, 0xFFFF);
        writeLine(lines, 3, 4, 1, 0, 6, 0xFFFF);
        writeLine(lines, 4, 5, 1, 0, 7, 0xFFFF);
        writeLine(lines, 5, 2, 1, 0, 8, 0xFFFF);

        // segs: the west sector's four first, then the east sector's four
        ByteArrayOutputStream segs = new ByteArrayOutputStream();
        // The line argument is the seg's linedef index, counting the writeLine calls in order. The
        // side argument is 1 only where the seg runs against its linedef's direction.
        writeSeg(segs, 0, 1, 0, 0, 0);   // west wall (line 0)
        writeSeg(segs, 1, 2, 1, 0, 0);   // north wall (line 1)
        writeSeg(segs, 2, 3, 2, 0, 0);   // dividing line, front (line 2)
        writeSeg(segs, 3, 0, 3, 0, 0);   // south wall (line 3)
        writeSeg(segs, 3, 2, 2, 1, 0);   // dividing line, back (line 2 flipped)
        writeSeg(segs, 3, 4, 4, 0, 0);   // south wall (line 4)
        writeSeg(segs, 4, 5, 5, 0, 0);   // east wall (line 5)
        writeSeg(segs, 5, 2, 6, 0, 0);   // north wall (line 6)

        ByteArrayOutputStream ss = new ByteArrayOutputStream();
        // Subsector 0 uses segs 0 to 3, which are all west-sector walls. Subsector 1 uses segs 4
        // to 7. Reordering the segs above would break these ranges.
        writeShort(ss, 4); writeShort(ss, 0);   // count, first seg
        writeShort(ss, 4); writeShort(ss, 4);

        // one node splitting the two sectors at x = 0
        ByteArrayOutputStream nodes = new ByteArrayOutputStream();
        // The partition starts at (0, 512) and runs by (0, -1024) down to (0, -512). It follows
        // the dividing line in the same direction as linedef 2, so x < 0 falls on its right.
        writeShort(nodes, 0); writeShort(nodes, R);          // partition x,y
        writeShort(nodes, 0); writeShort(nodes, -2 * R);     // partition dx,dy
        // Bounding boxes are written top, bottom, left, right.
        writeBBox(nodes, R, -R, -R, 0);          // right child bbox (west)
        writeBBox(nodes, R, -R, 0, R);           // left child bbox (east)
        // The 0x8000 bit marks a child as a subsector rather than a node. The low bits give the
        // subsector index.
        writeShort(nodes, 0x8000);               // right child: ssector 0
        writeShort(nodes, 0x8001);               // left child: ssector 1

        ByteArrayOutputStream sectors = new ByteArrayOutputStream();
        writeSector(sectors, 0, 256, lift ? LIFT_TAG : 0);  // west sector
        // Both sectors take the same tag as the lift line, which writeLine writes only for
        // LIFT_SPECIAL. Without lift, every tag is 0.
        writeSector(sectors, EAST_FLOOR, 256, lift ? LIFT_TAG : 0); // east sector, lower floor

        // The reject table needs 2 × 2 = 4 bits, rounded up to one byte. A zero bit leaves each
        // pair free to see each other.
        byte[] reject = new byte[1]; // 2 sectors, 4 bits: one byte

        // The lumps follow the usual map order directly after the map-name marker.
        lumps.add(new Lump("THINGS", things.toByteArray()));
        lumps.add(new Lump("LINEDEFS", lines.toByteArray()));
        lumps.add(new Lump("SIDEDEFS", sides.toByteArray()));
        lumps.add(new Lump("VERTEXES", verts.toByteArray()));
        lumps.add(new Lump("SEGS", segs.toByteArray()));
        lumps.add(new Lump("SSECTORS", ss.toByteArray()));
        lumps.add(new Lump("NODES", nodes.toByteArray()));
        lumps.add(new Lump("SECTORS", sectors.toByteArray()));
        lumps.add(new Lump("REJECT", reject));
        lumps.add(new Lump("BLOCKMAP", new byte[0])); // left empty

        return assemble(lumps, declareMbf, mapName);
    }

    /**
     * One directory entry per lump: a name of up to eight bytes and its data.
     */
    private record Lump(String name, byte[] data) {}

    private static byte[] assemble(List<Lump> lumps, boolean declareMbf, String mapName) {
        List<Lump> all = new ArrayList<>();
        // The zero-length lump named after the map marks where this map's lumps begin.
        all.add(new Lump(mapName, new byte[0]));
        all.addAll(lumps);
        // optionally declare the mbf compatibility level
        if (declareMbf) {
            all.add(new Lump("COMPLVL", "mbf".getBytes(StandardCharsets.ISO_8859_1)));
        }
        // The header takes 12 bytes: the "PWAD" magic, the lump count and the directory offset.
        // The directory follows all lump data at offset `size`, with 16 bytes per entry.
        int size = 12;
        for (Lump l : all) size += l.data().length;
        // With 11 lumps and no COMPLVL, the buffer is 12 + data + 176 bytes.
        ByteBuffer b = ByteBuffer.allocate(size + all.size() * 16).order(ByteOrder.LITTLE_ENDIAN);
        b.put("PWAD".getBytes(StandardCharsets.ISO_8859_1));
        b.putInt(all.size());
        b.putInt(size);
        int[] offsets = new int[all.size()];
        int at = 12;
        for (int i = 0; i < all.size(); i++) {
            offsets[i] = at;
            b.put(all.get(i).data());
            at += all.get(i).data().length;
        }
        for (int i = 0; i < all.size(); i++) {
            b.putInt(offsets[i]);
            b.putInt(all.get(i).data().length);
            byte[] nm = new byte[8];
            byte[] src = all.get(i).name().getBytes(StandardCharsets.ISO_8859_1);
            // Names longer than eight bytes are cut. Shorter ones stay zero-padded.
            System.arraycopy(src, 0, nm, 0, Math.min(8, src.length));
            b.put(nm);
        }
        return b.array();
    }

    private static void writeShort(ByteArrayOutputStream o, int v) {
        o.write(v & 0xFF);
        // Negative values are written in two's complement. For example, -64 becomes bytes 0xC0
        // 0xFF.
        o.write((v >> 8) & 0xFF);
    }

    private static void writeBBox(ByteArrayOutputStream o, int top, int bottom, int left, int right) {
        writeShort(o, top);
        writeShort(o, bottom);
        writeShort(o, left);
        writeShort(o, right);
    }

    private static void writeVertex(ByteArrayOutputStream o, int x, int y) {
        writeShort(o, x);
        writeShort(o, y);
    }

    private static void writeThing(ByteArrayOutputStream o, int x, int y, int angle, int type, int options) {
        writeShort(o, x);
        writeShort(o, y);
        writeShort(o, angle);
        writeShort(o, type);
        writeShort(o, options);
    }

    private static void writeLine(ByteArrayOutputStream o, int v1, int v2, int flags, int special, int rightSide, int leftSide) {
        writeShort(o, v1);
        writeShort(o, v2);
        writeShort(o, flags);
        writeShort(o, special);
        // The line tag is derived from the special, so only the lift line carries LIFT_TAG.
        writeShort(o, special == LIFT_SPECIAL ? LIFT_TAG : 0);
        writeShort(o, rightSide);
        writeShort(o, leftSide);
    }

    private static void writeSeg(ByteArrayOutputStream o, int v1, int v2, int line, int side, int offset) {
        writeShort(o, v1);
        writeShort(o, v2);
        writeShort(o, 0);          // angle, left zero
        writeShort(o, line);
        writeShort(o, side);
        writeShort(o, offset);
    }

    private static void writeSide(ByteArrayOutputStream o, String middle, int sector) {
        writeShort(o, 0);            // x offset
        writeShort(o, 0);            // y offset
        writeName(o, "-");
        writeName(o, "-");
        writeName(o, middle);
        writeShort(o, sector);
    }

    private static void writeSector(ByteArrayOutputStream o, int floor, int ceil, int tag) {
        writeShort(o, floor);
        writeShort(o, ceil);
        writeName(o, "FLOOR0_1");
        writeName(o, "CEIL3_5");
        writeShort(o, 200);          // light level
        writeShort(o, 0);            // special: none
        writeShort(o, tag);
    }

    /**
     * Writes a fixed eight-byte field: the name is truncated past eight bytes and zero-padded
     * below.
     */
    private static void writeName(ByteArrayOutputStream o, String s) {
        byte[] nm = new byte[8];
        byte[] src = s.getBytes(StandardCharsets.ISO_8859_1);
        System.arraycopy(src, 0, nm, 0, Math.min(8, src.length));
        try { o.write(nm); } catch (IOException e) { throw new IllegalStateException(e); }
    }

    private LedgeWad() {}
}
