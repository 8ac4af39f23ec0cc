// Stand-in for Minecraft's dropped item (net.minecraft.world.entity.item.ItemEntity): a touch
// picks it up, which here only removes it. Its tick and touch run through Mixin's runtime
// stand-in, which calls the handlers the applied mixins inject there.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixins;

public class ItemEntity extends Entity {
    private Entity thrower;

    public ItemEntity(Level level) {
        super(level, 0.25, 0.25);
    }

    /** The entity that threw this item, or null. */
    public Entity getOwner() {
        return thrower;
    }

    public void setThrower(Entity thrower) {
        this.thrower = thrower;
    }

    @Override
    public void tick() {
        Mixins.run(ItemEntity.class, "tick", this, super::tick);
    }

    public void playerTouch(Player player) {
        Mixins.run(ItemEntity.class, "playerTouch", this, this::discard, player);
    }
}
