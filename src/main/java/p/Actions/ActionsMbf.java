package p.Actions;

import data.Tables;
import data.info;
import data.mobjtype_t;
import data.sounds;

import deh.DehState;

import doom.items;
import doom.player_t;

import m.fixed_t;

import p.Actions.ActiveStates.Ai;
import p.MapUtils;
import p.mobj_t;
import p.pspdef_t;

import rr.line_t;

import utils.C2JUtils;

/**
 * MBF action pointers and the helpers they need.
 */
public interface ActionsMbf extends ActionsAttacks, ActionsMissiles, ActionsEnemies, ActionsMoveEvents, ActionsUseEvents,
        Ai {

    // mobj type numbers of the two plasma spheres fired by A_FireOldBFG
    int MT_PLASMA1 = 140;
    int MT_PLASMA2 = 141;

    /** Detonate: splash damage using the actor's damage value. */
    default void A_Detonate(mobj_t actor) {
        RadiusAttack(actor, actor.target, actor.info.damage);
    }

    /** Explode the walls of the fireball. */
    default void A_Mushroom(mobj_t actor) {
        int damage = actor.info.damage;
        RadiusAttack(actor, actor.target, 128);
        // Debris is placed on a grid every 8 units from -damage to +damage on each axis, so a
        // damage of 16 gives 5 x 5 = 25 missiles; a damage of 0 gives one missile aimed at the
        // actor's own position.
        for (int i = -damage; i <= damage; i += 8)
            for (int j = -damage; j <= damage; j += 8) {
                // Target height rises with horizontal distance (shifted by 18 rather than
                // FRACBITS, so four times the distance), so outer pieces are thrown higher and the
                // spray forms a dome.
                mobj_t mo = spawnMissileAt(actor, actor.x + (i << fixed_t.FRACBITS),
                        actor.y + (j << fixed_t.FRACBITS),
                        actor.z + (MapUtils.AproxDistance(i, j) << 18), mobjtype_t.MT_FATSHOT);
                if (mo != null) {
                    // Halving all three momentum components keeps the dome shape while slowing
                    // every piece.
                    mo.momx >>= 1;
                    mo.momy >>= 1;
                    mo.momz >>= 1;
                    mo.flags &= ~mobj_t.MF_NOGRAVITY; // Make debris fall under gravity
                }
            }
    }

    /** P_SpawnMissile aimed at an arbitrary point rather than a mobj (Mushroom). */
    default mobj_t spawnMissileAt(mobj_t source, int destX, int destY, int destZ, mobjtype_t type) {
        mobj_t th = SpawnMobj(source.x, source.y, source.z + 32 * fixed_t.FRACUNIT, type);
        if (th == null) return null;
        if (th.info.seeSoundNum() != 0) StartSound(th, th.info.seeSoundNum());

        th.target = source;
        long angle = sceneRenderer().PointToAngle2(source.x, source.y, destX, destY) & 0xffffffffL;
        th.angle = angle & 0xffffffffL;
        th.momx = fixed_t.FixedMul(th.info.speed, Tables.finecosine(angle));
        th.momy = fixed_t.FixedMul(th.info.speed, Tables.finesine(angle));

        // Horizontal distance divided by speed gives the number of tics to arrive; momz spreads
        // the height difference over those tics. The floor of 1 stops a division by zero when the
        // point is closer than one tic of travel.
        int dist = MapUtils.AproxDistance(destX - source.x, destY - source.y) / th.info.speed;
        if (dist < 1) dist = 1;
        th.momz = (destZ - source.z) / dist;

        CheckMissileSpawn(th);
        return th;
    }

    /** Spawn an object with the misc fields giving the type (A_Spawn). */
    default void A_Spawn(mobj_t actor) {
        int type = actor.mobj_state.misc1;
        if (type <= 0) return; // don't generate it if it doesn't exist
        // misc1 is one-based, so type 1 means mobjinfo index 0; the table is grown on demand
        // before the bounds check below.
        if (type > 0 && (type - 1) >= info.mobjinfo.length)
            DehState.ensureMobjinfo(type - 1);
        // Checked again because growing the table may still leave the index out of range.
        if ((type - 1) >= info.mobjinfo.length) return; // don't generate it if it doesn't exist

        // misc2 is a height offset in whole units, shifted into fixed point.
        mobj_t spawned = SpawnMobjNum(actor.x, actor.y, actor.z + (actor.mobj_state.misc2 << fixed_t.FRACBITS), type - 1);
        if (spawned != null)
            // the spawned object takes over the actor's flag bit 0x400000000
            spawned.flags = (spawned.flags & ~0x400000000L)
                    | (actor.flags & 0x400000000L);
    }

    /** Turn the actor by the given angle in degrees (A_Turn). */
    default void A_Turn(mobj_t actor) {
        actor.angle = (actor.angle + degreesToAngle(actor.mobj_state.misc1)) & 0xffffffffL;
    }

    /** Set the actor to the given angle in degrees (A_Face). */
    default void A_Face(mobj_t actor) {
        actor.angle = degreesToAngle(actor.mobj_state.misc1) & 0xffffffffL;
    }

    /** Converts degrees to a binary angle (full circle = 2^32). */
    default long degreesToAngle(int degrees) {
        // Widening to long before the shift keeps the full 2^32 scale; 90 degrees gives 2^30.
        // Negative degrees give negative values, which callers mask to 32 bits.
        return ((long) degrees << 32) / 360L;
    }

    /** Melee attack that does damage and plays the specified sound (A_Scratch). */
    default void A_Scratch(mobj_t actor) {
        if (actor.target == null) return;
        A_FaceTarget(actor);
        if (!CheckMeleeRange(actor)) return;
        if (isSound(actor.mobj_state.misc2))
            StartSound(actor, actor.mobj_state.misc2);
        DamageMobj(actor.target, actor, actor, actor.mobj_state.misc1);
    }

    /** Play the specified sound (without an origin if misc2 is non-zero) (A_PlaySound). */
    default void A_PlaySound(mobj_t actor) {
        if (isSound(actor.mobj_state.misc1))
            StartSound(actor.mobj_state.misc2 != 0 ? null : actor, actor.mobj_state.misc1);
    }

    /** An actual sound id (0 is not one). */
    default boolean isSound(int id) {
        return id > 0 && id < sounds.S_sfx.length;
    }

    /** Jump to the specified state with the given probability (A_RandomJump). */
    default void A_RandomJump(mobj_t actor) {
        int stateNum = actor.mobj_state.misc1;
        // P_Random is compared against misc2, so misc2 of 0 never jumps and a larger misc2 jumps
        // more often.
        if (stateNum >= 0 && stateNum < info.states.length
                && P_Random() < actor.mobj_state.misc2)
            actor.SetMobjStateNum(stateNum);
    }

    /** Kill the actor by damaging it for its full health (A_Die). */
    default void A_Die(mobj_t actor) {
        DamageMobj(actor, null, null, actor.health);
    }

    /** Stop all momentum (A_Stop). */
    default void A_Stop(mobj_t actor) {
        actor.momx = 0;
        actor.momy = 0;
        actor.momz = 0;
    }

    /** Trigger a linedef special given by misc1 with tag misc2, using a copy of
     * the first linedef of the level (A_LineEffect). */
    default void A_LineEffect(mobj_t actor) {
        int special = actor.mobj_state.misc1;
        if (special == 0) return; // nothing to do
        line_t[] lines = levelLoader().lines;
        if (lines == null || lines.length == 0) return;

        // Specials change the copy rather than the level's first line, whose geometry only stands
        // in for a real line.
        line_t junk = copyOfLine(lines[0]);
        junk.special = (short) special;
        junk.tag = (short) actor.mobj_state.misc2;

        player_t saved = actor.player;
        // the line specials expect a player; use a temporary one
        actor.player = scratchPlayer();
        // The finally block restores the actor's own player even if the special throws.
        try {
            // A use trigger is tried first; only if that does not fire is it run as a walk-over
            // crossing on side 0.
            if (!UseSpecialLine(actor, junk, false)) {
                CrossSpecialLine(junk, 0, actor);
            }
        } finally {
            actor.player = saved;
        }

        // keep the special the line was left with
        actor.mobj_state.misc1 = junk.special;
    }

    default player_t scratchPlayer() {
        player_t scratch = new player_t(DOOM());
        scratch.health[0] = 100;
        return scratch;
    }

    default line_t copyOfLine(line_t src) {
        line_t c = new line_t();
        c.v1 = src.v1;
        c.v2 = src.v2;
        c.v1x = src.v1x;
        c.v1y = src.v1y;
        c.v2x = src.v2x;
        c.v2y = src.v2y;
        c.dx = src.dx;
        c.dy = src.dy;
        c.flags = src.flags;
        c.special = src.special;
        c.tag = src.tag;
        c.sidenum[0] = src.sidenum[0];
        c.sidenum[1] = src.sidenum[1];
        System.arraycopy(src.bbox, 0, c.bbox, 0, src.bbox.length);
        c.slopetype = src.slopetype;
        c.frontsector = src.frontsector;
        c.backsector = src.backsector;
        c.frontsectorid = src.frontsectorid;
        c.backsectorid = src.backsectorid;
        return c;
    }

    /** Beta BFG: fires a volley of the two plasma sphere types (A_FireOldBFG). */
    default void A_FireOldBFG(player_t player, pspdef_t psp) {
        // Both plasma types must exist in mobjinfo before SpawnMobjNum is given these numbers.
        DehState.ensureMobjinfo(MT_PLASMA2);

        player.ammo[items.weaponinfo[player.readyweapon.ordinal()].ammo.ordinal()]--;

        player.extralight = 2;

        for (int type = MT_PLASMA1; type <= MT_PLASMA2; type++) {
            ActionsSectors.Spawn sp = contextRequire(KEY_SPAWN); // for aiming
            mobj_t mo = player.mo;
            long angle = mo.angle;
            // Spread: (0..127 - 64) steps of 1398101 on yaw and 1677721 on pitch around a base of
            // 2^30, so each sphere leaves with its own random offset.
            long missileAngle = (((P_Random() & 0x7f) - 64) * 1398101L + angle) & 0xffffffffL;
            long missilePitch = (((P_Random() & 0x7f) - 64) * 1677721L + 1073741824L) & 0xffffffffL;

            // aim straight ahead, then slightly to either side
            int slope = getAttacks().AimLineAttack(mo, angle, 67108864);

            if (!C2JUtils.eval(sp.linetarget)) {
                // Tries 2^26 to one side, then 2^27 back, landing 2^26 to the other side of the
                // original heading.
                angle = (angle + 67108864L) & 0xffffffffL;
                slope = getAttacks().AimLineAttack(mo, angle, 67108864);
            }
            if (!C2JUtils.eval(sp.linetarget)) {
                angle = (angle - 134217728L) & 0xffffffffL;
                slope = getAttacks().AimLineAttack(mo, angle, 67108864);
            }
            if (!C2JUtils.eval(sp.linetarget)) {
                slope = 0;
                angle = mo.angle;
            }

            // Only the change made by autoaim is added to the random yaw, so the spread is kept
            // around the chosen target.
            missileAngle = (missileAngle + angle - mo.angle) & 0xffffffffL;
            missilePitch = (missilePitch + slopeToAngle(slope)) & 0xffffffffL;

            // psp.sy lowers the launch point as the weapon sprite bobs down.
            mobj_t th = SpawnMobjNum(mo.x, mo.y, mo.z + 62 * fixed_t.FRACUNIT - psp.sy, type);
            if (th != null) {
                th.target = mo;
                th.angle = missileAngle;
                th.momx = Tables.finecosine(missileAngle) * 25;
                th.momy = Tables.finesine(missileAngle) * 25;
                // The pitch is converted to a fine-table index with the same shift used for
                // angles.
                th.momz = Tables.finetangent[(int) (missilePitch >>> Tables.ANGLETOFINESHIFT)] * 25;
                CheckMissileSpawn(th);
            }
        }
    }

    /** Converts a fixed-point slope to an angle using the tantoangle table. */
    default long slopeToAngle(int slope) {
        // Shifting by 5 maps the slope to a tantoangle index; clamping keeps steep slopes inside
        // the table.
        int i = Math.min(Math.abs(slope) >> 5, Tables.tantoangle.length - 1);
        return slope < 0 ? (long) -Tables.tantoangle[i] : Tables.tantoangle[i];
    }

    /** Beta lost soul attack (A_BetaSkullAttack). */
    default void A_BetaSkullAttack(mobj_t actor) {
        // Lost souls do not attack other lost souls.
        if (actor.target == null || actor.target.type == mobjtype_t.MT_SKULL) return;
        A_FaceTarget(actor);
        if (actor.info.attackSoundNum() != 0)
            StartSound(actor, actor.info.attackSoundNum());
        // Damage is 1 to 8 times info.damage.
        int damage = (P_Random() % 8 + 1) * actor.info.damage;
        DamageMobj(actor.target, actor, actor, damage);
    }
}
