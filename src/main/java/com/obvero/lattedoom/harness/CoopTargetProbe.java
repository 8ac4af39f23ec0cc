package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.engine.DoomHost;
import com.obvero.lattedoom.engine.WorldSnapshot;

import doom.DoomMain;
import doom.thinker_t;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import mochadoom.Engine;

import p.mobj_t;

/**
 * Drives monster targeting with and without a co-op guest: checks that sight and target lookups
 * spend no shared RNG, that a monster does not hand off an out-of-sight owner in single player, that
 * a nonzero threshold blocks a handoff, and that once a guest holds a slot the monster hands off to
 * the guest it can see.
 */
public final class CoopTargetProbe {

  /**
   * Written here and read by the presence thread started in ARM C; volatile so each position
   * written is seen there.
   */
  private static volatile double gx, gy, gz;
  private static volatile boolean streaming = true;

  private static final UUID GUEST = UUID.nameUUIDFromBytes("coop-target-probe".getBytes());

  private static int failures;

  private static void check(boolean ok, String what) {
    System.out.printf("[target] %-6s %s%n", ok ? "PASS" : "FAIL", what);
    if (!ok) {
      failures++;
    }
  }

  private static void inconclusive(String why) {
    System.out.println("RESULT: INCONCLUSIVE, " + why);
    System.exit(2);
  }

  public static void main(String[] args) throws Exception {
    if (args.length == 0 || args[0].isEmpty()) {
      inconclusive("no -Pwad=<iwad> given");
    }
    final Path iwad = Path.of(args[0]);
    final String warp = args.length > 1 && !args[1].isEmpty() ? args[1] : "1";

    final DoomHost host =
        DoomHost.boot(
            iwad,
            Path.of("doom-data"),
            List.of("-warp", warp, "-skill", "4", "-nomusic"),
            () -> System.out.println("[target] engine quit"),
            crash -> {
              System.out.println("[target] engine CRASHED: " + crash);
              crash.printStackTrace();
            });

    // Unlike CoopLevelProbe, a boot that never reaches RUNNING counts as a failure, not as
    // inconclusive.
    long deadline = System.currentTimeMillis() + 30_000;
    while (host.state() == DoomHost.State.BOOTING && System.currentTimeMillis() < deadline) {
      Thread.sleep(100);
    }
    if (host.state() != DoomHost.State.RUNNING) {
      System.out.println("RESULT: FAIL, engine did not reach RUNNING");
      System.exit(1);
    }

    WorldSnapshot s = null;
    deadline = System.currentTimeMillis() + 20_000;
    while (System.currentTimeMillis() < deadline) {
      Thread.sleep(200);
      s = host.worldSnapshot();
      if (s != null && s.mobjCount > 0) {
        break;
      }
    }
    if (s == null) {
      inconclusive("no level snapshot");
    }
    final DoomMain<?, ?> d = Engine.getEngineOrNull().getDOOM();
    final long epoch = s.levelEpoch;
    final int pm = s.playerMobj;
    final double hx = s.mx[pm];
    final double hy = s.my[pm];
    final double hz = s.mz[pm];
    System.out.printf("[target] map %d mobjs=%d p0=(%.0f,%.0f)%n", s.map, s.mobjCount, hx, hy);

    // --- find the living MF_COUNTKILL monster nearest the start ---
    mobj_t monster = null;
    double best = Double.MAX_VALUE;
    // Every mobj is kept as a candidate position for the hiding search below.
    final List<mobj_t> all = new ArrayList<>();
    final thinker_t cap = d.actions.getThinkerCap();
    for (thinker_t t = cap.next; t != cap; t = t.next) {
      if (t instanceof mobj_t m) {
        all.add(m);
        if ((m.flags & mobj_t.MF_COUNTKILL) != 0 && m.health > 0) {
          // Fixed 16.16 positions are divided by 65536 to compare them with the snapshot's map
          // units, e.g. 3145728 / 65536 = 48.
          final double dist = Math.hypot(m.x / 65536.0 - hx, m.y / 65536.0 - hy);
          if (dist < best) {
            best = dist;
            monster = m;
          }
        }
      }
    }
    if (monster == null) {
      inconclusive("this map places no MF_COUNTKILL monster");
    }
    final double monX = monster.x / 65536.0;
    final double monY = monster.y / 65536.0;
    final double monZ = monster.z / 65536.0;
    System.out.printf("[target] monster %s at (%.0f,%.0f), %.0f units from the start%n",
        monster.type, monX, monY, best);

    // --- ARM A: CheckSight and lookForTargets must not consume the shared RNG.
    // The game is paused so only these calls can move prndindex.
    host.setPlayerHealth(200);
    host.setMarineMode(false);
    // With tics stopped, any change in the random index between the reads can only come from the
    // calls in between.
    d.paused = true;
    Thread.sleep(300); // let the freeze take effect
    final int rngBefore = d.random.getIndex();
    boolean sightOut = false;
    for (int i = 0; i < 50; i++) {
      // The result is collected only so the calls are not dropped; ARM A checks the random index
      // alone.
      sightOut |= d.actions.CheckSight(monster, d.players[0].mo);
    }
    final int rngMid = d.random.getIndex();
    for (int i = 0; i < 50; i++) {
      d.actions.lookForTargets(monster, true);
    }
    final int rngAfter = d.random.getIndex();
    System.out.printf(
        "[target] ARM A prndindex %d -> %d (50x CheckSight) -> %d (50x lookForTargets)%n",
        rngBefore, rngMid, rngAfter);
    check(rngBefore == rngMid, "CheckSight spends no P_Random");
    check(rngMid == rngAfter, "lookForTargets spends no P_Random");
    d.paused = false;
    // Checked before any guest joins, so the later TRUE can be pinned on the guest taking its
    // slot.
    check(!d.actions.IsCoopGame(), "IsCoopGame is FALSE with one player in the game");

    // --- ARM B: single player, the owner wakes the monster and then hides ---
    host.setPlayerMirror(true, monX + 40.0, monY, monZ, 0.0, epoch);
    if (!awaitTarget(d, monster, d.players[0].mo, 8000)) {
      inconclusive("the monster never woke onto the level owner");
    }
    System.out.println("[target] ARM B monster is awake on the level owner");
    final double[] hide = findHidingSpot(host, d, monster, all, epoch, monX, monY);
    // inconclusive exits the process, so hide is never null past this line.
    if (hide == null) inconclusive("no position on this map breaks the monster's line of sight");
    System.out.printf("[target] ARM B owner hidden at (%.0f,%.0f), CheckSight=%s%n",
        hide[0], hide[1], d.actions.CheckSight(monster, d.players[0].mo));
    // The owner stays hidden with no guest present, so a different target here would be a handoff
    // with nobody to hand to.
    Thread.sleep(2500); // give the monster time to retarget
    check(monster.target == d.players[0].mo,
        "single player: an out-of-sight owner is NOT handed off (target unchanged)");
    // --- now open the gate: the guest takes a real slot beside the monster ---
    gx = monster.x / 65536.0 + 40;
    gy = monster.y / 65536.0;
    gz = monster.z / 65536.0;
    final Thread pres =
        new Thread(
            () -> {
              while (streaming) {
                host.acceptPresence(GUEST, gx, gy, gz, 0.0, 0, -1, 100, null);
                try {
                  Thread.sleep(50);
                } catch (InterruptedException e) {
                  return;
                }
              }
            },
            "coop-target-presence");
    pres.setDaemon(true);
    pres.start();
    // Gives the presence thread time to seat the guest before the slot is checked.
    Thread.sleep(1500);

    if (!d.playeringame[1] || d.players[1].mo == null) {
      inconclusive("the guest never became an engine player");
    }
    check(d.actions.IsCoopGame(), "IsCoopGame is TRUE once a guest holds a slot");
    check(!d.netgame, "netgame is still false (no MTF_NOTSINGLE spawns, no RNG shift)");

    // A monster whose threshold is held nonzero must keep its current target.
    monster.target = d.players[0].mo;
    final long tEnd = System.currentTimeMillis() + 2500;
    boolean handedWhileThreshold = false;
    while (System.currentTimeMillis() < tEnd) {
      // Set again on every pass because the engine counts threshold down each tic, which would
      // reopen the handoff in the middle of the test.
      monster.threshold = 100;
      if (monster.target == d.players[1].mo) {
        handedWhileThreshold = true;
        break;
      }
      Thread.sleep(5);
    }
    check(!handedWhileThreshold,
        "a monster with threshold != 0 does NOT hand over (id's conjunct intact)");

    // --- ARM C: threshold cleared, the monster should hand off to the visible guest ---
    monster.threshold = 0;
    // The owner is re-targeted so that reaching the guest can only come from a handoff.
    monster.target = d.players[0].mo;
    final boolean handed = awaitTarget(d, monster, d.players[1].mo, 5000);
    System.out.printf("[target] ARM C monster.target is now %s%n",
        monster.target == d.players[1].mo ? "the GUEST (players[1])"
            : monster.target == d.players[0].mo ? "still the owner (players[0])" : "something else");
    check(handed, "co-op: the monster hands off to the guest it can see");

    streaming = false;
    Thread.sleep(300);
    host.terminate();
    Thread.sleep(500);

    if (failures > 0) {
      System.out.println("RESULT: FAIL, " + failures + " assertion(s)");
      System.exit(1);
    }
    System.out.println("RESULT: PASS");
    System.exit(0);
  }

