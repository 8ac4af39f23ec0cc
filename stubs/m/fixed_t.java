package m;

/**
 * Stand-in for the Doom engine's 16.16 fixed-point helper: the constants and the multiply the
 * mod's code calls.
 */
public final class fixed_t {

    public static final int FRACBITS = 16;
    public static final int FRACUNIT = 1 << FRACBITS;

    private fixed_t() {}

    public static int FixedMul(int a, int b) {
        return (int) (((long) a * b) >> FRACBITS);
    }
}
