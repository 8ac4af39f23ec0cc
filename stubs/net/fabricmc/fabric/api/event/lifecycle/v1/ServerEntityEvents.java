// Stand-in for Fabric API's server entity events
// (net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents).
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;

public final class ServerEntityEvents {
    public static final Event<Load> ENTITY_LOAD = new Event<>(ls -> (entity, level) -> {
        for (Load l : ls) l.onLoad(entity, level);
    });
    public static final Event<Unload> ENTITY_UNLOAD = new Event<>(ls -> (entity, level) -> {
        for (Unload l : ls) l.onUnload(entity, level);
    });

    public interface Load {
        void onLoad(Entity entity, ServerLevel level);
    }

    public interface Unload {
        void onUnload(Entity entity, ServerLevel level);
    }

    private ServerEntityEvents() {}
}
