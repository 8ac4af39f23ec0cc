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
 * Does a monster stop at a ledge below its step height, and does
 * {@code comp_dropoff} follow the COMPLVL the generated WAD declares?
 *
 * <p>Boots the engine on a generated ledge map and asks it directly.
 */
public final class LedgeProbe {

    /**
     * Dropoff allowance codes passed to ledgeMoveCheck: none, full, and limited. The limited
     * allowance also needs a target.
     */
    private static final int DROPOFF_NONE = 0;
    private static final int DROPOFF_ALLOW = 1;
    private static final int DROPOFF_LIMITED = 2;

    /**
     * These are distances from the ledge, as the probe uses them: 8 keeps the thing on the edge,
     * 64 carries it clear of the drop.
     */
    private static final int ON_THE_EDGE = 8;
    private static final int OVER_THE_EDGE = 64;

    private static int failed;

    /**
     * The map slot followed by its warp arguments: an IWAD with MAP01 gets the
     * Doom II shape (just the number), anything else the episode shape.
     */
    static String[] slotFor(String iwad) throws Exception {
        List<String> maps = WadFile.read(Path.of(iwad)).mapNames();
        return maps.contains("MAP01") ? new String[] {"MAP01", "1"} : new String[] {"E1M1", "1", "1"};
    }

    public static void main(String[] args) throws Exception {
        // The optional second argument "mbf" selects the MBF arm; anything else, or no argument,
        // means vanilla.
        boolean mbf = args.length > 1 && args[1].equals("mbf");
        String[] slot = slotFor(args[0]);

        Path pwad = Path.of(mbf ? "ledge-mbf.wad" : "ledge-vanilla.wad").toAbsolutePath();
        // The PWAD is written to the working directory before boot, because the engine loads it
        // through -file.
        Files.write(pwad, LedgeWad.build(mbf, false, slot[0]));

        List<String> argv = new ArrayList<>(List.of("-nomusic", "-warp"));
        for (int i = 1; i < slot.length; i++) {
            argv.add(slot[i]);
        }
        argv.add("-file");
        argv.add(pwad.toString());

        var host =
                DoomHost.boot(
                        Path.of(args[0]), Path.of("doom-data"), argv, () -> {}, t -> System.out.println("[ledge] engine crashed: " + t));
        // Wait up to 90 seconds for a world to exist. If it never appears, the ledgeMoveCheck call
        // below returns null and the run is reported as inconclusive.
        long deadline = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < deadline && host.worldSnapshot() == null) {
            Thread.sleep(100);
        }

        // Result indices as read here: [0] moved, [1] drop, [2] headroom, [3] step up, [4] fits,
        // [5] felldown.
        int[] none = host.ledgeMoveCheck(ON_THE_EDGE, DROPOFF_NONE, true);
        if (none == null) {
            System.out.println("RESULT: INCONCLUSIVE, no monster stood on the generated map");
            System.exit(2);
        }
        System.out.printf("[ledge] mode=%s drop=%d headroom=%d stepUp=%d fits=%d%n",
                mbf ? "mbf" : "vanilla", none[1], none[2], none[3], none[4]);
        // The checks below only carry weight if the refusal comes from the dropoff rule. So the
        // drop must exceed 24, the step up must stay within 24, and the thing must fit.
        if (none[1] <= 24) {
            fail("the map produced a drop of " + none[1] + " units, so the dropoff branch is never reached and this gate proves nothing");
        }
        if (none[4] != 1) {
            fail("the thing does not fit, so a refusal says nothing about the dropoff rule");
        }
        if (none[3] > 24) {
            fail("the step up is " + none[3] + " units, so the step rule could be refusing instead of the dropoff rule");
        }

        // The decisive read: comp_dropoff has to be on exactly the arm the WAD declared.
        boolean vanillaArm = Comp.comp(Comp.comp_dropoff);
        System.out.printf("[ledge] comp_dropoff vanilla=%b level=%d%n", vanillaArm, Comp.level());
        // The arm must be the opposite of mbf: true for a vanilla WAD, false for an MBF WAD.
        if (vanillaArm == mbf) {
            fail("the WAD declared " + (mbf ? "mbf" : "vanilla")
                    + " but comp_dropoff is on the " + (vanillaArm ? "vanilla" : "MBF") + " arm,"
                    + " so COMPLVL is not reaching the option");
        }

        // These three checks run only after the setup is validated, and each reuses the same
        // monster and ledge.
        int[] allow = host.ledgeMoveCheck(ON_THE_EDGE, DROPOFF_ALLOW, true);
        int[] limited = host.ledgeMoveCheck(ON_THE_EDGE, DROPOFF_LIMITED, true);
        int[] over = host.ledgeMoveCheck(OVER_THE_EDGE, DROPOFF_ALLOW, true);

        System.out.printf("[ledge] none=%d allow=%d limited=%d%n", none[0], allow[0], limited[0]);

        // No allowance refuses a real drop on either arm.
        if (none[0] != 0) {
            fail("a monster with no allowance walked off a " + none[1] + " unit ledge");
        }

        if (mbf) {
            // A full allowance may leave the ledge. A limited allowance needs a
            // target the monster has not got, so it must stand.
            if (allow[0] != 1) {
                fail("a monster with a full allowance was refused, so the MBF arm is not running"
                        + " and monsters will not leave a ledge");
            }
            if (limited[0] != 0) {
                fail("a monster with a limited allowance and no target stepped off,"
                        + " so the limited arm is not reading the target");
            }

            // A thing still on the high floor has not fallen.
            if (allow[5] != 0) {
                fail("a thing still standing on the high floor reported felldown");
            }
            // A thing moved clear of the ledge must move and report that it fell.
            if (over[0] != 1 || over[5] != 1) {
                fail("a thing that moved clear of the ledge reported"
                        + " moved=" + over[0] + " felldown=" + over[5]
                        + ", so P_Move will snap it to the floor below instead of letting it fall");
            }
        } else {
            // The vanilla arm honours no allowance, which keeps a plain game unchanged.
            if (allow[0] != 0 || limited[0] != 0) {
                fail("the vanilla arm honoured an allowance, so a plain WAD no longer plays like vanilla");
            }
            // And nothing may come back with felldown set on the vanilla arm.
            if (none[5] != 0 || allow[5] != 0 || limited[5] != 0 || over[5] != 0) {
                fail("felldown was set on the vanilla arm, so P_Move stops snapping"
                        + " monsters to the floor in a plain game");
            }
        }

        System.out.println("RESULT: " + (failed == 0 ? "PASS" : "FAIL"));
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void fail(String why) {
        System.out.println("  FAIL: " + why);
        failed++;
    }

    private LedgeProbe() {}
}
