/*
 * Boots the engine on a warped map and waits until it is RUNNING with mobjs loaded. It then wraps
 * Engine.TIC_TAP so check runs once on the game thread, ahead of the normal tic. check lists boss
 * targets from the thinker ring, reads the brain context's private fields by reflection, and
 * drives three paths: a direct A_BrainAwake, the same action through a weapon psprite, and
 * A_SpawnFly on a hand-built friendly cube. Every mismatch lands in one shared failure list, and
 * the exit code is 0 on pass, 1 on failure, 2 or 3 when the engine or map never comes up.
 */
package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.engine.DoomHost;
import com.obvero.lattedoom.engine.WorldSnapshot;

import data.info;
import data.mobjtype_t;
import data.state_t;

import doom.DoomMain;
import doom.player_t;
import doom.thinker_t;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import mochadoom.Engine;

import p.Actions.ActiveStates.MonsterStates.HorrendousVisages;
import p.ActiveStates;
import p.mobj_t;

/**
 * The brain gates, run on a map with more than 32 boss targets.
 *
 * 1. Monster context. A_BrainAwake on a boss target must scan every target in
 *    thinker order, leave the cursor at 0 and reset the easy toggle.
 * 2. Weapon frame. The brain state is fetched out of the DEHACKED tables and
 *    driven through the player's psprite setter, which runs the engine's own
 *    action. It must not move the cursor, rebuild the target list or touch
 *    the easy toggle.
 * 3. A friendly cube. A_SpawnFly on a cube carrying the friend bit must spawn
 *    a monster that keeps it.
 */
public final class BrainProbe {

    /**
     * Arguments are the iwad, then an optional warp map (default "18") and weapon state index
     * (default 39). Any further arguments are pwads, all placed after a single -file flag, so five
     * arguments add two files.
     */
    public static void main(String[] args) throws Exception {
        Path iwad = Path.of(args[0]);
        String warp = args.length > 1 ? args[1] : "18";
        int weaponState = args.length > 2 ? Integer.parseInt(args[2]) : 39;

        List<String> boot = new ArrayList<>(List.of("-warp", warp, "-skill", "4", "-nomusic"));
        if (args.length > 3) {
            boot.add("-file");
            for (int i = 3; i < args.length; i++) boot.add(args[i]);
        }
        DoomHost host = DoomHost.boot(iwad, Path.of("doom-data"), boot,
            () -> System.out.println("[brain] engine quit"),
            t -> { System.out.println("[brain] engine CRASHED: " + t); t.printStackTrace(); });

        // Only the BOOTING state is waited on, for up to 60 seconds; any other state, such as a
        // quit or crash, fails at once with exit 2.
        long deadline = System.currentTimeMillis() + 60_000;
        while (host.state() == DoomHost.State.BOOTING && System.currentTimeMillis() < deadline) Thread.sleep(100);
        if (host.state() != DoomHost.State.RUNNING) {
            System.out.println("RESULT: FAIL, engine did not reach RUNNING");
            System.exit(2);
        }
        WorldSnapshot s = null;
        deadline = System.currentTimeMillis() + 60_000;
        // Polls every 200 ms, for up to 60 seconds, until a snapshot reports at least one mobj.
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            s = host.worldSnapshot();
            if (s != null && s.mobjCount > 0) break;
        }
        if (s == null) {
            System.out.println("RESULT: FAIL, map did not load");
            System.exit(3);
        }
        System.out.printf("[brain] map %d loaded, mobjs=%d, weapon state %d%n", s.map, s.mobjCount, weaponState);
        host.setPlayerHealth(100);

