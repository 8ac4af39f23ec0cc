package p;

import doom.player_t;

import p.Actions.ActionsMbf;

/**
 * Stand-in for the Doom engine's code pointer list: every pointer name the mod's code uses, plus
 * {@link #NOP} and the mobj thinker. Each MBF pointer dispatches to its {@link ActionsMbf} default
 * method; of the vanilla ones, those the stand-in has a member for dispatch to it and the rest are
 * names only (the stand-in has no game rules to run).
 */
public enum ActiveStates {
    NOP, P_MobjThinker,

    A_Detonate(true, ActionsMbf::A_Detonate), A_Mushroom(true, ActionsMbf::A_Mushroom),
    A_Spawn(true, ActionsMbf::A_Spawn), A_Turn(true, ActionsMbf::A_Turn), A_Face(true, ActionsMbf::A_Face),
    A_Scratch(true, ActionsMbf::A_Scratch), A_PlaySound(true, ActionsMbf::A_PlaySound),
    A_RandomJump(true, ActionsMbf::A_RandomJump), A_LineEffect(true, ActionsMbf::A_LineEffect),
    A_Die(true, ActionsMbf::A_Die), A_Stop(true, ActionsMbf::A_Stop),
    A_BetaSkullAttack(true, ActionsMbf::A_BetaSkullAttack), A_FireOldBFG(true, ActionsMbf::A_FireOldBFG),

    A_FaceTarget(false, ActionsMbf::A_FaceTarget), A_BrainAwake(false, ActionsMbf::A_BrainAwake),
    A_SpawnFly(false, ActionsMbf::A_SpawnFly),

    /**
     * These carry no action, so run does nothing for them, whereas the engine runs the game rule.
     */
    A_Chase, A_Look, A_Fall, A_Scream, A_Pain, A_Explode, A_KeenDie, A_BrainSpit, A_SargAttack,
    A_ReFire, A_FirePistol, A_FireShotgun, A_FireCGun, A_FirePlasma, A_FireBFG, A_BFGsound;

    /** A pointer on a thing frame. */
    public interface MobjAction {
        void run(ActionsMbf a, mobj_t actor);
    }

    /** A pointer on a weapon frame. */
    public interface WeaponAction {
        void run(ActionsMbf a, player_t player, pspdef_t psp);
    }

    private final boolean mbf;
    private final MobjAction mobj;
    private final WeaponAction weapon;

    ActiveStates() {
        this(false, null, null);
    }

    ActiveStates(boolean mbf, MobjAction mobj) {
        this(mbf, mobj, null);
    }

    ActiveStates(boolean mbf, WeaponAction weapon) {
        this(mbf, null, weapon);
    }

    ActiveStates(boolean mbf, MobjAction mobj, WeaponAction weapon) {
        this.mbf = mbf;
        this.mobj = mobj;
        this.weapon = weapon;
    }

    /** An MBF pointer, dispatching to ActionsMbf. */
    public boolean isMbf() {
        return mbf;
    }

    public boolean isWeapon() {
        return weapon != null;
    }

    /** Runs the pointer on a thing frame; a weapon pointer there does nothing. */
    public void run(ActionsMbf a, mobj_t actor) {
        if (mobj != null) mobj.run(a, actor);
    }

    /** Runs the pointer on a weapon frame; a thing pointer there runs on the player's mobj. */
    public void run(ActionsMbf a, player_t player, pspdef_t psp) {
        if (weapon != null) {
            weapon.run(a, player, psp);
        } else if (mobj != null && player.mo != null) {
            mobj.run(a, player.mo);
        }
    }
}
