package utils;

/**
 * Stand-in for the Doom engine's C-to-Java helper: the truth test the mod's code calls.
 */
public final class C2JUtils {

    private C2JUtils() {}

    /** C's truth test for a pointer: non-null. */
    public static boolean eval(Object o) {
        return o != null;
    }
}
