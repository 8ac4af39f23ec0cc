/*
 * Boots the engine on a chosen IWAD and map and waits for a level that has mobjs in it. A
 * background presence thread then seats a guest in engine slot 1, beside the owner. The probe
 * forces slot 2 into the game with a null mobj for two seconds, checks that the engine keeps
 * ticking, and checks that it later clears that slot while leaving slot 1 seated. It then exits
 * the level ADVANCES times, pressing space until the snapshot's level epoch changes, moves the
 * guest beside each new spawn, and checks re-seating and a USE edge. Exit code 0 means pass, 1
 * means a failed check, and 2 means inconclusive.
 */
package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.engine.DoomHost;
import com.obvero.lattedoom.engine.WorldSnapshot;

import doom.DoomMain;

import g.Signals;

import java.nio.file.Path;
import java.util.List;
import java.util.UUID;

import mochadoom.Engine;

/**
 * Seats a co-op guest, holds an engine player slot with a null mobj, and then exits the level
 * several times with the guest seated. Asserts that the engine survives, that orphaned slots are
 * cleared, that the guest is re-seated with a live body on each new map, and that the guest's USE
 * still reaches the engine.
 */
public final class CoopLevelProbe {

  /**
   * Number of level exits in section 2. Each exit runs three checks, plus a fourth USE check when
   * the guest came back with a body.
   */
  private static final int ADVANCES = 3;

  /**
   * Counts failed checks. Only the main thread changes it, and any nonzero value makes the final
   * exit code 1.
   */
  private static int failures;

  private static void check(boolean ok, String what) {
    System.out.printf("[coopmap] %-6s %s%n", ok ? "PASS" : "FAIL", what);
    if (!ok) {
      failures++;
    }
  }

  /** Where the presence thread places the guest. */
  private static volatile double gx, gy, gz;

  /**
   * Cleared to end the presence loop. It is volatile so the presence thread sees the change
   * without locking.
   */
  private static volatile boolean streaming = true;

  /**
   * nameUUIDFromBytes returns the same UUID for the same bytes, so every presence update names one
   * guest.
   */
  private static final UUID GUEST = UUID.nameUUIDFromBytes("coop-level-probe".getBytes());

