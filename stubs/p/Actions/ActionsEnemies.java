package p.Actions;

import p.mobj_t;

/** Stand-in for the Doom engine's monster helpers. The stand-in has no sight or targeting rules. */
public interface ActionsEnemies extends ActionTrait {

    default void A_FaceTarget(mobj_t actor) {
        if (actor.target == null) return;
        actor.angle = sceneRenderer().PointToAngle2(actor.x, actor.y, actor.target.x, actor.target.y);
    }

    default boolean CheckMeleeRange(mobj_t actor) {
        return false;
    }

    default boolean CheckSight(mobj_t looker, mobj_t target) {
        return false;
    }

    default boolean lookForTargets(mobj_t actor, boolean allaround) {
        return false;
    }

    /** More than one player in the game. */
    default boolean IsCoopGame() {
        int n = 0;
        for (boolean in : DOOM().playeringame) {
            if (in) n++;
        }
        return n > 1;
    }
}