        // Drive the engine's own weapon frame from the game thread, so access
        // to the thinker ring and psprites is single-threaded like real play.
        List<String> fails = new CopyOnWriteArrayList<>();
        StringBuilder info = new StringBuilder();
        // The previous tap is kept and run after the probe on every tic, so the engine's own
        // per-tic work never stops.
        Runnable original = Engine.TIC_TAP;
        AtomicBoolean done = new AtomicBoolean();
        Engine.TIC_TAP = () -> {
            if (!done.get()) {
                try {
                    check(weaponState, fails, info);
                } catch (Throwable t) {
                    fails.add("probe threw " + t);
                    t.printStackTrace();
                }
                // The flag is set even when check throws, so main stops waiting and reports the
                // caught throwable as a failure.
                done.set(true);
            }
            original.run();
        };
        deadline = System.currentTimeMillis() + 20_000;
        while (!done.get() && System.currentTimeMillis() < deadline) Thread.sleep(100);
        if (!done.get()) {
            System.out.println("RESULT: FAIL, the tic tap never ran");
            System.exit(3);
        }
        System.out.print(info);

        // Lets the engine keep ticking for two seconds after the probe, so a crash or lost map
        // shows up in the state check below.
        Thread.sleep(2000);
        WorldSnapshot after = host.worldSnapshot();
        if (host.state() != DoomHost.State.RUNNING || after == null || after.mobjCount == 0) {
            fails.add("the game did not stay sane after driving the weapon state");
        }

