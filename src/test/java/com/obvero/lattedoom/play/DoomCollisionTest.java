/*
 * Exercises DoomCollision.move, ItemCollision.resolveMove, and DoomChangeSector's overlaps and
 * clip on LedgeWad's MAP01. That map has a west sector with floor 0 and an east sector 64 units
 * lower, split by an open line at x = 0, with a solid wall at x = -512. setLive changes the east
 * sector's heights on that DoomMap for the checks after it.
 */
package com.obvero.lattedoom.play;

import static com.obvero.lattedoom.render.DoomMapTest.ledge;
import static com.obvero.lattedoom.render.DoomMapTest.load;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvero.lattedoom.render.DoomMap;
import java.nio.file.Path;
import java.util.Set;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class DoomCollisionTest {

    @Test
    void moveStepsAtMost24AndStopsAtWalls(@TempDir Path dir) throws Exception {
        DoomMap m = load(dir, ledge(false));
        // Off the 64-unit ledge: the body keeps its height until something makes it fall.
        var off = DoomCollision.move(m, -100, 0, 0, 200, 0, 0);
        // The arguments are x, y and height, then the move in each; the body crosses the open line
        // and ends at x = 100, still at height 0.
        assertEquals(100, off.x(), 1e-9);
        assertEquals(0, off.h());
        assertFalse(off.onGround());
        assertEquals(-64, off.floorZ());
        assertTrue(DoomCollision.move(m, 100, 0, 100, 0, 0, -200).onGround());
        // Back up: 64 is too high, 24 is a step.
        var up = DoomCollision.move(m, 100, 0, -64, -200, 0, 0);
        // The body is stopped more than 16 units east of the line and stays on the low floor.
        assertTrue(up.blockedX() && up.x() > 16 && up.h() == -64);
        // Raising the east floor to -24 leaves a 24-unit rise to the west floor, which counts as a
        // step.
        m.setLive(1, -24, 256);
        var step = DoomCollision.move(m, 100, 0, -24, -200, 0, 0);
        assertEquals(-100, step.x(), 1e-9);
        assertEquals(24, step.maxStepRise());
        assertTrue(step.onGround() && step.h() == 0);
        var wall = DoomCollision.move(m, -480, 0, 0, -100, 30, 0);
        // The body is blocked only in x: it stops at least 16 units inside the wall at -512 and
        // still slides 30 units in y.
        assertTrue(wall.blockedX() && !wall.blockedY() && wall.x() >= -496);
        assertEquals(30, wall.y(), 1e-9);
    }

    @Test
    void itemsStopShortOfSolidLinesAndSlideAlongThem(@TempDir Path dir) throws Exception {
        DoomMap m = load(dir, ledge(false));
        // The result holds x, y, the two velocity parts and a hit flag at index 4.
        double[] open = ItemCollision.resolveMove(m, -100, 0, 100, 0, 200, 0);
        assertEquals(0, open[4]);
        assertEquals(100, open[0]);
        double[] r = ItemCollision.resolveMove(m, -400, 0, -600, 50, -200, 50);
        assertEquals(1, r[4]);
        // The item stops less than 0.3 units short of the wall, with its x velocity zeroed and its
        // y velocity kept.
        assertTrue(r[0] > -512 && r[0] < -511.7);
        assertEquals(0, r[2], 1e-12);
        assertEquals(50, r[3], 1e-9);
        assertFalse(m.crossesSolidLine(-400, 0, r[0], r[1]));
        // Into a corner the velocity along the first wall would meet the second: it is dropped.
        double[] corner = ItemCollision.resolveMove(m, -500, 495, -520, 515, -20, 20);
        assertEquals(1, corner[4]);
        assertEquals(0, corner[3], 1e-12);
    }

    @Test
    void overlapsByCentreOrStraddledLine(@TempDir Path dir) throws Exception {
        DoomMap m = load(dir, ledge(false));
        assertTrue(DoomChangeSector.overlaps(m, 100, 0, 16, Set.of(1)));
        assertTrue(DoomChangeSector.overlaps(m, -8, 0, 16, Set.of(1)));
        assertFalse(DoomChangeSector.overlaps(m, -100, 0, 16, Set.of(1)));
    }

    @Test
    void clipRidesTheHighestPassableFloorAndReportsACrush(@TempDir Path dir) throws Exception {
        DoomMap m = load(dir, ledge(false));
        // Straddling the open dividing line, the west floor counts; grounded bodies ride it.
        assertEquals(0, DoomChangeSector.clip(m, 8, 0, -64, true, 56).h());
        assertEquals(-64, DoomChangeSector.clip(m, 100, 0, 0, true, 56).h());
        // Airborne: only kept inside the span.
        assertEquals(100, DoomChangeSector.clip(m, 100, 0, 100, false, 56).h());
        // A height of 250 is clamped to 200, the ceiling at 256 less the 56-unit height.
        assertEquals(200, DoomChangeSector.clip(m, 100, 0, 250, false, 56).h());
        // A blocking line lends no floor.
        DoomMap blocked = load(dir, ledge(false, "LINEDEFS", 2 * 14 + 4, 5));
        assertEquals(-64, DoomChangeSector.clip(blocked, 8, 0, -64, true, 56).floorZ());
        // Outside every sector the span is the body itself.
        var out = DoomChangeSector.clip(m, -600, 0, 7, true, 56);
        // With no sector the span is the body itself: floor at its height 7, ceiling at 7 + 56 =
        // 63.
        assertTrue(out.h() == 7 && out.floorZ() == 7 && out.ceilZ() == 63 && !out.crushed());
        // A ceiling at -30 over a floor at -64 leaves 34 units for a 56-unit body, so clip reports
        // a crush and keeps the height.
        m.setLive(1, -64, -30);
        var crushed = DoomChangeSector.clip(m, 100, 0, -64, true, 56);
        assertTrue(crushed.crushed() && crushed.h() == -64);
    }
}