  public static void main(String[] args) throws Exception {
    // Exit code 2 marks a run that could test nothing, kept apart from 1 for a failed check.
    if (args.length == 0 || args[0].isEmpty()) {
      System.out.println("RESULT: INCONCLUSIVE, no -Pwad=<iwad> given");
      System.exit(2);
    }
    final Path iwad = Path.of(args[0]);
    // The second argument picks the warp map; a missing or empty value falls back to "1".
    final String warp = args.length > 1 && !args[1].isEmpty() ? args[1] : "1";

    final DoomHost host =
        DoomHost.boot(
            iwad,
            Path.of("doom-data"),
            List.of("-warp", warp, "-skill", "3", "-nomusic", "-nosfx"),
            () -> System.out.println("[coopmap] engine quit"),
            crash -> {
              System.out.println("[coopmap] engine CRASHED: " + crash);
              crash.printStackTrace();
            });

    // --- Wait for the first live level.
    long deadline = System.currentTimeMillis() + 30_000;
    // This wait ends when booting ends or after 30 s. The next loop then polls up to 20 s for a
    // snapshot holding at least one mobj.
    while (host.state() == DoomHost.State.BOOTING && System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
    }
    WorldSnapshot s = null;
    deadline = System.currentTimeMillis() + 20_000;
    while (System.currentTimeMillis() < deadline) {
      Thread.sleep(50);
      s = host.worldSnapshot();
      if (s != null && s.mobjCount > 0) {
        break;
      }
    }
    // Only a null snapshot stops the run here; a non-null snapshot that still has zero mobjs at
    // the deadline goes on.
    if (s == null) {
      System.out.println("RESULT: INCONCLUSIVE, first map never stood");
      System.exit(2);
    }
    final DoomMain<?, ?> d = Engine.getEngineOrNull().getDOOM();

    host.setPlayerHealth(100);
    host.setPlayerMirror(
        true, s.mx[s.playerMobj], s.my[s.playerMobj], s.mz[s.playerMobj], 0.0, s.levelEpoch);
    // Stand the guest 48 units beside the owner.
    gx = s.mx[s.playerMobj] + 48.0;
    gy = s.my[s.playerMobj];
    gz = s.mz[s.playerMobj];

    final Thread pres =
        new Thread(
            () -> {
              while (streaming) {
                // Resends every 50 ms and rereads the volatile gx, gy, gz on each pass, so moving
                // the guest only takes writing those fields. The argument 0 is the idle value;
                // section 2 sends 2 for a USE.
                host.acceptPresence(GUEST, gx, gy, gz, 0.0, 0, -1, 100, null);
                try {
                  Thread.sleep(50);
                } catch (InterruptedException e) {
                  return;
                }
              }
            },
            "coop-level-presence");
    // As a daemon thread it cannot keep the JVM alive if the main thread returns without calling
    // System.exit.
    pres.setDaemon(true);
    pres.start();

    Thread.sleep(1500); // seat the guest

    if (!d.playeringame[1] || d.players[1].mo == null) {
      System.out.println("RESULT: INCONCLUSIVE, the guest never became an engine player");
      streaming = false;
      host.terminate();
      System.exit(2);
    }
    System.out.printf(
        "[coopmap] seated on map %d at (%d,%d)%n",
        s.map, d.players[1].mo.x >> 16, d.players[1].mo.y >> 16);

    // --- 1. Keep slot 2 in the game with a null mobj for two seconds.
    final int g0 = d.gametic;
    final int lt0 = d.leveltime;
    int raises = 0;
    final long hammerUntil = System.currentTimeMillis() + 2_000;
    while (System.currentTimeMillis() < hammerUntil) {
      // The three writes repeat about every millisecond so the slot is raised again whenever the
      // engine clears it, keeping it bodiless for the whole window.
      d.players[2].mo = null;
      d.players[2].playerstate = 0; // PST_LIVE
      d.playeringame[2] = true;
      raises++;
      Thread.sleep(1);
    }
    final boolean stillNull = d.players[2].mo == null;
    // 20 tics is a low bar: at Doom's 35 tics per second, two seconds is about 70 tics, so this
    // only shows that the world kept ticking.
    final boolean survived = host.state() == DoomHost.State.RUNNING && d.gametic > g0 + 20;
    System.out.printf(
        "[coopmap] null-mobj slot 2 held for %d tics over %d raises (leveltime +%d, playeringame[2]=%s mo=%s), engine %s%n",
        d.gametic - g0, raises, d.leveltime - lt0, d.playeringame[2], d.players[2].mo,
        host.state());
    // survived gates on gametic advancing, i.e. the world still ticks.
    check(survived, "a seated slot with a null mobj does not kill the engine");
    // leveltime rising while mo is still null shows the same level ran on; a level reload would
    // have restarted leveltime.
    check(
        stillNull && d.leveltime > lt0,
        "and the level was not reloaded underneath it (the slot really stayed null)");

    // Give the engine time to release slot 2, which no guest owns.
    Thread.sleep(500);
    System.out.printf(
        "[coopmap] released orphan slot 2 -> playeringame[2]=%s, real guest slot 1 still seated=%s%n",
        d.playeringame[2], d.playeringame[1] && d.players[1].mo != null);

    check(!d.playeringame[2], "an engine slot no guest owns is cleared (the savegame co-op orphan)");
    check(
        d.playeringame[1] && d.players[1].mo != null,
        "and the sweep leaves alone the slot a real guest does own");

    // Clears slot 2 whatever the checks said, so the level exits run with only the owner and the
    // guest seated.
    d.playeringame[2] = false;

    // Only a failed survival check aborts here; the other failures are counted and the run goes
    // on.
    if (!survived) {
      streaming = false;
      System.out.println("RESULT: FAIL, the engine died on a null-mobj player slot");
      System.exit(1);
    }

    // --- 2. Exit the level several times with the guest seated.
    long epoch = s.levelEpoch;
    for (int adv = 1; adv <= ADVANCES; adv++) {
      // Takes the epoch just before each exit, so the wait below compares against the level being
      // left.
      final WorldSnapshot preExit = host.worldSnapshot();
      if (preExit != null) {
        s = preExit;
        epoch = preExit.levelEpoch;
      }
      System.out.printf("[coopmap] advance %d: exiting map %d (epoch %d) with the guest seated%n",
          adv, s.map, epoch);
      host.requestExitLevel();

      WorldSnapshot fresh = null;
      long nextPress = 0;
      final long stop = System.currentTimeMillis() + 40_000;
      while (System.currentTimeMillis() < stop) {
        if (host.state() == DoomHost.State.CRASHED) {
          System.out.println("RESULT: FAIL, the engine died crossing the exit with a guest seated");
          System.exit(1);
        }

        // Press space through the intermission screens so the next level loads.
        final int kind = host.gamestateKind();
        // Presses space only in gamestate kinds 1 and 2. Each press is held for 60 ms, and presses
        // start at least 400 ms apart, so every screen sees a separate press and release.
        if ((kind == 1 || kind == 2) && System.currentTimeMillis() >= nextPress) {
          host.postKey(Signals.ScanCode.SC_SPACE, true);
          Thread.sleep(60);
          host.postKey(Signals.ScanCode.SC_SPACE, false);
          nextPress = System.currentTimeMillis() + 400;
        }

        final WorldSnapshot now = host.worldSnapshot();
        // A changed levelEpoch is what counts as a new level; the map number is not compared.
        if (now != null && now.levelEpoch != epoch) {
          System.out.printf(
              "[coopmap]   epoch change: snap.map=%d d.gamemap=%d d.levelstarttic=%d gametic=%d kind=%d%n",
              now.map, d.gamemap, d.levelstarttic, d.gametic, host.gamestateKind());
          fresh = now;
          break;
        }
        Thread.sleep(2);
      }
      if (fresh == null) {
        System.out.println("RESULT: FAIL, advance " + adv + " never produced a level");
        System.exit(1);
      }
      epoch = fresh.levelEpoch;
      s = fresh;
      // The new map is a new coordinate frame, so re-seat the presence beside its own spawn.
      gx = fresh.mx[fresh.playerMobj] + 48.0;
      gy = fresh.my[fresh.playerMobj];
      gz = fresh.mz[fresh.playerMobj];
      host.setPlayerMirror(
          true, fresh.mx[fresh.playerMobj], fresh.my[fresh.playerMobj], fresh.mz[fresh.playerMobj], 0.0, epoch);

      Thread.sleep(2000); // let the new level run

      check(
          host.state() == DoomHost.State.RUNNING,
          "advance " + adv + ": the engine survived the level change");

      final boolean reseated = d.playeringame[1] && d.players[1].mo != null;
      System.out.printf(
          "[coopmap] arrived map %d: playeringame[1]=%s mo=%s coopStart=%s%n",
          fresh.map, d.playeringame[1], d.players[1].mo != null, d.playerstarts[1] != null);
      // Also passes when the new map has no second player start, shown by a null playerstarts[1].
      check(
          reseated || d.playerstarts[1] == null,
          "advance "
              + adv
              + ": the guest is re-seated with a live body (or the map genuinely has no co-op start)");
      check(
          !d.playeringame[1] || d.players[1].mo != null,
          "advance " + adv + ": no slot is left in the game with a null mobj");

      // Send a USE for the guest and wait for the engine to register it.
      if (reseated) {
        // Clearing usedown first means a later true can only come from this USE, not from a flag
        // already set.
        d.players[1].usedown = false;
        Thread.sleep(150);
        // Sends the value 2 once; within 50 ms the presence thread sends 0 again, so the USE is a
        // single pulse.
        host.acceptPresence(GUEST, gx, gy, gz, 0.0, 2, -1, 100, null);
        boolean edge = false;
        final long t = System.currentTimeMillis();
        // Polls every 2 ms for up to 500 ms for the engine to set usedown.
        while (System.currentTimeMillis() - t < 500) {
          if (d.players[1].usedown) {
            edge = true;
            break;
          }
          Thread.sleep(2);
        }
        check(edge, "advance " + adv + ": the guest's USE still reaches P_UseLines");
      }
    }

    streaming = false;
    // Gives the presence thread time to see streaming cleared and leave its loop before the engine
    // is terminated.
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

  private CoopLevelProbe() {}
}
