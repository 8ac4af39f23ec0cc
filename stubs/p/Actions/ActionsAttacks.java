package p.Actions;

import doom.player_t;

import p.mobj_t;

/** Stand-in for the Doom engine's attacks. The stand-in has no damage rules beyond health arithmetic. */
public interface ActionsAttacks extends ActionsSectors {

    default ActionsAttacks getAttacks() {
        return this;
    }

    /** No line of fire is traced: nothing is found and the slope is level. */
    default int AimLineAttack(mobj_t shooter, long angle, int distance) {
        contextRequire(KEY_SPAWN).linetarget = null;
        return 0;
    }

    /** No blast is spread. */
    default void RadiusAttack(mobj_t spot, mobj_t source, int damage) {
    }

    /** Health arithmetic only; a player in god mode takes none. */
    default void DamageMobj(mobj_t target, mobj_t inflictor, mobj_t source, int damage) {
        if (target.player != null && (target.player.cheats & player_t.CF_GODMODE) != 0) return;
        target.health -= damage;
    }
}
