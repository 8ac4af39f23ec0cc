/*
 * Runs the MBF action pointers through ActiveStates.run against a thing spawned at the origin. The
 * thing's state carries each pointer's arguments in misc1 and misc2. The size of the thinker ring
 * shows what a pointer spawned, and the newest thinker sits at the cap's prev. A_Spawn grows
 * info.mobjinfo, so the tables are put back after each test.
 */
package p.Actions;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import data.info;
import data.mobjinfo_t;
import data.mobjtype_t;
import data.state_t;

import deh.DehState;

import doom.DoomMain;
import doom.thinker_t;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import p.ActiveStates;
import p.mobj_t;

/** The MBF pointers, reached the way frames reach them: through {@link ActiveStates}. */
class ActionsMbfTest {

    private final ActionFunctions actions = new DoomMain<Void, Void>().actions;

    @AfterEach
    void vanilla() {
        DehState.restoreVanilla();
    }

    private mobj_t actor(int misc1, int misc2) {
        mobj_t mo = actions.SpawnMobj(0, 0, 0, mobjtype_t.MT_THING);
        // A fresh state_t replaces the spawned one, so the arguments land on this thing alone.
        mo.mobj_state = new state_t();
        mo.mobj_state.misc1 = misc1;
        mo.mobj_state.misc2 = misc2;
        return mo;
    }

    private int ringSize() {
        int n = 0;
        // Walks from cap.next round to the cap, and the cap itself is not counted.
        for (thinker_t t = actions.getThinkerCap().next; t != actions.getThinkerCap(); t = t.next) n++;
        return n;
    }

    @Test
    void everyMbfPointerDispatchesToItsDefaultMethod() {
        int mbf = 0;
        for (ActiveStates a : ActiveStates.values()) if (a.isMbf()) mbf++;
        assertEquals(13, mbf);
        mobj_t mo = actor(90, 0);
        mo.momx = mo.momy = mo.momz = 5;
        ActiveStates.A_Stop.run(actions, mo);
        assertEquals(0, mo.momx | mo.momy | mo.momz);
        ActiveStates.A_Turn.run(actions, mo);
        ActiveStates.A_Turn.run(actions, mo);
        // A misc1 of 90 turns by a quarter turn, 2^30, on each run, so two runs give 2^31.
        assertEquals(1L << 31, mo.angle, "two quarter turns");
        mo.mobj_state.misc1 = -90;
        ActiveStates.A_Face.run(actions, mo);
        // A_Face sets the angle outright: -90 becomes 270 degrees, which is 3 times 2^30. A
        // relative turn from 2^31 would have given 2^30 instead.
        assertEquals(3L << 30, mo.angle, "a negative angle wraps into 32 bits");
    }

    @Test
    void mushroomSpraysAGridOfFallingPieces() {
        mobj_t mo = actor(0, 0);
        mo.info = new mobjinfo_t();
        mo.info.damage = 16;
        int before = ringSize();
        ActiveStates.A_Mushroom.run(actions, mo);
        assertEquals(before + 25, ringSize());
        mobj_t last = (mobj_t) actions.getThinkerCap().prev;
        assertEquals(0, last.flags & mobj_t.MF_NOGRAVITY);
        assertSame(mo, last.target);
    }

    @Test
    void spawnGrowsTheThingTableAndPassesTheFriendBit() {
        int len = info.mobjinfo.length;
        mobj_t mo = actor(len + 5, 0);
        // 0x400000000 is bit 34, the FRIEND position in DehLoader's bit table.
        mo.flags = 0x400000000L;
        ActiveStates.A_Spawn.run(actions, mo);
        // Type len + 5 needs index len + 4, so the table grows to len + 5 entries, and type n sits
        // at index n - 1.
        assertEquals(len + 5, info.mobjinfo.length);
        mobj_t spawned = (mobj_t) actions.getThinkerCap().prev;
        assertTrue(spawned != mo && (spawned.flags & 0x400000000L) != 0);
        // type 0 spawns nothing
        int before = ringSize();
        mo.mobj_state.misc1 = 0;
        ActiveStates.A_Spawn.run(actions, mo);
        assertEquals(before, ringSize());
    }

    @Test
    void randomJumpWithZeroChanceNeverJumpsAndDieSpendsAllHealth() {
        mobj_t mo = actor(3, 0);
        state_t own = mo.mobj_state;
        // misc1 names the target state and misc2 the chance to jump: 0 never jumps in 50 tries,
        // and 256 always does.
        for (int i = 0; i < 50; i++) ActiveStates.A_RandomJump.run(actions, mo);
        assertSame(own, mo.mobj_state);
        mo.mobj_state.misc2 = 256;
        ActiveStates.A_RandomJump.run(actions, mo);
        assertSame(info.states[3], mo.mobj_state);
        mo.health = 40;
        ActiveStates.A_Die.run(actions, mo);
        assertEquals(0, mo.health);
    }
}
