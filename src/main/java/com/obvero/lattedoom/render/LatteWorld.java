package com.obvero.lattedoom.render;

/**
 * The Doom level the client shows and its envelope in world units: 28 Doom units to a block,
 * world x = x/28, z = -y/28, height/28. The envelope spans the map's lines and runs from its
 * lowest floor to its highest ceiling.
 */
public final class LatteWorld {

    private static final double UNITS_PER_BLOCK = 28.0;

    /** The shown map with its envelope; null when no level is shown. */
    private record Shown(DoomMap map, double minX, double maxX, double minY, double maxY,
                         double minZ, double maxZ) {}

    /**
     * Map and envelope live in one record read once, so they always belong together.
     */
    private static volatile Shown shown;

    /** Sets the level the client shows; null clears it. */
    public static void show(DoomMap map) {
        if (map == null) {
            shown = null;
            return;
        }
        // A map with no lines leaves min above max, so no position counts as inside.
        int minX = Integer.MAX_VALUE, maxX = Integer.MIN_VALUE;
        int minY = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE;
        for (DoomMap.Line l : map.lines) {
            minX = Math.min(minX, Math.min(l.x1(), l.x2()));
            maxX = Math.max(maxX, Math.max(l.x1(), l.x2()));
            minY = Math.min(minY, Math.min(l.y1(), l.y2()));
            maxY = Math.max(maxY, Math.max(l.y1(), l.y2()));
        }
        int floor = Integer.MAX_VALUE, ceil = Integer.MIN_VALUE;
        for (DoomMap.Sector s : map.sectors) {
            floor = Math.min(floor, s.floor());
            ceil = Math.max(ceil, s.ceil());
        }
        // Doom's y runs north, the world's z south, so the map's y range flips into z.
        shown = new Shown(map, minX / UNITS_PER_BLOCK, maxX / UNITS_PER_BLOCK,
                floor / UNITS_PER_BLOCK, ceil / UNITS_PER_BLOCK,
                -maxY / UNITS_PER_BLOCK, -minY / UNITS_PER_BLOCK);
    }

    /** The level the client shows, or null. */
    public static DoomMap shown() {
        // The field is read once, so the null check and the read see the same record.
        Shown s = shown;
        return s != null ? s.map() : null;
    }

    /** True when the world position lies inside the shown level's envelope; false with none shown. */
    public static boolean insideLevelEnvelope(double x, double y, double z) {
        Shown s = shown;
        return s != null && x >= s.minX() && x <= s.maxX() && y >= s.minY() && y <= s.maxY()
                && z >= s.minZ() && z <= s.maxZ();
    }

    private LatteWorld() {}
}
