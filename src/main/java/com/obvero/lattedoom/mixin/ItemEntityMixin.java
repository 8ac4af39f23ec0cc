package com.obvero.lattedoom.mixin;

import com.obvero.lattedoom.play.ItemCollision;
import com.obvero.lattedoom.play.MarineRoster;

import net.fabricmc.api.EnvType;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Item entities get an extra Doom physics pass ({@code ItemCollision.tick})
 * on the client, and players on the marine roster cannot pick up items
 * unless they threw them themselves.
 */
@Mixin(ItemEntity.class)
public abstract class ItemEntityMixin {
    /**
     * Evaluated once when the class loads; a dedicated server never runs the Doom item physics.
     */
    private static final boolean CLIENT_JVM =
            FabricLoader.getInstance().getEnvironmentType() == EnvType.CLIENT;

    @Inject(method = "tick", at = @At("TAIL"))
    private void lattedoom$doomItemPhysics(CallbackInfo ci) {
        if (!CLIENT_JVM) return; // Doom item physics only in the client JVM
        ItemEntity item = (ItemEntity) (Object) this;
        ItemCollision.tick(item);
    }

    @Inject(method = "playerTouch", at = @At("HEAD"), cancellable = true)
    private void lattedoom$marineLeavesLoot(Player player, CallbackInfo ci) {
        // Pickup is blocked only for players on the server roster; everyone else picks up as
        // usual.
        if (!MarineRoster.SERVER.contains(player.getUUID())) return;
        // Items the marine threw itself stay collectable by it.
        ItemEntity item = (ItemEntity) (Object) this;
        Entity thrower = item.getOwner();
        // An item with no owner still counts as foreign, so the marine cannot pick it up.
        if (thrower != null && thrower.getUUID().equals(player.getUUID())) return;
        // Cancelling at HEAD skips the whole vanilla pickup.
        ci.cancel();
    }
}
