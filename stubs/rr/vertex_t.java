package rr;

/** Stand-in for the Doom engine's map vertex, in 16.16 fixed point. */
public final class vertex_t {

    public final int x, y;

    public vertex_t(int x, int y) {
        this.x = x;
        this.y = y;
    }
}
