package p.Actions;

import p.mobj_t;

/** Stand-in for the Doom engine's missile actions. */
public interface ActionsMissiles extends ActionTrait {

    /** Missiles are not moved by the stand-in, so a new one is left as spawned. */
    default void CheckMissileSpawn(mobj_t missile) {
    }
}
