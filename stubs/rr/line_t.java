package rr;

/** Stand-in for the Doom engine's linedef: vertexes in 16.16 fixed point and the sectors on each side. */
public final class line_t {

    public vertex_t v1, v2;
    public int v1x, v1y, v2x, v2y;
    public int dx, dy;
    public short flags, special, tag;
    /** Sidedef numbers, -1 for none. */
    public final int[] sidenum = {-1, -1};
    /** Top, bottom, left, right. */
    public final int[] bbox = new int[4];
    public int slopetype;
    public sector_t frontsector, backsector;
    public int frontsectorid = -1, backsectorid = -1;
}
