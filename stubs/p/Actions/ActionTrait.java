package p.Actions;

import data.mobjtype_t;

import doom.DoomMain;
import doom.thinker_t;

import java.util.function.Supplier;

import p.LevelLoader;
import p.mobj_t;

import rr.SceneRenderer;

/**
 * Stand-in for the base of the Doom engine's action interfaces: the engine, its level, the
 * thinker ring, spawning, sound and per-level context objects.
 */
public interface ActionTrait {

    /** Names a per-level context object and makes it on first use. */
    final class ContextKey<T> {
        final Supplier<T> make;

        public ContextKey(Supplier<T> make) {
            this.make = make;
        }
    }

    DoomMain<?, ?> DOOM();

    <T> T contextRequire(ContextKey<T> key);

    thinker_t getThinkerCap();

    mobj_t SpawnMobjNum(int x, int y, int z, int type);

    default mobj_t SpawnMobj(int x, int y, int z, mobjtype_t type) {
        return SpawnMobjNum(x, y, z, type.ordinal());
    }

    default LevelLoader levelLoader() {
        return DOOM().levelLoader;
    }

    default SceneRenderer sceneRenderer() {
        return DOOM().sceneRenderer;
    }

    default int P_Random() {
        return DOOM().random.P_Random();
    }

    /** No sound: the stand-in plays nothing. */
    default void StartSound(mobj_t origin, int sound) {
    }
}
