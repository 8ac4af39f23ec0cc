package com.obvero.lattedoom.play;

import com.obvero.lattedoom.render.DoomMap;

/**
 * Player movement against a Doom map: a box 16 units each way and 56 tall, walked
 * in short samples so it never skips a line, stepping up at most 24 units a
 * sample and sliding along whichever axis stays free.
 */
public final class DoomCollision {

    /** Linedef flag bit for lines that block movement. */
    private static final int ML_BLOCKING = 1;
    /**
     * Half the box's side: each corner lies 16 units from the centre on both axes.
     */
    private static final double RADIUS = 16.0;
    private static final double HEIGHT = 56.0;
    /**
     * A floor up to this far above the base can be stepped onto; a higher one stops the sample.
     */
    private static final double STEP = 24.0;
    /** Longest sample, half the radius, so a line is always met by the box before it is passed. */
    private static final double SAMPLE = 8.0;

    /**
     * Where the move ended: h is the base height, floorZ the highest floor under the box,
     * maxStepRise the largest rise of any one sample, blockedX/blockedY the axes a wall stopped.
     */
    public record Result(double x, double y, double h, boolean onGround, double floorZ,
                         double maxStepRise, boolean blockedX, boolean blockedY) {}

    /**
     * Moves a body whose base is at h by (mx, my) horizontally, then by mz vertically. Each
     * sample steps up onto a floor at most a step above, and a body on the ground follows a
     * floor at most a step below; otherwise the height changes only by mz, landing on the floor
     * when it reaches it. A floor more than a step above the base is left alone.
     */
    public static Result move(DoomMap map, double x, double y, double h, double mx, double my, double mz) {
        // Samples of at most 8 units. A move of (20, 0) takes ceil(2.5) = 3 samples of about 6.67.
        // A purely vertical move takes none and skips the loop.
        int samples = (int) Math.ceil(Math.hypot(mx, my) / SAMPLE);
        double sx = samples == 0 ? 0 : mx / samples;
        double sy = samples == 0 ? 0 : my / samples;
        double[] at = span(map, x, y);
        // The body counts as on the ground only when its base sits exactly on the floor. Outside
        // the map it never does.
        boolean grounded = at != null && h == at[0];
        double rise = 0;
        boolean blockedX = false;
        boolean blockedY = false;
        for (int i = 0; i < samples; i++) {
            // The whole diagonal sample is tried first; each fallback below tries one axis alone.
            double[] next = fit(map, x + sx, y + sy, h);
            if (next != null) {
                x += sx;
                y += sy;
            } else if (sx != 0 && (next = fit(map, x + sx, y, h)) != null) {
                // Slide along x.
                x += sx;
                // Only x moved, so a nonzero y part counts as blocked.
                blockedY |= sy != 0;
            } else {
                blockedX |= sx != 0;
                // When neither axis fits, the remaining samples are dropped and the body stays
                // where the last sample left it.
                if (sy == 0 || (next = fit(map, x, y + sy, h)) == null) {
                    blockedY |= sy != 0;
                    break;
                }
                y += sy;
            }
            at = next;
            // fit already limits this rise to STEP, so a step up needs no further check.
            if (at[0] > h) {
                rise = Math.max(rise, at[0] - h);
                h = at[0];
            } else if (grounded && h - at[0] <= STEP) {
                h = at[0];
            }
            grounded = h == at[0];
        }
        double nh = h + mz;
        // at is null only when the start is outside the map or over a solid line and no sample
        // moved. There is then no floor to land on.
        if (at == null) return new Result(x, y, nh, false, nh, rise, blockedX, blockedY);
        double floorZ = at[0];
        // Rising into the ceiling stops with the top at it but never lowers the base. For example,
        // h 0, mz 10 and ceiling 60 give max(0, 60 - 56) = 4.
        if (mz > 0 && nh + HEIGHT > at[1]) nh = Math.max(h, at[1] - HEIGHT);
        // A base more than a step below a floor it was already under stays there.
        if (nh < floorZ && (h >= floorZ || floorZ - nh <= STEP)) {
            // Landing from above, or a floor within a step above the base.
            if (h < floorZ) rise = Math.max(rise, floorZ - nh);
            nh = floorZ;
        }
        return new Result(x, y, nh, nh == floorZ, floorZ, rise, blockedX, blockedY);
    }

    /**
     * The {floor, ceiling} the box at (x, y) would stand in with its base at h, or null when it
     * does not fit: outside the map, over a one-sided or blocking line, under a ceiling too low,
     * or before a floor more than a step up.
     */
    private static double[] fit(DoomMap map, double x, double y, double h) {
        double[] s = span(map, x, y);
        // Rejects a gap shorter than the body, a ceiling below the top of the box at this base,
        // and a floor more than a step up.
        if (s == null || s[1] - s[0] < HEIGHT || s[1] - h < HEIGHT || s[0] - h > STEP) return null;
        return s;
    }

    /**
     * The highest floor and lowest ceiling under the box at (x, y): its own sector's and those
     * of every two-sided line it straddles; null outside the map or over a solid line.
     */
    private static double[] span(DoomMap map, double x, double y) {
        int sec = map.sectorAt(x, y);
        if (sec < 0) return null;
        double floor = map.floorNow(sec);
        double ceil = map.ceilNow(sec);
        for (DoomMap.Line l : map.lines) {
            // A line the box only touches along an edge or at a corner does not count.
            if (!boxStraddlesLine(x, y, RADIUS, l)) continue;
            // One solid line anywhere under the box makes the whole spot unusable.
            if (l.frontSector() < 0 || l.backSector() < 0 || (l.flags() & ML_BLOCKING) != 0) return null;
            // Both sides of a straddled line count, so the box rests on the higher floor and stays
            // under the lower ceiling.
            floor = Math.max(floor, Math.max(map.floorNow(l.frontSector()), map.floorNow(l.backSector())));
            ceil = Math.min(ceil, Math.min(map.ceilNow(l.frontSector()), map.ceilNow(l.backSector())));
        }
        return new double[] {floor, ceil};
    }

    /**
     * True when the square of half-side radius around (x, y) overlaps the line's bounding box
     * and has corners strictly on both sides of it.
     */
    public static boolean boxStraddlesLine(double x, double y, double radius, DoomMap.Line line) {
        // Bounding-box reject; with <=, a line that only touches the square's edge lies outside.
        if (Math.max(line.x1(), line.x2()) <= x - radius || Math.min(line.x1(), line.x2()) >= x + radius
                || Math.max(line.y1(), line.y2()) <= y - radius || Math.min(line.y1(), line.y2()) >= y + radius) {
            return false;
        }
        double dx = line.x2() - line.x1();
        double dy = line.y2() - line.y1();
        boolean front = false;
        boolean back = false;
        for (int c = 0; c < 4; c++) {
            double cx = x + ((c & 1) == 0 ? -radius : radius);
            double cy = y + ((c & 2) == 0 ? -radius : radius);
            // The sign of this cross product gives the corner's side. A corner exactly on the line
            // gives 0 and counts for neither side.
            double side = (cx - line.x1()) * dy - (cy - line.y1()) * dx;
            front |= side > 0;
            back |= side < 0;
        }
        return front && back;
    }

    private DoomCollision() {
    }
}
