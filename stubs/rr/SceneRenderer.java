package rr;

/** Stand-in for the Doom engine's renderer: only the angle helper the mod's code calls. */
public final class SceneRenderer {

    /** The binary angle (a full turn is 2^32) from the first point towards the second. */
    public long PointToAngle2(int x1, int y1, int x2, int y2) {
        // Exact atan2 here; the engine uses a lookup table.
        double a = Math.atan2((double) y2 - y1, (double) x2 - x1);
        return (long) (a / (2 * Math.PI) * 4294967296.0) & 0xffffffffL;
    }
}
