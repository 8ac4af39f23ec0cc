// Stand-in for Minecraft's player abilities (net.minecraft.world.entity.player.Abilities).
package net.minecraft.world.entity.player;

public class Abilities {
    public boolean flying;
}
