package p.Actions;

import p.mobj_t;

import rr.line_t;
import rr.sector_t;

/**
 * Stand-in for the Doom engine's walk-over line events and movement checks: the heights under a
 * thing are answered from the map. The stand-in has no line specials and no movement rules.
 */
public interface ActionsMoveEvents extends ActionTrait {

    /** What the last position check found under a thing's box, and whether its last move fell off a ledge. */
    final class Movement {
        public int tmfloorz, tmceilingz, tmdropoffz;
        public boolean felldown;
    }

    ContextKey<Movement> KEY_MOVEMENT = new ContextKey<>(Movement::new);

    default void CrossSpecialLine(line_t line, int side, mobj_t thing) {
    }

    /** True when the path (16.16) crosses a line of the level: its ends lie on opposite sides. */
    default boolean PathCrossesLine(int x1, int y1, int x2, int y2) {
        for (line_t ln : levelLoader().lines) {
            if (side(ln.v1x, ln.v1y, ln.dx, ln.dy, x1, y1) * side(ln.v1x, ln.v1y, ln.dx, ln.dy, x2, y2) < 0
                    && side(x1, y1, (long) x2 - x1, (long) y2 - y1, ln.v1x, ln.v1y)
                    * side(x1, y1, (long) x2 - x1, (long) y2 - y1, ln.v2x, ln.v2y) < 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * The heights under the thing's box at (x, y), 16.16: the sector under the centre, narrowed by
     * each line the box touches (highest floor, lowest ceiling, lowest floor below). False off the
     * map or where a one-sided line blocks; things are not checked.
     */
    default boolean CheckPosition(mobj_t thing, int x, int y) {
        Movement tm = contextRequire(KEY_MOVEMENT);
        sector_t s = levelLoader().PointInSector(x, y);
        if (s == null) return false;
        tm.tmfloorz = tm.tmdropoffz = s.floorheight;
        tm.tmceilingz = s.ceilingheight;
        long r = thing.radius;
        for (line_t ln : levelLoader().lines) {
            if (x + r <= ln.bbox[2] || x - r >= ln.bbox[3] || y + r <= ln.bbox[1] || y - r >= ln.bbox[0]) continue;
            int corners = 0;
            for (long cx = x - r; cx <= x + r; cx += 2 * r) {
                for (long cy = y - r; cy <= y + r; cy += 2 * r) corners += side(ln.v1x, ln.v1y, ln.dx, ln.dy, cx, cy);
            }
            if (Math.abs(corners) == 4) continue; // the box lies on one side
            // Only one-sided lines block here; the engine also stops at lines flagged blocking,
            // and at block-monster lines for monsters.
            if (ln.backsector == null) return false;
            tm.tmceilingz = Math.min(tm.tmceilingz, Math.min(ln.frontsector.ceilingheight, ln.backsector.ceilingheight));
            tm.tmfloorz = Math.max(tm.tmfloorz, Math.max(ln.frontsector.floorheight, ln.backsector.floorheight));
            tm.tmdropoffz = Math.min(tm.tmdropoffz, Math.min(ln.frontsector.floorheight, ln.backsector.floorheight));
        }
        return true;
    }

    /**
     * Moves the thing to (x, y) under the step and dropoff rules (dropoff 0 none, 1 full, 2
     * limited): rules the stand-in does not run.
     */
    default boolean TryMove(mobj_t thing, int x, int y, int dropoff) {
        throw new UnsupportedOperationException("TryMove: the engine stand-in has no movement rules"
                + " (step height, dropoff)");
    }

    private static int side(long ox, long oy, long dx, long dy, long px, long py) {
        return Long.signum(dx * (py - oy) - dy * (px - ox));
    }
}
