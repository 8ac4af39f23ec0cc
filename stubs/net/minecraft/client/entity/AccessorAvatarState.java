// Stand-in for what Mixin's runtime makes of Minecraft's ClientAvatarState once the mod's
// ClientAvatarStateAccessor applies: the avatar state answering the accessor over its own fields,
// written out here rather than generated. AbstractClientPlayer makes one when the runtime's
// stand-in has applied the accessor.
package net.minecraft.client.entity;

import com.obvero.lattedoom.mixin.ClientAvatarStateAccessor;

public class AccessorAvatarState extends ClientAvatarState implements ClientAvatarStateAccessor {

    @Override
    public double getXCloak() {
        return xCloak;
    }

    @Override
    public void setXCloak(double value) {
        xCloak = value;
    }

    @Override
    public double getYCloak() {
        return yCloak;
    }

    @Override
    public void setYCloak(double value) {
        yCloak = value;
    }

    @Override
    public double getZCloak() {
        return zCloak;
    }

    @Override
    public void setZCloak(double value) {
        zCloak = value;
    }

    @Override
    public double getXCloakO() {
        return xCloakO;
    }

    @Override
    public void setXCloakO(double value) {
        xCloakO = value;
    }

    @Override
    public double getYCloakO() {
        return yCloakO;
    }

    @Override
    public void setYCloakO(double value) {
        yCloakO = value;
    }

    @Override
    public double getZCloakO() {
        return zCloakO;
    }

    @Override
    public void setZCloakO(double value) {
        zCloakO = value;
    }

    @Override
    public float getWalkDist() {
        return walkDist;
    }

    @Override
    public void setWalkDist(float value) {
        walkDist = value;
    }

    @Override
    public float getWalkDistO() {
        return walkDistO;
    }
}
