package doom;

/** Stand-in for the Doom engine's map thing: one THINGS entry, in map units. */
public final class mapthing_t {

    public final int x, y, angle, type, options;

    public mapthing_t(int x, int y, int angle, int type, int options) {
        this.x = x;
        this.y = y;
        this.angle = angle;
        this.type = type;
        this.options = options;
    }
}
