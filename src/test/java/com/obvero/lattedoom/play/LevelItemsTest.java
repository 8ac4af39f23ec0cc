/*
 * Starts the mod, builds an overworld and a Doom-dimension ServerLevel under one MinecraftServer,
 * and runs one server tick. In the Doom level, living players pick up items within reach and
 * walking players lose their motion, while flyers keep theirs. The overworld is left untouched.
 */
package com.obvero.lattedoom.play;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvero.lattedoom.LatteDoomCommon;
import com.obvero.lattedoom.net.LatteNet;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** LevelItems as the mod's start registers it; the only test in this JVM that starts the mod. */
class LevelItemsTest {

    /**
     * Places the entity at (x, 64, 0) with motion (0.2, 0, 0.1) and adds it, so every entity
     * starts moving and a stopped one stands out.
     */
    private static <T extends Entity> T add(ServerLevel level, T e, double x) {
        e.setPos(x, 64, 0);
        e.setDeltaMovement(new Vec3(0.2, 0, 0.1));
        level.addFreshEntity(e);
        return e;
    }

    @Test
    void playersInTheDoomLevelTouchItemsInReachAndWalkersStop() {
        new LatteDoomCommon().onInitialize();
        ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
        ServerLevel doom = new ServerLevel(LatteNet.DOOM_LEVEL_DIM);
        MinecraftServer server = new MinecraftServer(overworld, doom);
        ServerPlayer walker = add(doom, new ServerPlayer(doom), 0);
        ServerPlayer flyer = add(doom, new ServerPlayer(doom), 10);
        flyer.getAbilities().flying = true;
        add(doom, new ServerPlayer(doom), 20).setHealth(0);
        ServerPlayer outside = add(overworld, new ServerPlayer(overworld), 0);
        // Items sit 1.2 and 4 blocks from the walker, and half a block from the flyer and from the
        // dead player, so only distance, death and dimension separate the outcomes.
        ItemEntity near = add(doom, new ItemEntity(doom), 1.2);
        ItemEntity far = add(doom, new ItemEntity(doom), 4);
        ItemEntity byFlyer = add(doom, new ItemEntity(doom), 10.5);
        ItemEntity byDead = add(doom, new ItemEntity(doom), 20.5);
        ItemEntity overworldItem = add(overworld, new ItemEntity(overworld), 0.5);

        server.tickServer();

        assertTrue(near.isRemoved());
        assertTrue(byFlyer.isRemoved());
        assertFalse(far.isRemoved());
        assertFalse(byDead.isRemoved(), "a dead player touches nothing");
        assertFalse(overworldItem.isRemoved(), "only the Doom level is handled");
        assertEquals(Vec3.ZERO, walker.getDeltaMovement());
        assertEquals(0.2, flyer.getDeltaMovement().x);
        assertEquals(0.2, outside.getDeltaMovement().x);
    }
}
