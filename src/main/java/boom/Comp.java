package boom;

import java.util.Arrays;

/**
 * Boom/MBF engine compatibility switches, mirrored from PrBoom's {@code comp[]}.
 *
 * <p>Gameplay reads a latched {@link #LIVE} copy. {@link #request(boolean[])} and
 * {@link #requestLevel(int)} only stage a new set, which becomes live at the
 * next {@link #latch()}. {@link #restoreVanilla()} goes back to the all-vanilla
 * set and latches it at once.
 *
 * <p>Default is vanilla (all true).
 */
public final class Comp {

    private Comp() {}

    // ---- All 28 switches ---------------------------------------------------
    public static final int comp_telefrag = 0;
    public static final int comp_dropoff = 1;
    public static final int comp_vile = 2;
    public static final int comp_pain = 3;
    public static final int comp_skull = 4;
    public static final int comp_blazing = 5;
    public static final int comp_doorlight = 6;
    public static final int comp_model = 7;
    public static final int comp_god = 8;
    public static final int comp_falloff = 9;
    public static final int comp_floors = 10;
    public static final int comp_skymap = 11;
    public static final int comp_pursuit = 12;
    public static final int comp_doorstuck = 13;
    public static final int comp_staylift = 14;
    public static final int comp_zombie = 15;
    public static final int comp_stairs = 16;
    public static final int comp_infcheat = 17;
    public static final int comp_zerotags = 18;
    public static final int comp_moveblock = 19;
    public static final int comp_respawn = 20;
    public static final int comp_sound = 21;
    public static final int comp_666 = 22;
    public static final int comp_soul = 23;
    public static final int comp_maskedanim = 24;
    public static final int comp_ouchface = 25;
    public static final int comp_maxhealth = 26;
    public static final int comp_translucency = 27;
    public static final int COMP_TOTAL = 28;

    // ---- Live & staged buffers (default vanilla = all true) ---------------
    private static final boolean[] LIVE = newVanillaSet();          // gameplay-visible (latched)
    private static volatile boolean[] want = newVanillaSet();       // staged, not yet live
    /** While set, {@link #comp(int)} reports vanilla for every switch. */
    private static volatile boolean demoPlayback;
    /** Compatibility level the port runs at (2 = vanilla, 8/9 = Boom, 11 = MBF). */
    private static volatile int level = 2;

    /**
     * Each call returns a fresh array, so staged sets never share storage with LIVE.
     */
    public static boolean[] newVanillaSet() {
        boolean[] a = new boolean[COMP_TOTAL];
        Arrays.fill(a, true);
        return a;
    }

    /**
     * Live compatibility value. TRUE = emulate vanilla. Out-of-range ids and
     * any read during demo playback always report vanilla.
     */
    public static boolean comp(int id) {
        // Demo playback wins over every staged or latched value, so a demo always replays with
        // vanilla rules.
        if (demoPlayback) {
            return true;
        }
        // Any id outside 0..27 falls through as vanilla before LIVE is indexed, so a bad id can
        // never throw.
        return id < 0 || id >= COMP_TOTAL || LIVE[id];
    }

    /** True if every listed switch still runs vanilla behavior. */
    public static boolean allVanilla(int... ids) {
        for (int id : ids) {
            if (!comp(id)) {
                return false;
            }
        }
        return true;
    }

    /** Per-switch defaults for MBF-class levels, as {@code {id, defaultOn}}. */
    private static final int[][] MBF_CLASS_DEFAULTS = {
        {comp_pain, 0}, {comp_skull, 0}, {comp_vile, 0},
        {comp_stairs, 0}, {comp_dropoff, 0}, {comp_staylift, 0},
        {comp_model, 0}, {comp_zombie, 1}, {comp_pursuit, 1},
    };
    /** Switches this port implements; MBF-class levels apply their class defaults to exactly these. */
    public static final int[] IMPLEMENTED = {comp_zombie, comp_pain, comp_skull, comp_vile,
            comp_stairs, comp_dropoff, comp_staylift, comp_model};

    /** Last implemented switch found without an MBF-class default, or -1. */
    public static int undecidedOption() {
        return undecided;
    }

    private static volatile int undecided = -1;

    /**
     * Stage a resolved {@code comp[]}; not live until {@link #latch()}.
     * A {@code null} input stages vanilla; missing entries stay vanilla and
     * entries past {@link #COMP_TOTAL} are ignored.
     */
    public static void request(boolean[] resolved) {
        boolean[] w = newVanillaSet();
        if (resolved != null) {
            // A short array leaves the tail vanilla; e.g. length 5 copies ids 0..4 and keeps 5..27
            // true.
            System.arraycopy(resolved, 0, w, 0, Math.min(resolved.length, COMP_TOTAL));
        }
        // One reference write: a reader of want sees the old set or the whole new one, never a
        // half-filled array.
        want = w;
    }

    /**
     * Set the port's compatibility level and stage the matching switches:
     * vanilla for levels below 11, otherwise the vanilla base plus the
     * MBF-class defaults for every {@link #IMPLEMENTED} switch.
     */
    public static void requestLevel(int compatibilityLevel) {
        // The level changes at once, while the switches wait for latch(); mbfClass() and
        // mbfStairQuirk() can see it first.
        level = compatibilityLevel;
        boolean[] w = newVanillaSet();
        // Levels 8 and 9 still stage an all-vanilla set; only the level value itself differs.
        if (compatibilityLevel >= 11) {
            for (int id : IMPLEMENTED) {
                // Switches outside IMPLEMENTED keep vanilla even at MBF levels; here comp_zombie
                // gets true and comp_pain false.
                w[id] = mbfClassDefault(id);
            }
        }
        want = w;
    }

    /**
     * Linear scan of a nine-row table; the first matching row decides.
     */
    private static boolean mbfClassDefault(int compId) {
        for (int[] d : MBF_CLASS_DEFAULTS) {
            if (d[0] == compId) {
                return d[1] != 0;
            }
        }
        // Only the last such id is kept; the field is never reset, so a later level below 11
        // leaves it set.
        undecided = compId; // no class default: remember it and stay vanilla
        return true;
    }

    public static int level() {
        return level;
    }

    public static void latch() {
        // LIVE is filled in place rather than swapped, so gameplay keeps one array and only sees
        // new values here.
        System.arraycopy(want, 0, LIVE, 0, COMP_TOTAL);
    }

    /** Bracket a demo replay: while set, every {@link #comp} read is true. */
    public static void setDemoPlayback(boolean on) {
        demoPlayback = on;
    }

    /** True while an MBF-class level (11 or higher) is in effect outside demo playback. */
    public static boolean mbfClass() {
        // Demo playback forces false here too, matching comp() returning vanilla.
        return !demoPlayback && level >= 11;
    }

    /** True only at compatibility level 11. */
    public static boolean mbfStairQuirk() {
        return level == 11;
    }

    /** Back to the all-vanilla set at level 2, latched immediately. */
    public static void restoreVanilla() {
        want = newVanillaSet();
        level = 2;
        demoPlayback = false;
        // Latching here makes the vanilla set live now, with no wait for the next latch.
        latch();
    }

    /** Snapshot of the live values. */
    public static boolean[] snapshot() {
        // A copy, so a caller cannot change the live values through it.
        return LIVE.clone();
    }
}
