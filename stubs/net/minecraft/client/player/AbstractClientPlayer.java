// Stand-in for Minecraft's client-side player (net.minecraft.client.player.AbstractClientPlayer).
// Its tick runs through Mixin's runtime stand-in, and once an accessor mixin of the avatar state
// applies, its avatar state is one that answers it.
package net.minecraft.client.player;

import net.minecraft.client.entity.AccessorAvatarState;
import net.minecraft.client.entity.ClientAvatarState;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixins;

public class AbstractClientPlayer extends Player {
    private final ClientAvatarState avatarState =
            Mixins.accessed(ClientAvatarState.class) ? new AccessorAvatarState() : new ClientAvatarState();

    public AbstractClientPlayer(Level level) {
        super(level);
    }

    public ClientAvatarState avatarState() {
        return avatarState;
    }

    @Override
    public void tick() {
        Mixins.run(AbstractClientPlayer.class, "tick", this, super::tick);
    }
}
