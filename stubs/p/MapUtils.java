package p;

/** Stand-in for the Doom engine's map helpers: the distance the mod's code calls. */
public final class MapUtils {

    private MapUtils() {}

    /** The distance between two points given as deltas, in the deltas' units. */
    public static int AproxDistance(int dx, int dy) {
        // Exact here; the engine approximates the distance.
        return (int) Math.hypot(dx, dy);
    }
}
