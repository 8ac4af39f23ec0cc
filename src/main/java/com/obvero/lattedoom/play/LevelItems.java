package com.obvero.lattedoom.play;

import com.obvero.lattedoom.net.LatteNet;

import java.util.concurrent.atomic.AtomicInteger;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.Vec3;

/**
 * Tracks item entities in the Doom level dimension and makes players there touch nearby items each tick
 * via {@link ItemEntity#playerTouch}.
 */
public final class LevelItems {
	private static final AtomicInteger    LEVEL_ITEMS     = new AtomicInteger();
	private static final int              RECOUNT_EVERY_TICKS = 200;

	public static void registerItemCounter() {
		ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
			if (entity instanceof ItemEntity && inLevelDim(level)) LEVEL_ITEMS.incrementAndGet();
		});
		ServerEntityEvents.ENTITY_UNLOAD.register((entity, level) -> {
			if (entity instanceof ItemEntity && inLevelDim(level)) LEVEL_ITEMS.decrementAndGet();
		});
	}

	private static boolean inLevelDim(final ServerLevel level) {
		return level.dimension().equals(LatteNet.DOOM_LEVEL_DIM);
	}

	public static void serverTick(final MinecraftServer server) {
		final ServerLevel level = server.getLevel(LatteNet.DOOM_LEVEL_DIM);
		// Nothing to do when the dimension is not loaded or has no players.
		if (level == null || level.players().isEmpty()) return;

		// Players that are not flying lose their velocity every tick
		for (final ServerPlayer sp : level.players()) if (!sp.getAbilities().flying) sp.setDeltaMovement(Vec3.ZERO);

		// Periodically resync the counter with the real number of item entities
		if (server.getTickCount() % RECOUNT_EVERY_TICKS == 0) {
			int actual = 0;
			for (final Entity e : level.getAllEntities()) if (e instanceof ItemEntity) ++actual;
			LEVEL_ITEMS.set(actual);
		}
		// Skips the per-player box queries when the dimension holds no items.
		if (LEVEL_ITEMS.get() <= 0) return;

		// Touch box is the player's bounding box grown 1 block horizontally and 0.5 vertically on
		// each side. Dead players and spectators are skipped, and removed items are skipped
		// because an earlier touch this tick may already have picked them up.
		for (final ServerPlayer sp : level.players()) if (!(sp.getHealth() <= 0.0F) && !sp.isSpectator()) for (final ItemEntity it : level.getEntitiesOfClass(ItemEntity.class, sp.getBoundingBox().inflate(1.0D, 0.5D, 1.0D))) if (!it.isRemoved()) it.playerTouch(sp);
	}

	private LevelItems() {}
}
