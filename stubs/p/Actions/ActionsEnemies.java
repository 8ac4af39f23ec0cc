package p.Actions;

import p.mobj_t;

import rr.line_t;
import rr.sector_t;

/**
 * Stand-in for the Doom engine's monster helpers. The stand-in has no sight, targeting or monster
 * movement rules.
 */
public interface ActionsEnemies extends ActionTrait {

    /** The map format's lift line types (lower, wait, raise). */
    int[] LIFT_SPECIALS = {10, 21, 62, 88, 120, 121, 122, 123};

    default void A_FaceTarget(mobj_t actor) {
        if (actor.target == null) return;
        actor.angle = sceneRenderer().PointToAngle2(actor.x, actor.y, actor.target.x, actor.target.y);
    }

    /**
     * Always false here; the engine tests the target's distance against the melee range.
     */
    default boolean CheckMeleeRange(mobj_t actor) {
        return false;
    }

    /**
     * Always false here; the engine traces the line of sight.
     */
    default boolean CheckSight(mobj_t looker, mobj_t target) {
        return false;
    }

    default boolean lookForTargets(mobj_t actor, boolean allaround) {
        return false;
    }

    /** Whether the actor stands in a lift's sector: a line with a lift special carries its tag. */
    default boolean IsOnLift(mobj_t actor) {
        sector_t sec = levelLoader().PointInSector(actor.x, actor.y);
        if (sec == null || sec.tag == 0) return false;
        for (line_t ln : levelLoader().lines) {
            for (int special : LIFT_SPECIALS) {
                if (ln.tag == sec.tag && ln.special == special) return true;
            }
        }
        return false;
    }

    /** A monster's chase step, with its stay-on-lift die: a rule the stand-in does not run. */
    default boolean SmartMove(mobj_t actor) {
        throw new UnsupportedOperationException("SmartMove: the engine stand-in moves no monsters"
                + " (chase step, stay-on-lift die)");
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
