/*
 * Checks the pickup rule the item mixin adds. A player bound on MarineRoster.SERVER picks up only
 * items they threw themselves, while an unbound player picks up anything, a marine's throw
 * included.
 */
package com.obvero.lattedoom.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvero.lattedoom.net.LatteNet;
import com.obvero.lattedoom.play.MarineRoster;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.Mixins;

class ItemEntityMixinTest {

    /**
     * Gives a fresh item in the player's level the given thrower and lets the player touch it.
     * Pickup is read as the item having been removed.
     */
    private static boolean pickedUp(Entity thrower, Player player) {
        ItemEntity item = new ItemEntity(player.level());
        item.setThrower(thrower);
        item.playerTouch(player);
        return item.isRemoved();
    }

    @Test
    void marinesLeaveLootButKeepWhatTheyThrew() throws Exception {
        Mixins.addConfiguration("lattedoom.mixins.json");
        Level level = new Level(LatteNet.DOOM_LEVEL_DIM);
        Player marine = new Player(level);
        Player other = new Player(level);

        assertEquals(true, pickedUp(other, marine), "off the roster everyone picks up");
        MarineRoster.SERVER.bind(marine.getUUID(), 7);
        try {
            assertEquals(false, pickedUp(other, marine));
            assertEquals(false, pickedUp(null, marine), "no owner counts as foreign");
            assertEquals(true, pickedUp(marine, marine));
            assertEquals(true, pickedUp(marine, other));
        } finally {
            // Unbinding restores the shared roster even when an assertion fails.
            MarineRoster.SERVER.unbind(marine.getUUID());
        }
    }
}
