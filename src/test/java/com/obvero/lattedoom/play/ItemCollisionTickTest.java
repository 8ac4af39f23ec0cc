/*
 * Runs ItemCollision.tick while LatteWorld shows the ledge map, at 28 map units to a block, so x =
 * 500 / 28 sits 12 units west of the east wall. An item inside the level is stopped short of the
 * wall with only its x motion cleared. One high above is left alone, keeping the very same Vec3.
 */
package com.obvero.lattedoom.play;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvero.lattedoom.arena.LedgeWad;
import com.obvero.lattedoom.net.LatteNet;
import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.LatteWorld;
import com.obvero.lattedoom.render.WadFile;

import java.nio.file.Files;
import java.nio.file.Path;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class ItemCollisionTickTest {

    @Test
    void itemInTheShownLevelStopsShortOfTheWallAndSlidesAlongIt(@TempDir Path dir) throws Exception {
        Path wad = Files.write(dir.resolve("ledge.wad"), LedgeWad.build(false));
        LatteWorld.show(DoomMap.loadFromWad(WadFile.read(wad), "MAP01"));
        try {
            Level level = new Level(LatteNet.DOOM_LEVEL_DIM);
            Vec3 motion = new Vec3(1.0, -0.1, 0.2); // one block a tick towards the east wall at x = 512
            ItemEntity item = new ItemEntity(level);
            item.setPos(500 / 28.0, 0.5, 0);
            item.setDeltaMovement(motion);
            ItemEntity above = new ItemEntity(level); // over the ceiling: outside the envelope
            // 20 blocks is 560 map units up.
            above.setPos(500 / 28.0, 20, 0);
            above.setDeltaMovement(motion);

            ItemCollision.tick(item);
            ItemCollision.tick(above);

            assertTrue(item.getX() > 500 / 28.0 && item.getX() < 512 / 28.0, "x " + item.getX());
            assertEquals(0, item.getDeltaMovement().x, 1e-9);
            assertEquals(-0.1, item.getDeltaMovement().y, 1e-9);
            assertEquals(0.2, item.getDeltaMovement().z, 1e-9);
            assertEquals(500 / 28.0, above.getX());
            assertSame(motion, above.getDeltaMovement());
        } finally {
            // The shown level is global state, so it is cleared even when an assertion fails.
            LatteWorld.show(null);
        }
    }
}
