// Stand-in for Minecraft's client-side player (net.minecraft.client.player.AbstractClientPlayer).
package net.minecraft.client.player;

import net.minecraft.client.entity.ClientAvatarState;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

public class AbstractClientPlayer extends Player {
    private final ClientAvatarState avatarState = new ClientAvatarState();

    public AbstractClientPlayer(Level level) {
        super(level);
    }

    public ClientAvatarState avatarState() {
        return avatarState;
    }
}
