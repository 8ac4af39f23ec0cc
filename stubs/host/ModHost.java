// The mod's host example: stands in for Fabric starting the mod in a single-player client. It
// applies the mixin configuration that fabric.mod.json names (through Mixin's runtime stand-in),
// calls the main entrypoint's onInitialize(), lets the integrated server tick an overworld and the
// Doom level dimension with a player and three items each, and prints what the mod's code did.
// Given an IWAD it boots the Doom engine, seats a player of the Doom level as a guest and shows the
// loot rule, the item physics and the cape leash there.
package host;

import com.obvero.lattedoom.engine.DoomHost;
import com.obvero.lattedoom.engine.WorldSnapshot;
import com.obvero.lattedoom.mixin.ClientAvatarStateAccessor;
import com.obvero.lattedoom.net.LatteNet;
import com.obvero.lattedoom.play.MarineRoster;
import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.LatteWorld;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.Vec3;

import org.spongepowered.asm.mixin.Mixins;

public final class ModHost {

    /** Doom units to a block. */
    private static final double UNITS = 28.0;

    /** No arguments: the two levels only; an IWAD: the Doom level's side of the mixins too. */
    public static void main(String[] args) throws Exception {
        FabricLoader.getInstance().setEnvironmentType(EnvType.CLIENT);
        String json;
        try (InputStream in = ModHost.class.getResourceAsStream("/fabric.mod.json")) {
            json = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        // Only the first mixin configuration and the first main entrypoint are taken; Fabric
        // applies and runs every one listed.
        String mixins = first(json, "mixins"), main = first(json, "main");
        Mixins.addConfiguration(mixins);
        System.out.println("[host] mixins of " + mixins + " applied on the client");
        System.out.println("[host] main entrypoint " + main);
        ((ModInitializer) Class.forName(main).getDeclaredConstructor().newInstance()).onInitialize();

        ServerLevel overworld = new ServerLevel(Level.OVERWORLD);
        ServerLevel doom = new ServerLevel(LatteNet.DOOM_LEVEL_DIM);
        MinecraftServer server = new MinecraftServer(overworld, doom);
        // In each level a walking player, two items within reach and one out of reach.
        for (ServerLevel level : List.of(overworld, doom)) {
            ServerPlayer player = new ServerPlayer(level);
            player.setPos(0.0, 64.0, 0.0);
            player.setDeltaMovement(new Vec3(0.2, 0.0, 0.1));
            level.addFreshEntity(player);
            for (double x : new double[] {0.5, 1.2, 4.0}) item(level, null, x, 64.0, 0.0);
        }
        for (int t = 0; t < 5; t++) server.tickServer();

        for (ServerLevel level : List.of(overworld, doom)) {
            int items = 0;
            for (Entity e : level.getAllEntities()) if (e instanceof ItemEntity) items++;
            System.out.println("[host] " + level.dimension().location() + ": " + (3 - items) + " of 3 items touched"
                    + ", player motion " + level.players().get(0).getDeltaMovement());
        }
        if (args.length == 0) {
            System.out.println("[host] the loot rule, the item physics and the cape leash need a Doom level:"
                    + " give an IWAD (host.ModHost <iwad>)");
            return;
        }
        doomLevel(server, doom, Path.of(args[0]));
    }

    /**
     * Boots the engine on the IWAD as the harness programs do, seats a new player of the Doom level
     * as a guest where player 1 starts, with the client's player as its twin, and shows the loot
     * rule (a), the item physics (b) and the cape leash (c).
     */
    private static void doomLevel(MinecraftServer server, ServerLevel doom, Path iwad) throws Exception {
        DoomHost host = DoomHost.boot(iwad, Path.of("doom-data"), List.of("-warp", "1", "-skill", "3", "-nomusic", "-nosfx"),
                () -> System.out.println("[host] engine quit"), t -> System.out.println("[host] engine CRASHED: " + t));
        WorldSnapshot s = null;
        long deadline = System.currentTimeMillis() + 30_000;
        while ((s == null || s.mobjCount == 0) && host.state() != DoomHost.State.CRASHED
                && System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            s = host.worldSnapshot();
        }
        if (s == null || s.mobjCount == 0) {
            System.out.println("[host] no level stood on " + iwad);
            System.exit(1);
        }
        ServerPlayer marine = new ServerPlayer(doom);
        marine.setPos(s.px / UNITS, s.mz[s.playerMobj] / UNITS, -s.py / UNITS);
        doom.addFreshEntity(marine);
        AbstractClientPlayer local = new AbstractClientPlayer(new Level(LatteNet.DOOM_LEVEL_DIM));
        local.setPos(marine.getX(), marine.getY(), marine.getZ());
        Minecraft.getInstance().player = local;
        deadline = System.currentTimeMillis() + 10_000;
        while (!MarineRoster.SERVER.contains(marine.getUUID()) && System.currentTimeMillis() < deadline) {
            tick(server, host, marine);
        }
        Integer mobj = MarineRoster.SERVER.bindings().get(marine.getUUID());
        if (mobj == null) {
            System.out.println("[host] the guest was never bound to a marine");
            System.exit(1);
        }

        // (a) Beside the marine, an item another player (the dimension's first, high above the
        // level) threw and one it threw itself.
        ServerPlayer other = doom.players().get(0);
        ItemEntity foreign = item(doom, other, marine.getX() + 0.5, marine.getY(), marine.getZ());
        ItemEntity own = item(doom, marine, marine.getX() - 0.5, marine.getY(), marine.getZ());
        tick(server, host, marine);
        System.out.println("[host] (a) the marine (mobj " + mobj + ") " + (foreign.isRemoved() ? "picked up" : "left")
                + " the item another player threw and " + (own.isRemoved() ? "picked up" : "left")
                + " the one it threw itself");

        // (b) An item thrown at a block a tick against the longest solid wall of the start's
        // sector, from 40 units in front of its middle.
        DoomMap map = LatteWorld.shown();
        DoomMap.Line wall = null;
        for (DoomMap.Line l : map.linesOf(map.sectorAt(s.px, s.py))) {
            if (l.backSector() < 0 && (wall == null || length(l) > length(wall))) wall = l;
        }
        // The unit normal out of the wall's front side, into its sector.
        double nx = (wall.y2() - wall.y1()) / length(wall);
        double ny = (wall.x1() - wall.x2()) / length(wall);
        ItemEntity thrown = item(doom, other, ((wall.x1() + wall.x2()) / 2.0 + 40 * nx) / UNITS, marine.getY(),
                -((wall.y1() + wall.y2()) / 2.0 + 40 * ny) / UNITS);
        thrown.setDeltaMovement(new Vec3(-nx, 0, ny));
        String from = at(thrown.getX(), thrown.getY(), thrown.getZ());
        for (int t = 0; t < 3; t++) tick(server, host, marine);
        double gap = (thrown.getX() * UNITS - wall.x1()) * nx + (-thrown.getZ() * UNITS - wall.y1()) * ny;
        Vec3 v = thrown.getDeltaMovement();
        System.out.println("[host] (b) an item thrown from " + from + " at " + at(-nx, 0, ny)
                + " a tick against the wall with ends at (x, z) " + at(wall.x1() / UNITS, -wall.y1() / UNITS)
                + " and " + at(wall.x2() / UNITS, -wall.y2() / UNITS) + " rests at "
                + at(thrown.getX(), thrown.getY(), thrown.getZ()) + ", " + num(gap) + " units short of it, motion "
                + at(v.x, v.y, v.z));

        // (c) The client player's cloak left six blocks west and two up, as after a teleport.
        ClientAvatarStateAccessor cloak = (ClientAvatarStateAccessor) local.avatarState();
        cloak.setXCloak(local.getX() - 6);
        cloak.setYCloak(local.getY() + 2);
        cloak.setZCloak(local.getZ());
        String left = at(cloak.getXCloak(), cloak.getYCloak(), cloak.getZCloak());
        tick(server, host, marine);
        System.out.println("[host] (c) the local player's cloak, left at " + left + " by the player at "
                + at(local.getX(), local.getY(), local.getZ()) + ", is pulled to "
                + at(cloak.getXCloak(), cloak.getYCloak(), cloak.getZCloak()) + ", "
                + num(Math.hypot(cloak.getXCloak() - local.getX(), cloak.getZCloak() - local.getZ())) + " blocks off");
        host.terminate();
    }

    /** One game tick at 20 a second: the guest's presence, the integrated server, the client's player. */
    private static void tick(MinecraftServer server, DoomHost host, ServerPlayer guest) throws InterruptedException {
        host.acceptPresence(guest.getUUID(), guest.getX() * UNITS, -guest.getZ() * UNITS, guest.getY() * UNITS,
                0, 0, -1, 100, "marine");
        server.tickServer();
        Minecraft.getInstance().player.tick();
        Thread.sleep(50);
    }

    private static ItemEntity item(ServerLevel level, Entity thrower, double x, double y, double z) {
        ItemEntity item = new ItemEntity(level);
        item.setThrower(thrower);
        item.setPos(x, y, z);
        level.addFreshEntity(item);
        return item;
    }

    private static double length(DoomMap.Line l) {
        return Math.hypot(l.x2() - l.x1(), l.y2() - l.y1());
    }

    private static String at(double... v) {
        return Arrays.stream(v).mapToObj(ModHost::num).collect(Collectors.joining(", ", "(", ")"));
    }

    /** To three places; adding 0.0 prints -0 as 0. */
    private static String num(double v) {
        return String.format(Locale.ROOT, "%.3f", v + 0.0);
    }

    /** The first string of the array at the key in fabric.mod.json. */
    private static String first(String json, String key) {
        Matcher m = Pattern.compile("\"" + key + "\"\\s*:\\s*\\[\\s*\"([^\"]+)\"").matcher(json);
        if (!m.find()) throw new IllegalStateException("fabric.mod.json names no " + key);
        return m.group(1);
    }

    private ModHost() {}
}
