// The mod's host example: stands in for Fabric starting the mod on a server. It reads the main
// entrypoint from fabric.mod.json, calls onInitialize(), stands up an overworld and the Doom
// level dimension with a player and three items each, fires the entity-load events and a few
// server ticks, and prints what the mod's code did.
package host;

import com.obvero.lattedoom.net.LatteNet;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

public final class ModHost {

    public static void main(String[] args) throws Exception {
        String json;
        try (InputStream in = ModHost.class.getResourceAsStream("/fabric.mod.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        Matcher m = Pattern.compile("\"main\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(json);
        if (!m.find()) throw new IllegalStateException("fabric.mod.json names no main entrypoint");
        System.out.println("[host] main entrypoint " + m.group(1));
        ((ModInitializer) Class.forName(m.group(1)).getDeclaredConstructor().newInstance()).onInitialize();

        ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
        ServerLevel doom = new ServerLevel(LatteNet.DOOM_LEVEL_DIM);
        MinecraftServer server = new MinecraftServer(overworld, doom);
        // In each level a walking player, two items within reach and one out of reach.
        for (ServerLevel level : List.of(overworld, doom)) {
            ServerPlayer player = new ServerPlayer(level);
            player.setPos(0.0, 64.0, 0.0);
            player.setDeltaMovement(new Vec3(0.2, 0.0, 0.1));
            level.addFreshEntity(player);
            for (double x : new double[] {0.5, 1.2, 4.0}) {
                ItemEntity item = new ItemEntity(level);
                item.setPos(x, 64.0, 0.0);
                level.addFreshEntity(item);
            }
            for (Entity e : level.getAllEntities()) ServerEntityEvents.ENTITY_LOAD.invoker().onLoad(e, level);
        }
        for (int t = 0; t < 5; t++) {
            server.tickServer();
            ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
        }

        for (ServerLevel level : List.of(overworld, doom)) {
            int items = 0, taken = 0;
            for (Entity e : level.getAllEntities()) {
                if (e instanceof ItemEntity) {
                    items++;
                    if (e.isRemoved()) taken++;
                }
            }
            System.out.println("[host] " + level.dimension().location() + ": " + taken + " of " + items
                    + " items touched, player motion " + level.players().get(0).getDeltaMovement());
        }
    }

    private ModHost() {}
}