        for (String f : fails) System.out.println("  FAIL: " + f);
        System.out.println("RESULT: " + (fails.isEmpty() ? "PASS" : "FAIL"));
        host.terminate();
        System.exit(fails.isEmpty() ? 0 : 1);
    }

    /**
     * Stops at the first gate whose precondition fails; later gates depend on the brain state the
     * earlier ones leave behind.
     */
    private static void check(int weaponState, List<String> fails, StringBuilder report) throws Exception {
        DoomMain<?, ?> doom = Engine.getEngine().getDOOM();

        List<mobj_t> expected = new ArrayList<>();
        // The thinker ring is circular, with the cap as sentinel. Only P_MobjThinker entries are
        // cast to mobj_t, and the list keeps ring order so it can be compared slot by slot with
        // braintargets.
        for (thinker_t th = doom.actions.getThinkerCap().next; th != doom.actions.getThinkerCap(); th = th.next) {
            if (th.thinkerFunction == ActiveStates.P_MobjThinker && ((mobj_t) th).type == mobjtype_t.MT_BOSSTARGET) {
                expected.add((mobj_t) th);
            }
        }
        report.append(String.format("[brain] boss targets on map: %d%n", expected.size()));
        // The map needs strictly more than 32 targets; a map with exactly 32 fails here.
        if (expected.size() <= 32) {
            fails.add("only " + expected.size() + " boss targets, the map cannot exercise the 32-spot limit");
            return;
        }

        Object brain = doom.actions.contextRequire(HorrendousVisages.KEY_BRAIN);
        // These names must match the brain context's declared fields exactly, or field throws and
        // the probe reports the throwable.
        Field fTargets = field(brain, "braintargets");
        Field fNum = field(brain, "numbraintargets");
        Field fOn = field(brain, "braintargeton");
        Field fEasy = field(brain, "easy");

        // The monster-context awake scans the map and resets the brain state.
        fEasy.setInt(brain, 1);
        try {
            doom.actions.A_BrainAwake(expected.get(0));
        } catch (Throwable t) {
            fails.add("monster-context A_BrainAwake threw " + t);
            return;
        }
        mobj_t[] targets = (mobj_t[]) fTargets.get(brain);
        int num = fNum.getInt(brain);
        report.append(String.format("[brain] scan found %d, store holds %d slots%n", num, targets.length));
        if (num != expected.size()) {
            fails.add("scan found " + num + " targets, thinker walk found " + expected.size());
        }
        // Compares only up to the smaller count, so a count mismatch, already reported, cannot
        // index past either list.
        for (int i = 0; i < Math.min(num, expected.size()); i++) {
            if (targets[i] != expected.get(i)) {
                fails.add("target " + i + " is not the thinker-order mobj");
                break;
            }
        }
        if (fOn.getInt(brain) != 0) {
            fails.add("monster-context awake left the cursor at " + fOn.getInt(brain));
        }
        if (fEasy.getInt(brain) != 0) {
            fails.add("monster-context awake did not reset the easy toggle");
        }

        // weaponState must be a valid index into info.states; otherwise the array access throws
        // and the tap records it.
        state_t st = info.states[weaponState];
        if (st.action != ActiveStates.A_BrainAwake) {
            fails.add("state " + weaponState + " carries " + st.action + ", not A_BrainAwake; the DEHACKED tables did not load");
            return;
        }

        // A shot is in flight, and the targets must not move under the cube.
        fOn.setInt(brain, 5);
        fEasy.setInt(brain, 1);

        player_t player = doom.players[0];
        try {
            player.SetPspriteNum(player_t.ps_weapon, weaponState);
        } catch (Throwable t) {
            fails.add("driving weapon state " + weaponState + " threw " + t);
            return;
        }
        report.append(String.format("[brain] weapon state driven, cursor=%d targets=%d%n",
            fOn.getInt(brain), fNum.getInt(brain)));
        if (fOn.getInt(brain) != 5) {
            fails.add("the weapon-frame awake moved the cube cursor from 5 to " + fOn.getInt(brain));
        }
        if (fNum.getInt(brain) != num) {
            fails.add("the weapon-frame awake rebuilt the target list");
        }
        if (fEasy.getInt(brain) != 1) {
            fails.add("the weapon-frame awake touched the easy toggle");
        }

        // Now spawn a friendly cube aimed at the last spot and run A_SpawnFly
        // on it; the monster it leaves behind must keep the friend bit.
        fOn.setInt(brain, 0);
        fEasy.setInt(brain, 0);
        // An identity set of every existing mobj lets the monster spawned by the cube be told
        // apart from everything already on the map.
        Set<mobj_t> before = Collections.newSetFromMap(new IdentityHashMap<>());
        for (thinker_t th = doom.actions.getThinkerCap().next; th != doom.actions.getThinkerCap(); th = th.next) {
            if (th.thinkerFunction == ActiveStates.P_MobjThinker) before.add((mobj_t) th);
        }
        mobj_t spot = expected.get(expected.size() - 1);
        // The cube sits on the last target and aims at it, so A_SpawnFly treats that target as its
        // destination.
        mobj_t cube = doom.actions.SpawnMobj(spot.x, spot.y, spot.z, mobjtype_t.MT_SPAWNSHOT);
        cube.target = spot;
        // friend bit
        cube.flags = cube.flags | 0x400000000L;
        // A_SpawnFly counts reactiontime down and acts only when it reaches zero, so 1 makes this
        // single call spawn.
        cube.reactiontime = 1;
        try {
            doom.actions.A_SpawnFly(cube);
        } catch (Throwable t) {
            fails.add("A_SpawnFly threw " + t);
            return;
        }
        mobj_t spawned = null;
        // Any new mobj that is neither the cube nor MT_SPAWNFIRE counts as the spawned monster; if
        // several qualify, the last one in ring order wins.
        for (thinker_t th = doom.actions.getThinkerCap().next; th != doom.actions.getThinkerCap(); th = th.next) {
            if (th.thinkerFunction != ActiveStates.P_MobjThinker) continue;
            mobj_t mo = (mobj_t) th;
            if (mo != cube && !before.contains(mo) && mo.type != mobjtype_t.MT_SPAWNFIRE) spawned = mo;
        }
        if (spawned == null) {
            fails.add("the friendly cube's A_SpawnFly left no monster behind");
        } else {
            report.append(String.format("[brain] friendly cube spawned %s, friend bit %s%n",
                spawned.type, (spawned.flags & 0x400000000L) != 0L ? "kept" : "LOST"));
            if ((spawned.flags & 0x400000000L) == 0L) {
                fails.add("the spawned " + spawned.type + " lost the cube's friendliness");
            }
        }
    }

    /**
     * Looks only at fields declared on the object's own class, not on its superclasses, and opens
     * each one for reflective reads and writes.
     */
    private static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /**
     * Holds only static entry points and is never instantiated.
     */
    private BrainProbe() {
    }
}
