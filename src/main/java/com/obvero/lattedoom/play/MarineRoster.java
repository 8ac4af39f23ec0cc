package com.obvero.lattedoom.play;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

/**
 * Players bound to a marine in the engine, each with the id of the mobj it drives.
 * {@link #SERVER} is the server's roster: DoomHost fills it as guests take and leave engine
 * player slots, and the item rules read it.
 */
public final class MarineRoster {

    public static final MarineRoster SERVER = new MarineRoster();

    /**
     * Keeps insertion order, so bindings() lists players in the order they were bound. Rebinding a
     * player keeps that player's place.
     */
    private final Map<UUID, Integer> bound = new LinkedHashMap<>();

    private MarineRoster() {}

    public synchronized boolean contains(UUID player) {
        return bound.containsKey(player);
    }

    /** Binds the player to its mobj, replacing an earlier binding. */
    public synchronized void bind(UUID player, int mobjId) {
        bound.put(player, mobjId);
    }

    public synchronized void unbind(UUID player) {
        bound.remove(player);
    }

    /** A copy of the bindings, in the order they were made. */
    public synchronized Map<UUID, Integer> bindings() {
        // Returns a copy, so callers can iterate it without holding the lock while bindings
        // change.
        return new LinkedHashMap<>(bound);
    }
}
