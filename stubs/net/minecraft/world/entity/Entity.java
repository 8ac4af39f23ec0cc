// Stand-in for Minecraft's entity (net.minecraft.world.entity.Entity): position, motion, level,
// id, removal, a box of fixed size around the feet, and a tick that moves it by its motion.
package net.minecraft.world.entity;

import java.util.UUID;

import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class Entity {
    /** The position at the previous tick. */
    public double xo, yo, zo;

    private final Level level;
    private final UUID uuid = UUID.randomUUID();
    private final double width;
    private final double height;
    private double x, y, z;
    private Vec3 deltaMovement = Vec3.ZERO;
    private boolean removed;

    public Entity(Level level, double width, double height) {
        this.level = level;
        this.width = width;
        this.height = height;
    }

    public double getX() {
        return x;
    }

    public double getY() {
        return y;
    }

    public double getZ() {
        return z;
    }

    public void setPos(double x, double y, double z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public Vec3 getDeltaMovement() {
        return deltaMovement;
    }

    public void setDeltaMovement(Vec3 motion) {
        deltaMovement = motion;
    }

    public Level level() {
        return level;
    }

    public UUID getUUID() {
        return uuid;
    }

    public boolean isRemoved() {
        return removed;
    }

    public void discard() {
        removed = true;
    }

    /** One tick: the position becomes the previous one and the entity moves by its motion. */
    public void tick() {
        // Moves by the motion without collision, unlike Minecraft, whose Entity.tick only runs
        // baseTick.
        xo = x;
        yo = y;
        zo = z;
        setPos(x + deltaMovement.x, y + deltaMovement.y, z + deltaMovement.z);
    }

    public AABB getBoundingBox() {
        return new AABB(x - width / 2, y, z - width / 2, x + width / 2, y + height, z + width / 2);
    }
}
