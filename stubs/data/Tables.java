package data;

/**
 * Stand-in for the Doom engine's trigonometry tables, computed here from their definitions:
 * binary angles (a full turn is 2^32), fine angles (8192 to a turn), 16.16 results.
 */
public final class Tables {

    public static final int FINEANGLES = 8192;
    public static final int ANGLETOFINESHIFT = 19;

    /** Tangent over the half turn from -90 to +90 degrees, sampled at fine-angle centres. */
    public static final int[] finetangent = new int[FINEANGLES / 2];
    /** atan(i / 2048) as a binary angle, for slopes 0..1. */
    public static final int[] tantoangle = new int[2049];

    static {
        for (int i = 0; i < finetangent.length; i++) {
            double a = (i - FINEANGLES / 4 + 0.5) * 2 * Math.PI / FINEANGLES;
            finetangent[i] = (int) Math.max(Integer.MIN_VALUE, Math.min(Integer.MAX_VALUE, Math.tan(a) * 65536));
        }
        for (int i = 0; i < tantoangle.length; i++) {
            tantoangle[i] = (int) (Math.atan(i / 2048.0) / (2 * Math.PI) * 4294967296.0);
        }
    }

    private Tables() {}

    /**
     * This samples at fine-angle starts, so finesine(0) is 0 here but 25 in Doom's centred table.
     */
    public static int finesine(long angle) {
        return (int) (Math.sin(fine(angle) * 2 * Math.PI / FINEANGLES) * 65536);
    }

    public static int finecosine(long angle) {
        return (int) (Math.cos(fine(angle) * 2 * Math.PI / FINEANGLES) * 65536);
    }

    private static long fine(long angle) {
        return (angle & 0xffffffffL) >>> ANGLETOFINESHIFT;
    }
}
