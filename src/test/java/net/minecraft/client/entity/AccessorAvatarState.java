package net.minecraft.client.entity;

import com.obvero.lattedoom.mixin.ClientAvatarStateAccessor;

/** The avatar state with the accessor that the Mixin runtime would add, over its own fields. */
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
