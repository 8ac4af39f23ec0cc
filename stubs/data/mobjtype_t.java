package data;

/**
 * Stand-in for the Doom engine's thing types: the types the mod's code names, plus
 * {@link #MT_THING}, the stand-in's own entry for the map's things. A type's
 * ordinal is its index in {@link info#mobjinfo}.
 */
public enum mobjtype_t {
    MT_PLAYER, MT_THING, MT_SKULL, MT_FATSHOT, MT_BOSSTARGET, MT_SPAWNSHOT, MT_SPAWNFIRE
}
