/*
 * Boots DoomHost before each test on LedgeWad's MAP01 plus a second PWAD holding MAP02, and
 * terminates it after each test. The tests read world snapshots and the host's built-in checks,
 * add a guest through one presence update and watch it expire, and drive level changes with
 * cheats, exit requests and key presses. Every wait goes through await, which polls for up to ten
 * seconds.
 */
package com.obvero.lattedoom.engine;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvero.lattedoom.arena.LedgeWad;
import com.obvero.lattedoom.play.MarineRoster;
import com.obvero.lattedoom.render.LatteWorld;

import g.Signals.ScanCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.UUID;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The host booted on the ledge map: snapshots, checks, guests and level changes. */
class DoomHostTest {

    @TempDir
    Path dir;
    private DoomHost host;

    @BeforeEach
    void boot() throws Exception {
        Path wad = dir.resolve("ledge.wad");
        Files.write(wad, LedgeWad.build(false));
        // MAP02 comes from its own PWAD, giving the exit from MAP01 a next map.
        Path map2 = Files.write(dir.resolve("map02.wad"), LedgeWad.build(false, false, "MAP02"));
        host = DoomHost.boot(wad, dir.resolve("data"), List.of("-warp", "1", "-skill", "4", "-file", map2.toString()),
                () -> { }, t -> { });
        // Each test starts only once a level stands, since each one reads the snapshot first.
        await(() -> host.worldSnapshot() != null);
    }

    @AfterEach
    void stop() {
        host.terminate();
    }

    /**
     * Polls every 10 ms until the condition holds or 10 s pass, then checks it once more, so a
     * success on the last poll still passes.
     */
    private static void await(BooleanSupplier ok) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!ok.getAsBoolean() && System.currentTimeMillis() < end) Thread.sleep(10);
        assertTrue(ok.getAsBoolean(), "timed out");
    }

    @Test
    void snapshotAndChecksComeFromTheLevel() {
        WorldSnapshot s = host.worldSnapshot();
        assertEquals(DoomHost.State.RUNNING, host.state());
        assertEquals(1, s.map);
        // Two sectors: the west floor at 0 and the east floor at LedgeWad.EAST_FLOOR.
        assertArrayEquals(new double[] {0, LedgeWad.EAST_FLOOR}, s.floorH);
        assertEquals(2, s.mobjCount, "the player and the imp");
        assertEquals(-384f, s.px);
        assertEquals(s.mx[s.playerMobj], s.px);
        assertArrayEquals(new int[] {2, 0, 0}, host.soundOriginCheck());
        assertArrayEquals(new int[] {0, 0, 1, 0}, host.selfRefCheck());
        assertEquals(List.of(), host.codePtrSmoke());
        int[] weapon = host.weaponSpriteCheck();
        assertEquals(weapon[1], weapon[0], "the capture carries the view weapon's sprite");
        // The code-pointer smoke leaves the mobj count at the player and the imp.
        assertEquals(2, host.worldSnapshot().mobjCount, "the smoke leaves no mobj behind");
        // The player's x of -384 scaled by 1/28, about -13.71, must lie inside the client's level
        // envelope.
        assertTrue(LatteWorld.insideLevelEnvelope(-384 / 28.0, 0, 0), "the client shows the running level");
    }

    @Test
    void aGuestTakesASlotIsBoundAndLosesItWhenItGoesQuiet() throws Exception {
        UUID guest = UUID.randomUUID();
        // The guest's x of 300 is checked on its mobj below; no further presence is sent for it.
        host.acceptPresence(guest, 300, 16, LedgeWad.EAST_FLOOR, 0, 0, -1, 100, "g");
        await(() -> MarineRoster.SERVER.contains(guest) && host.worldSnapshot().rbMobjId.length == 1);
        WorldSnapshot s = host.worldSnapshot();
        // mId is boxed so List.indexOf compares Integer values; List.of on the int[] itself would
        // hold the array as one element and find nothing.
        int at = List.of(boxed(s.mId)).indexOf(s.rbMobjId[0]);
        assertEquals(300f, s.mx[at]);
        assertEquals(3, s.mobjCount);
        // With no more presence the roster drops the guest, and its mobj goes, bringing the count
        // back to 2.
        await(() -> !MarineRoster.SERVER.contains(guest));
        await(() -> host.worldSnapshot().mobjCount == 2);
    }

    @Test
    void exitGoesThroughTheScreensAndIdclevReloads() throws Exception {
        long epoch = host.worldSnapshot().levelEpoch;
        // idclev01 reloads the running map, which raises levelEpoch by one.
        host.typeCheat("idclev01");
        await(() -> host.worldSnapshot().levelEpoch == epoch + 1);
        // No MAP07 is in the loaded WADs, so 200 ms later the epoch has not moved.
        host.typeCheat("idclev07");
        Thread.sleep(200);
        assertEquals(epoch + 1, host.worldSnapshot().levelEpoch, "no MAP07: the level stays");
        host.requestExitLevel();
        // Kind 1 is the screen after an exit; a space press leaves it for MAP02, back at kind 0.
        await(() -> host.gamestateKind() == 1);
        host.postKey(ScanCode.SC_SPACE, true);
        await(() -> host.gamestateKind() == 0 && host.worldSnapshot().map == 2);
        host.requestExitLevel();
        await(() -> host.gamestateKind() == 1);
        host.postKey(ScanCode.SC_SPACE, true);
        // after the last map the finale, which no key leaves
        await(() -> host.gamestateKind() == 2);
        host.postKey(ScanCode.SC_SPACE, true);
        Thread.sleep(200);
        assertEquals(2, host.gamestateKind());
    }

    private static Integer[] boxed(int[] a) {
        return java.util.Arrays.stream(a).boxed().toArray(Integer[]::new);
    }
}
