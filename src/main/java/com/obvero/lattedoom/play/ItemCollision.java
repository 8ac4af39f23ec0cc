package com.obvero.lattedoom.play;

import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.LatteWorld;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Keeps thrown items inside a Doom map: each move is swept from the item's
 * current point, so it stops short of the first solid line instead of
 * crossing it, and slides along that line afterwards.
 */
public final class ItemCollision {

    /** Linedef flag bit for lines that block movement. */
    private static final int ML_BLOCKING = 1;
    /** Doom units to a block. */
    private static final double UNITS = 28.0;
    /** How far short of a line a stopped item rests, at most. */
    private static final double MARGIN = 0.25;

    /**
     * Moves an item from (x0, y0) toward (x1, y1) with velocity (vx, vy). Returns
     * {x, y, vx, vy, changed}: the end point, and when the move met a solid line (changed 1) the
     * point just short of it with the velocity's part into the line removed; that velocity is
     * zeroed when its next step from there would meet a solid line too.
     */
    public static double[] resolveMove(DoomMap map, double x0, double y0, double x1, double y1,
                                       double vx, double vy) {
        // With no solid line in the way the move stands and changed is 0.
        DoomMap.Line hit = firstHit(map, x0, y0, x1, y1);
        if (hit == null) return new double[] {x1, y1, vx, vy, 0};
        double lx = hit.x2() - hit.x1();
        double ly = hit.y2() - hit.y1();
        double len = Math.hypot(lx, ly);
        // Signed distances of the start and end from the line's infinite extension, in map units.
        // firstHit ensures d0 is nonzero and d1 is zero or of the other sign.
        double d0 = ((x0 - hit.x1()) * ly - (y0 - hit.y1()) * lx) / len;
        double d1 = ((x1 - hit.x1()) * ly - (y1 - hit.y1()) * lx) / len;
        // Back along the path until the item is MARGIN (or half its start distance) off the line.
        double rest = Math.min(MARGIN, Math.abs(d0) / 2);
        // Fraction of the path travelled. With d0 2 and d1 -2, rest is 0.25 and s = 1.75 / 4 =
        // 0.4375. |d0 - d1| is at least |d0|, so s stays below 1.
        double s = (Math.abs(d0) - rest) / Math.abs(d0 - d1);
        double x = x0 + (x1 - x0) * s;
        double y = y0 + (y1 - y0) * s;
        // Projects the velocity onto the line. For a line along x (lx 10, ly 0), velocity (3, 4)
        // gives along 0.3 and keeps (3, 0).
        double along = (vx * lx + vy * ly) / (len * len);
        double nvx = lx * along;
        double nvy = ly * along;
        // Checked one step ahead, so that at a corner the slide does not carry the item into the
        // second wall.
        if (firstHit(map, x, y, x + nvx, y + nvy) != null) {
            nvx = 0;
            nvy = 0;
        }
        return new double[] {x, y, nvx, nvy, 1};
    }

    /**
     * The client's pass over an item in the level it shows: the move the item is about to make
     * is swept from where it stands, and a blocked item is put short of the wall with its
     * velocity along it.
     */
    public static void tick(ItemEntity item) {
        DoomMap map = LatteWorld.shown();
        // Runs only when a level is shown and the item is inside its envelope; otherwise the
        // item's own move stands.
        if (map == null || !LatteWorld.insideLevelEnvelope(item.getX(), item.getY(), item.getZ())) return;
        Vec3 v = item.getDeltaMovement();
        // Blocks to Doom units: Doom x is x * 28 and Doom y is -z * 28. Height is not converted.
        double x = item.getX() * UNITS;
        double y = -item.getZ() * UNITS;
        double vx = v.x * UNITS;
        double vy = -v.z * UNITS;
        double[] r = resolveMove(map, x, y, x + vx, y + vy, vx, vy);
        // An unblocked item is left to its own movement.
        if (r[4] == 0) return;
        // Height and vertical velocity are kept; only the horizontal part changes.
        item.setPos(r[0] / UNITS, item.getY(), -r[1] / UNITS);
        item.setDeltaMovement(new Vec3(r[2] / UNITS, v.y, -r[3] / UNITS));
    }

    /**
     * The solid line (one-sided or blocking) the segment meets first, or null. Unlike a
     * crossing, reaching a line counts, so an item never comes to rest on one.
     */
    private static DoomMap.Line firstHit(DoomMap map, double x0, double y0, double x1, double y1) {
        double minX = Math.min(x0, x1), maxX = Math.max(x0, x1);
        double minY = Math.min(y0, y1), maxY = Math.max(y0, y1);
        DoomMap.Line first = null;
        double best = Double.MAX_VALUE;
        for (DoomMap.Line l : map.lines) {
            if (l.backSector() >= 0 && (l.flags() & ML_BLOCKING) == 0) continue;
            if (Math.max(l.x1(), l.x2()) < minX || Math.min(l.x1(), l.x2()) > maxX
                    || Math.max(l.y1(), l.y2()) < minY || Math.min(l.y1(), l.y2()) > maxY) continue;
            double lx = l.x2() - l.x1(), ly = l.y2() - l.y1();
            double d0 = (x0 - l.x1()) * ly - (y0 - l.y1()) * lx;
            double d1 = (x1 - l.x1()) * ly - (y1 - l.y1()) * lx;
            // A start on the line's extension is skipped, while an end exactly on it counts as a
            // hit.
            if (d0 == 0 || (d0 > 0 ? d1 > 0 : d1 < 0)) continue;
            double sx = x1 - x0, sy = y1 - y0;
            double e0 = (l.x1() - x0) * sy - (l.y1() - y0) * sx;
            double e1 = (l.x2() - x0) * sy - (l.y2() - y0) * sx;
            // The line's endpoints must lie on both sides of the path, or on it.
            if (e0 * e1 > 0) continue;
            // Fraction of the path at which it meets the line; the smallest fraction wins.
            double t = d0 / (d0 - d1);
            if (t < best) {
                best = t;
                first = l;
            }
        }
        return first;
    }

    private ItemCollision() {
    }
}