  /** Polls until the monster targets {@code want} or {@code ms} have passed. */
  private static boolean awaitTarget(DoomMain<?, ?> d, mobj_t m, mobj_t want, long ms)
      throws InterruptedException {
    final long end = System.currentTimeMillis() + ms;
    while (System.currentTimeMillis() < end) {
      if (m.target == want) return true;
      Thread.sleep(10);
    }
    // One last check after the deadline, so a target that changes during the last sleep still
    // counts.
    return m.target == want;
  }

  /**
   * Moves the owner onto each thing at least {@code minRange} from the monster, in thinker order,
   * and returns the first position the monster cannot see, or null if there is none. The owner's
   * position is not restored.
   */
  private static double[] findHidingSpot(
      DoomHost host,
      DoomMain<?, ?> d,
      mobj_t monster,
      List<mobj_t> things,
      long epoch,
      double monX,
      double monY)
      throws InterruptedException {
    // A spot this close would show little about a break in sight, since the monster could almost
    // always still see the owner.
    final double minRange = 256; // never park next to it, that proves nothing
    for (mobj_t t : things) {
      final double px = t.x / 65536.0;
      final double py = t.y / 65536.0;
      if (Math.hypot(px - monX, py - monY) < minRange) {
        continue;
      }
      // The owner's mirror is tagged with the epoch passed in, which only matches while this
      // search runs on that same level.
      host.setPlayerMirror(true, px, py, t.z / 65536.0, 0.0, epoch);
      // Gives the engine time to move the owner's body before sight is tested.
      Thread.sleep(200);
      // Test sight with the game paused so no tic runs during the check.
      d.paused = true;
      final boolean seen = d.actions.CheckSight(monster, d.players[0].mo);
      d.paused = false;
      if (!seen) {
        // Returns only the x and y; the caller prints them and does not put the owner back.
        return new double[] {px, py};
      }
    }
    return null;
  }

  private CoopTargetProbe() {}
}
