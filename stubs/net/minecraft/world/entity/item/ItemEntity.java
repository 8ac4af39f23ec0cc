// Stand-in for Minecraft's dropped item (net.minecraft.world.entity.item.ItemEntity): a touch
// picks it up, which here only removes it.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;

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

    public void playerTouch(Player player) {
        discard();
    }
}
