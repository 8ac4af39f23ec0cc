// Stand-in for Minecraft's server world (net.minecraft.server.level.ServerLevel): a list of the
// entities added to it, each of which ticks with the level. An entity fires Fabric API's
// ENTITY_LOAD as it is added and ENTITY_UNLOAD as it leaves, at the level tick after its removal.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;

public class ServerLevel extends Level {
    private final List<Entity> entities = new ArrayList<>();

    public ServerLevel(ResourceKey<Level> dimension) {
        super(dimension);
    }

    /**
     * Always adds and returns true, even for an entity already added; Minecraft returns false for
     * a duplicate UUID.
     */
    public boolean addFreshEntity(Entity entity) {
        entities.add(entity);
        ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(entity, this);
        return true;
    }

    /** One tick: the removed entities leave the level, then the others tick. */
    public void tick() {
        for (Iterator<Entity> it = entities.iterator(); it.hasNext(); ) {
            Entity e = it.next();
            if (!e.isRemoved()) continue;
            it.remove();
            ServerEntityEvents.ENTITY_UNLOAD.invoker().onUnload(e, this);
        }
        for (Entity e : List.copyOf(entities)) if (!e.isRemoved()) e.tick();
    }

    public List<ServerPlayer> players() {
        List<ServerPlayer> players = new ArrayList<>();
        for (Entity e : entities) if (e instanceof ServerPlayer p) players.add(p);
        return players;
    }

    public Iterable<Entity> getAllEntities() {
        return entities;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) {
        List<T> found = new ArrayList<>();
        for (Entity e : entities) if (type.isInstance(e) && e.getBoundingBox().intersects(box)) found.add(type.cast(e));
        return found;
    }
}
