/*
 * Writes two generated WADs, one with a lift and one without, and boots the engine on the one the
 * third argument picks. It waits for the world to appear, then reads `liftCheck`: whether a
 * monster stands on a lift, and the random draws spent with and without a target. It checks those
 * against the arm `comp_staylift` reports and the arm the WAD declared. Failures add to a static
 * count; the exit code is 0 on pass, 1 on any failure and 2 when no monster stood.
 */
package com.obvero.lattedoom.harness;

import boom.Comp;

import com.obvero.lattedoom.arena.LedgeWad;
import com.obvero.lattedoom.engine.DoomHost;
import com.obvero.lattedoom.render.WadFile;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * Does the engine see a monster as standing on the lift {@link LedgeWad}
 * generates, does {@code comp_staylift} follow the declared COMPLVL, and does
 * the stay-on-lift die spend random draws only where MBF would?
 */
public final class LiftProbe {

    private static int failed;

    /**
     * An IWAD listing MAP01 warps by map number alone, so this gives {"MAP01","1"}; any other IWAD
     * gets the episode and map form {"E1M1","1","1"}.
     */
    static String[] slotFor(String iwad) throws Exception {
        List<String> maps = WadFile.read(Path.of(iwad)).mapNames();
        return maps.contains("MAP01") ? new String[] {"MAP01", "1"} : new String[] {"E1M1", "1", "1"};
    }

    public static void main(String[] args) throws Exception {
        boolean mbf = args.length > 1 && args[1].equals("mbf");
        String[] slot = slotFor(args[0]);

        // Both forms are built; the plain one has no lift and has to read false.
        Path plain = Path.of("lift-none.wad").toAbsolutePath();
        Files.write(plain, LedgeWad.build(mbf, false, slot[0]));
        Path lift = Path.of("lift-yes.wad").toAbsolutePath();
        Files.write(lift, LedgeWad.build(mbf, true, slot[0]));
        // Only a third argument of exactly "lift" selects the lift WAD; a missing or different
        // argument runs the plain one.
        boolean wantLift = args.length > 2 && args[2].equals("lift");

        List<String> argv = new ArrayList<>(List.of("-nomusic", "-warp"));
        // Starts at 1 to skip the map name in slot[0], so only the warp numbers follow -warp, for
        // example "-warp 1 1" for E1M1.
        for (int i = 1; i < slot.length; i++) {
            argv.add(slot[i]);
        }
        argv.add("-file");
        argv.add((wantLift ? lift : plain).toString());

        var host = DoomHost.boot(Path.of(args[0]), Path.of("doom-data"), argv, () -> {},
                t -> System.out.println("[lift] engine crashed: " + t));
        // Polls every 100 ms for up to 90 seconds; after the deadline the loop just ends and the
        // lift check runs anyway.
        long deadline = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < deadline && host.worldSnapshot() == null) {
            Thread.sleep(100);
        }

        int[] r = host.liftCheck();
        if (r == null) {
            System.out.println("RESULT: INCONCLUSIVE, no monster stood on the generated map");
            System.exit(2);
        }
        // comp_staylift reads true on the vanilla arm.
        boolean vanillaArm = Comp.comp(Comp.comp_staylift);
        System.out.printf("[lift] mode=%s map=%s onLift=%d draws: withTarget=%d without=%d"
                        + " | comp_staylift vanilla=%b level=%d%n",
                mbf ? "mbf" : "vanilla", wantLift ? "lift" : "plain", r[0], r[1], r[2], vanillaArm, Comp.level());

        if (vanillaArm == mbf) {
            fail("the WAD declared " + (mbf ? "mbf" : "vanilla")
                    + " but comp_staylift is on the " + (vanillaArm ? "vanilla" : "MBF") + " arm,"
                    + " so COMPLVL is not reaching the option");
        }
        // The expected reading is 1 on the lift map and 0 on the plain map.
        if (r[0] != (wantLift ? 1 : 0)) {
            fail("IsOnLift said " + r[0] + " on the " + (wantLift ? "lift" : "plain")
                    + " map, so it is not reading the sector tag or the line special");
        }
        // Only MBF on the lift map should roll the die: exactly one draw with a target and none
        // without. Every other case must spend no draws.
        if (mbf && wantLift) {
            if (r[1] != 1) {
                fail("a monster on a lift with a target spent " + r[1]
                        + " draws, expected 1; the stay-on-lift die is not being reached");
            }
            if (r[2] != 0) {
                fail("a monster with no target spent " + r[2]
                        + " draws, so the die is being rolled outside MBF's conjunct order");
            }
        } else if (r[1] != 0 || r[2] != 0) {
            fail("SmartMove spent draws (" + r[1] + ", " + r[2]
                    + ") where MBF spends none, so this desynchronises a game that never asked for MBF");
        }

        System.out.println("RESULT: " + (failed == 0 ? "PASS" : "FAIL"));
        System.exit(failed == 0 ? 0 : 1);
    }

    /**
     * Records the failure and keeps going, so one run reports every broken check before the final
     * result.
     */
    private static void fail(String why) {
        System.out.println("  FAIL: " + why);
        failed++;
    }

    private LiftProbe() {}
}
