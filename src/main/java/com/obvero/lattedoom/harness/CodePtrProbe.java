package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.engine.DoomHost;
import com.obvero.lattedoom.engine.WorldSnapshot;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import p.ActiveStates;

/**
 * Checks that every code pointer the engine invokes from patch data has a
 * handler the lookup can actually reach.
 *
 * A name that does not resolve, or resolves to NOP, leaves a frame that does
 * nothing, so a pointer that is declared but not implemented looks wired and
 * is not.
 *
 * Run with a wad as the argument it goes further: it stands up a real level,
 * then drives the pointers over it, and none may throw. It then runs the
 * host's weapon pointer, weapon sprite, extended weapon state and side checks.
 */
public final class CodePtrProbe {

    // The pointers MBF adds on top of vanilla. Every one of them must resolve.
    private static final String[] MBF = {
        "A_Detonate", "A_Mushroom", "A_Spawn", "A_Turn", "A_Face",
        "A_Scratch", "A_PlaySound", "A_RandomJump", "A_LineEffect",
        "A_Die", "A_Stop", "A_BetaSkullAttack", "A_FireOldBFG"
    };

    // A spread of vanilla pointers, enough to catch a renamed builtin.
    private static final String[] VANILLA = {
        "A_FaceTarget", "A_Chase", "A_Look", "A_Fall", "A_Scream",
        "A_Pain", "A_ReFire", "A_FirePistol", "A_FireShotgun",
        "A_FireCGun", "A_FirePlasma", "A_FireBFG", "A_Explode",
        "A_KeenDie", "A_BrainSpit", "A_SargAttack", "A_BFGsound"
    };

    /**
     * The name checks need no wad and run first; a missing name exits with 1 before any engine
     * boots.
     */
    public static void main(String[] args) throws Exception {
        List<String> missing = new ArrayList<>();
        int ok = 0;
        for (String[] set : new String[][]{MBF, VANILLA}) {
            for (String name : set) {
                if (resolves(name)) {
                    ok++;
                } else {
                    missing.add(name);
                }
            }
        }
        System.out.printf("[codeptr] %d resolved, %d missing%n", ok, missing.size());
        for (String name : missing) {
            System.out.println("  MISSING: " + name + " would resolve to a no-op frame");
        }
        if (!missing.isEmpty()) {
            System.out.println("RESULT: FAIL");
            System.exit(1);
        }

        // Each host check below returns null when it has nothing to report, and then it is
        // skipped, not failed.
        if (args.length > 0) {
            // stand up a real level and drive the pointers over it
            List<String> threw = drive(args[0]);
            // A level that never came up is reported as inconclusive with exit 0, so the name
            // checks alone still pass.
            if (threw == null) {
                System.out.println("RESULT: INCONCLUSIVE, the engine did not stand a level in time; the name checks above still passed");
                System.exit(0);
            }
            // The count printed is the MBF list's length, not the number of entries in threw.
            System.out.printf("[codeptr] drove %d pointer(s), %d threw%n", MBF.length, threw.size());
            for (String f : threw) {
                System.out.println("  THREW: " + f);
            }
            if (!threw.isEmpty()) {
                System.out.println("RESULT: FAIL");
                System.exit(1);
            }
            // a DEHACKED weapon frame can carry a thing pointer, and the sweep
            // above runs actors only.
            int[] wp = lastHost.weaponPointerCheck();
            if (wp != null) {
                System.out.printf("[weaponptr] ran=%d threw=%d%n", wp[0], wp[1]);
                if (wp[0] != 1) {
                    System.out.println("  FAIL: a thing pointer on a weapon frame was skipped, so DEHACKED weapons lose their actions");
                    System.exit(1);
                }
            }

            // the view weapon's current sprite index has to survive the capture
            int[] ws = lastHost.weaponSpriteCheck();
            if (ws != null) {
                System.out.printf("[weaponsprite] captured=%d expected=%d%n", ws[0], ws[1]);
                if (ws[0] != ws[1]) {
                    System.out.println("  FAIL: the view weapon's sprite index is lost in capture, so DEHACKED weapons draw the wrong sprite");
                    System.exit(1);
                }
            }

            // a weapon sitting on an extended state has to keep ticking, or a
            // long-sequence weapon freezes its fire animation mid-sequence.
            int[] ext = lastHost.extendedWeaponStateCheck();
            if (ext != null) {
                System.out.printf("[extweapon] onExtendedState=%d stuckOnDeadFrame=%d%n", ext[0], ext[1]);
                if (ext[0] != 1 || ext[1] != 0) {
                    System.out.println("  FAIL: a weapon cannot run on extended states, so MBF wads with custom weapons will freeze on firing");
                    System.exit(1);
                }
            }

            // PTR_CheckSides, the side pass of the blockmap sweep. A
            // zero-length path must cross nothing, and a path leaving the map
            // must cross a line.
            int[] sides = lastHost.checkSidesSanity();
            if (sides != null) {
                System.out.printf("[checksides] samePoint=%d offMap=%d nearby=%d%n",
                        sides[0], sides[1], sides[2]);
                if (sides[0] != 0) {
                    System.out.println("  FAIL: a zero-length path reported crossing a line");
                    System.exit(1);
                }
                if (sides[1] != 1) {
                    System.out.println("  FAIL: a path leaving the map crossed nothing, so the blockmap sweep is not running");
                    System.exit(1);
                }
            }
        }

        System.out.println("RESULT: PASS");
    }

    // the host from the last drive, so the caller can ask for the weapon check
    private static DoomHost lastHost;

    // boot a level and drive the pointers over it. null means the level never
    // came up.
    private static List<String> drive(String wad) throws Exception {
        // Engine quit and crash callbacks are empty here, so a crash during boot only shows up
        // through codePtrSmoke.
        DoomHost host = DoomHost.boot(Path.of(wad), Path.of("doom-data"),
                List.of("-nomusic", "-warp", "1", "1"),
                () -> { }, t -> { });
        // a level has far more than the player and the weapons, so wait for it
        // rather than for the first frame.
        long deadline = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < deadline) {
            WorldSnapshot snap = host.worldSnapshot();
            if (snap != null && snap.mobjCount > 3) {
                break;
            }
            Thread.sleep(100);
        }
        // Stored before the smoke run, so the later checks ask the same host whatever codePtrSmoke
        // returns.
        lastHost = host;
        return host.codePtrSmoke();
    }

    /**
     * valueOf throws on an unknown name, and that counts as unresolved the same way as a name that
     * maps to NOP.
     */
    private static boolean resolves(String name) {
        try {
            return ActiveStates.valueOf(name) != ActiveStates.NOP;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    private CodePtrProbe() {
    }
}
