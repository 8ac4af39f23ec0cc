package rr;

/**
 * Stand-in for the Doom engine's sector: heights in 16.16 fixed point, its index, its bounding
 * box and the sound origin at the box's centre.
 */
public final class sector_t {

    public int id;
    public int floorheight, ceilingheight;
    public short lightlevel, special, tag;
    /** Top, bottom, left, right of the lines around it, fixed point. */
    public final int[] bbox = {Integer.MIN_VALUE, Integer.MAX_VALUE, Integer.MAX_VALUE, Integer.MIN_VALUE};
    public int soundorgX, soundorgY;
}
