package com.obvero.lattedoom.play;

import com.obvero.lattedoom.render.DoomMap;

/**
 * Geometry for bodies standing on moving sector planes: whether a footprint
 * touches a changing sector, and where a body ends up between the current
 * floor and ceiling of the sectors its footprint straddles. Pure geometry
 * over DoomMap and DoomCollision.
 */
public final class DoomChangeSector {
    /**
     * Linedef flag bit for lines that block movement.
     */
    private static final int ML_BLOCKING = 1;

    /**
     * h is the clipped base height; crushed means the floorZ..ceilZ span is shorter than the body.
     */
    public record Result(double h, double floorZ, double ceilZ, boolean crushed) {}

    /**
     * True when an actor footprint is inside one of the given sectors or
     * straddles one of their lines.
     */
    public static boolean overlaps(DoomMap map, double x, double y, double radius,
                                   Iterable<Integer> sectors) {
        // The sector containing the centre; if it is in the set, the footprint overlaps without a
        // line test.
        int at = map.sectorAt(x, y);
        for (int s : sectors) {
            if (s == at) return true;
            for (DoomMap.Line l : map.linesOf(s)) {
                // Cheap bounding-box reject before the exact straddle test.
                if (Math.max(l.x1(), l.x2()) < x - radius
                        || Math.min(l.x1(), l.x2()) > x + radius
                        || Math.max(l.y1(), l.y2()) < y - radius
                        || Math.min(l.y1(), l.y2()) > y + radius) {
                    continue;
                }
                if (DoomCollision.boxStraddlesLine(x, y, radius, l)) return true;
            }
        }
        return false;
    }

    /**
     * Clips a body of the given height to the highest floor and lowest
     * ceiling among its sector and every non-blocking two-sided line its
     * footprint straddles. A grounded body is pinned to the floor; an
     * airborne one is only kept inside the span. Crushed when the span is
     * shorter than the body.
     */
    public static Result clip(DoomMap map, double x, double y, double h,
                              boolean wasGrounded, double height) {
        int sec = map.sectorAt(x, y);
        // Outside every sector there is no clipping: the span is exactly the body's height at h.
        if (sec < 0) return new Result(h, h, h + height, false);
        double floorZ = map.floorNow(sec);
        double ceilZ = map.ceilNow(sec);
        // The clip footprint is fixed at radius 16, whatever the body's width.
        final double radius = 16.0;
        for (DoomMap.Line l : map.lines) {
            if (Math.max(l.x1(), l.x2()) < x - radius
                    || Math.min(l.x1(), l.x2()) > x + radius
                    || Math.max(l.y1(), l.y2()) < y - radius
                    || Math.min(l.y1(), l.y2()) > y + radius) {
                continue;
            }
            // One-sided lines are skipped because they have no second plane to combine.
            if (!DoomCollision.boxStraddlesLine(x, y, radius, l) || l.frontSector() < 0 || l.backSector() < 0) {
                continue;
            }
            if ((l.flags() & ML_BLOCKING) != 0) continue;
            // Blocking lines are skipped, so only passable neighbours raise the floor or lower the
            // ceiling.
            floorZ = Math.max(floorZ, Math.max(map.floorNow(l.frontSector()), map.floorNow(l.backSector())));
            ceilZ = Math.min(ceilZ, Math.min(map.ceilNow(l.frontSector()), map.ceilNow(l.backSector())));
        }
        double nh = h;
        if (wasGrounded) {
            nh = floorZ;                       // ride the plane
        } else {
            if (nh < floorZ) nh = floorZ;      // land on it mid-fall
            // A fall can still end with the body below the floor when the span is too short;
            // crushed reports this.
            if (nh + height > ceilZ) nh = ceilZ - height; // keep the top under the ceiling
        }
        // Worked example: with floor 0, ceiling 40 and height 56, the body is crushed even when
        // grounded at 0.
        boolean crushed = ceilZ - floorZ < height;
        return new Result(nh, floorZ, ceilZ, crushed);
    }

    private DoomChangeSector() {
    }
}
