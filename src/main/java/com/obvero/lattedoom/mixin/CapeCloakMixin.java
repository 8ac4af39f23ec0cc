package com.obvero.lattedoom.mixin;

import com.obvero.lattedoom.net.LatteNet;
import com.obvero.lattedoom.render.LatteWorld;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Inside the Doom level envelope, keeps the cape attached to the player:
 * for the local player the walk distance is advanced from capped horizontal
 * motion, and both the current and previous cloak points are clamped into
 * a leash box around the player's current and previous positions.
 */
@Mixin(AbstractClientPlayer.class)
public abstract class CapeCloakMixin {
    /**
     * Horizontal and vertical leash limits, in blocks, between cloak point and player.
     */
    private static final double MAX_CLOAK_H = 1.15;
    private static final double MAX_CLOAK_V = 0.6;
    /**
     * At the 0.6 factor, this cap is reached by horizontal motion of about 0.28 blocks per tick.
     */
    private static final float MAX_WALK_ADVANCE = 0.17F;

    @Inject(method = "tick", at = @At("TAIL"))
    private void lattedoom$doomCape(CallbackInfo ci) {
        AbstractClientPlayer self = (AbstractClientPlayer) (Object) this;
        // Vanilla cape behaviour is kept outside the Doom dimension or outside the level envelope.
        if (!self.level().dimension().equals(LatteNet.DOOM_LEVEL_DIM)
                || !LatteWorld.insideLevelEnvelope(self.getX(), self.getY(), self.getZ())) {
            return;
        }
        ClientAvatarStateAccessor st = (ClientAvatarStateAccessor) (Object) self.avatarState();
        // Advance the walk animation from real horizontal motion, capped per tick.
        if (self == Minecraft.getInstance().player) {
            float rawAdvance = (float) Math.hypot(self.getX() - self.xo, self.getZ() - self.zo) * 0.6F;
            // Built from walkDistO, not walkDist, so the result is one capped step past the
            // previous tick's value.
            st.setWalkDist(st.getWalkDistO() + Math.min(rawAdvance, MAX_WALK_ADVANCE));
        }
        // Both the current and previous cloak points are clamped, each against the matching player
        // position, so interpolation between them stays within the leash.
        clampCloak(st, self.getX(), self.getY(), self.getZ(), false);
        clampCloak(st, self.xo, self.yo, self.zo, true);
    }

    /**
     * Returns the horizontal distance before clamping; the shown callers ignore it.
     */
    private static double clampCloak(ClientAvatarStateAccessor st,
                                     double px, double py, double pz,
                                     boolean old) {
        double gx = (old ? st.getXCloakO() : st.getXCloak()) - px;
        double gy = (old ? st.getYCloakO() : st.getYCloak()) - py;
        double gz = (old ? st.getZCloakO() : st.getZCloak()) - pz;
        double h = Math.hypot(gx, gz);
        // Already inside the box: nothing is written.
        if (h <= MAX_CLOAK_H && Math.abs(gy) <= MAX_CLOAK_V) return h;
        if (h > MAX_CLOAK_H) {
            // Scales horizontally along the same direction down to MAX_CLOAK_H; h is positive
            // here, so the division is defined.
            gx *= MAX_CLOAK_H / h;
            gz *= MAX_CLOAK_H / h;
        }
        if (gy > MAX_CLOAK_V) {
            gy = MAX_CLOAK_V;
        } else if (gy < -MAX_CLOAK_V) {
            gy = -MAX_CLOAK_V;
        }
        if (old) {
            st.setXCloakO(px + gx);
            st.setYCloakO(py + gy);
            st.setZCloakO(pz + gz);
        } else {
            st.setXCloak(px + gx);
            st.setYCloak(py + gy);
            st.setZCloak(pz + gz);
        }
        return h;
    }
}
