// Stand-in for Minecraft's client avatar state (net.minecraft.client.entity.ClientAvatarState):
// the cloak points and walk distance that ClientAvatarStateAccessor names.
package net.minecraft.client.entity;

public class ClientAvatarState {
    double xCloak, yCloak, zCloak;
    double xCloakO, yCloakO, zCloakO;
    float walkDist, walkDistO;
}
