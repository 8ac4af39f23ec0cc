// Stand-in for Minecraft's client main class (net.minecraft.client.Minecraft): the instance and
// its local player only.
package net.minecraft.client;

import net.minecraft.client.player.AbstractClientPlayer;

public final class Minecraft {
    private static final Minecraft INSTANCE = new Minecraft();

    /** The local player, or null when no world is joined. */
    public AbstractClientPlayer player;

    private Minecraft() {}

    public static Minecraft getInstance() {
        return INSTANCE;
    }
}
