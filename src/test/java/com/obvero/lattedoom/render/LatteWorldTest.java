/*
 * Checks that LatteWorld keeps one shown map as global state. Checks also that insideLevelEnvelope
 * tests a world point against that map's bounds divided by 28, with points on the bounds counted
 * as inside. With no map shown, the origin is outside.
 */
package com.obvero.lattedoom.render;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvero.lattedoom.arena.LedgeWad;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LatteWorldTest {

    @Test
    void envelopeIsTheShownMapInWorldUnits(@TempDir Path dir) throws Exception {
        Path wad = Files.write(dir.resolve("ledge.wad"), LedgeWad.build(false));
        DoomMap map = DoomMap.loadFromWad(WadFile.read(wad), "MAP01");
        assertFalse(LatteWorld.insideLevelEnvelope(0, 0, 0), "nothing shown");
        LatteWorld.show(map);
        try {
            assertSame(map, LatteWorld.shown());
            // The ledge map spans -512..512 on both axes, floors -64 and 0, ceiling 256.
            double edge = 512 / 28.0;
            assertTrue(LatteWorld.insideLevelEnvelope(0, 0, 0));
            // The exact corners pass, with x and z at ±512/28 and y at the ceiling or the lowest
            // floor. A point 0.01 past an edge, or one map unit past a height, fails.
            assertTrue(LatteWorld.insideLevelEnvelope(edge, 256 / 28.0, -edge));
            assertTrue(LatteWorld.insideLevelEnvelope(-edge, -64 / 28.0, edge));
            assertFalse(LatteWorld.insideLevelEnvelope(edge + 0.01, 0, 0));
            assertFalse(LatteWorld.insideLevelEnvelope(0, 0, -edge - 0.01));
            assertFalse(LatteWorld.insideLevelEnvelope(0, 257 / 28.0, 0));
            assertFalse(LatteWorld.insideLevelEnvelope(0, -65 / 28.0, 0));
        } finally {
            // Clearing the shown map in finally keeps it from leaking into other tests.
            LatteWorld.show(null);
        }
        assertNull(LatteWorld.shown());
        assertFalse(LatteWorld.insideLevelEnvelope(0, 0, 0));
    }
}
