package p.Actions;

import p.mobj_t;

import rr.line_t;

/** Stand-in for the Doom engine's walk-over line events. The stand-in has no line specials. */
public interface ActionsMoveEvents extends ActionTrait {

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

    private static int side(long ox, long oy, long dx, long dy, long px, long py) {
        return Long.signum(dx * (py - oy) - dy * (px - ox));
    }
}
