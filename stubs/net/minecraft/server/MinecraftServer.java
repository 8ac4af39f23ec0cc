// Stand-in for Minecraft's server (net.minecraft.server.MinecraftServer): its levels by dimension,
// its tick counter, and a tick that ticks the levels and ends with Fabric API's END_SERVER_TICK.
package net.minecraft.server;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

public class MinecraftServer {
    private final Map<ResourceKey<Level>, ServerLevel> levels = new HashMap<>();
    private int tickCount;

    public MinecraftServer(ServerLevel... levels) {
        for (ServerLevel level : levels) this.levels.put(level.dimension(), level);
    }

    /** The level of that dimension, or null when it is not loaded. */
    public ServerLevel getLevel(ResourceKey<Level> dimension) {
        return levels.get(dimension);
    }

    public int getTickCount() {
        return tickCount;
    }

    /** One server tick: every level ticks, then the end-of-tick listeners run. */
    public void tickServer() {
        // START_SERVER_TICK never fires here, unlike Fabric API on Minecraft's server.
        tickCount++;
        for (ServerLevel level : levels.values()) level.tick();
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(this);
    }
}
