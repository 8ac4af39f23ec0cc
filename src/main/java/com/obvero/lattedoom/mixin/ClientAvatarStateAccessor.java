/*
 * Exposes ClientAvatarState's current and previous cloak coordinates and walk distances, so
 * CapeCloakMixin can cast an avatar state to this interface, read the cloak point relative to the
 * player, and write back clamped values.
 */
package com.obvero.lattedoom.mixin;

import net.minecraft.client.entity.ClientAvatarState;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

@Mixin(ClientAvatarState.class)
public interface ClientAvatarStateAccessor {
    @Accessor("xCloak") double getXCloak();
    @Accessor("xCloak") void setXCloak(double value);
    @Accessor("yCloak") double getYCloak();
    @Accessor("yCloak") void setYCloak(double value);
    @Accessor("zCloak") double getZCloak();
    @Accessor("zCloak") void setZCloak(double value);
    /**
     * The O-suffixed fields hold the previous tick's cloak point, clamped against the player's
     * previous position.
     */
    @Accessor("xCloakO") double getXCloakO();
    @Accessor("xCloakO") void setXCloakO(double value);
    @Accessor("yCloakO") double getYCloakO();
    @Accessor("yCloakO") void setYCloakO(double value);
    @Accessor("zCloakO") double getZCloakO();
    @Accessor("zCloakO") void setZCloakO(double value);
    // Vanilla's walk animation distance, advanced from horizontal motion in CapeCloakMixin.
    @Accessor("walkDist") float getWalkDist();
    @Accessor("walkDist") void setWalkDist(float value);
    /**
     * Read-only here; CapeCloakMixin adds the capped advance to it when setting walkDist.
     */
    @Accessor("walkDistO") float getWalkDistO();
}
