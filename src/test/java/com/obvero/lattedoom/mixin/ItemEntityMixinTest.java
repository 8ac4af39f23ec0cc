package com.obvero.lattedoom.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvero.lattedoom.play.MarineRoster;

import java.lang.reflect.Method;

import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

class ItemEntityMixinTest {

    private static boolean pickupCancelled(Method touch, ItemEntity item, Player player) throws Exception {
        CallbackInfo ci = new CallbackInfo();
        touch.invoke(item, player, ci);
        return ci.isCancelled();
    }

    @Test
    void marinesLeaveLootButKeepWhatTheyThrew() throws Exception {
        Class<?> c = Woven.load(ItemEntityMixin.class, "net/minecraft/world/entity/item/ItemEntity");
        Method touch = c.getDeclaredMethod("lattedoom$marineLeavesLoot", Player.class, CallbackInfo.class);
        touch.setAccessible(true);
        ItemEntity thrown = (ItemEntity) Woven.allocate(c);
        ItemEntity ownerless = (ItemEntity) Woven.allocate(c);
        Player marine = new Player(null);
        Player other = new Player(null);
        thrown.setThrower(other);

        assertEquals(false, pickupCancelled(touch, thrown, marine), "off the roster everyone picks up");
        MarineRoster.SERVER.bind(marine.getUUID(), 7);
        try {
            assertEquals(true, pickupCancelled(touch, thrown, marine));
            assertEquals(true, pickupCancelled(touch, ownerless, marine), "no owner counts as foreign");
            thrown.setThrower(marine);
            assertEquals(false, pickupCancelled(touch, thrown, marine));
            assertEquals(false, pickupCancelled(touch, thrown, other));
        } finally {
            MarineRoster.SERVER.unbind(marine.getUUID());
        }
    }
}
