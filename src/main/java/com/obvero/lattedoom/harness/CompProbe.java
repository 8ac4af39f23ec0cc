package com.obvero.lattedoom.harness;

import boom.Comp;

import java.util.HashSet;
import java.util.Set;

/**
 * Checks the compatibility switch.
 *
 * Every option is swept from a cold state, at MBF class, during a demo, after
 * restoreVanilla, and with each implemented option selected on its own.
 */
public final class CompProbe {

    /**
     * Options run from 0 to 27 here; comp(o) returning true means vanilla behaviour for that
     * option.
     */
    public static void main(String[] args) {
        int checks = 0;
        int failed = 0;

        // The whole point of the switch: a cold boot starts at vanilla and
        // stays there for every option anything might read.
        for (int o = 0; o < Comp.COMP_TOTAL; o++) {
            checks++;
            if (!Comp.comp(o)) {
                System.out.println("  FAIL: option " + o + " is not vanilla on a cold read");
                failed++;
            }
        }

        // An out-of-range option must answer vanilla, not throw.
        checks++;
        // -1 and 33 lie on either side of the swept range, so both sides of the bounds check are
        // tested.
        if (!Comp.comp(-1) || !Comp.comp(33)) {
            System.out.println("  FAIL: an out-of-range option did not answer vanilla");
            failed++;
        }

        // A level asks for MBF. Only the options wired so far may move; every
        // other option must stay vanilla, so a trigger with no effects behind
        // it cannot change behaviour.
        Comp.requestLevel(11);
        // A request takes effect only once latch is called; reads before that still see the
        // earlier state.
        Comp.latch();
        Set<Integer> wired = new HashSet<>();
        for (int o : Comp.IMPLEMENTED) wired.add(o);
        for (int o = 0; o < Comp.COMP_TOTAL; o++) {
            if (wired.contains(o)) continue;
            checks++;
            if (!Comp.comp(o)) {
                System.out.println("  FAIL: unimplemented option " + o
                        + " left vanilla behaviour at MBF class");
                failed++;
            }
        }

        // What the level asked for has to land somewhere explicit. Wiring an
        // option without choosing its MBF-class answer sends it to vanilla by
        // omission.
        checks++;
        if (Comp.undecidedOption() >= 0) {
            System.out.println("  FAIL: option " + Comp.undecidedOption()
                    + " is implemented but has no MBF-class answer, so it is vanilla"
                    + " by omission rather than by decision");
            failed++;
        }

        // A demo plays back as vanilla however loose the level was.
        Comp.setDemoPlayback(true);
        for (int o = 0; o < Comp.COMP_TOTAL; o++) {
            checks++;
            if (!Comp.comp(o)) {
                System.out.println("  FAIL: option " + o + " was not vanilla during a demo");
                failed++;
            }
        }
        Comp.setDemoPlayback(false);

        // Quitting the level puts every option back.
        Comp.restoreVanilla();
        for (int o = 0; o < Comp.COMP_TOTAL; o++) {
            checks++;
            if (!Comp.comp(o)) {
                System.out.println("  FAIL: option " + o + " survived restoreVanilla");
                failed++;
            }
        }

        // Select each implemented option on its own: it must move off vanilla.
        for (int o : Comp.IMPLEMENTED) {
            // Starts from an all-vanilla set so that exactly one option is changed; false selects
            // the non-vanilla behaviour.
            boolean[] sel = Comp.newVanillaSet();
            sel[o] = false;
            Comp.request(sel);
            Comp.latch();
            checks++;
            if (Comp.comp(o)) {
                System.out.println("  FAIL: option " + o + " is declared implemented but could not be selected");
                failed++;
            }
            // and it moved alone, so the mask is landing on the right option
            checks++;
            // The check counts once per implemented option and stops at the first other option
            // found to have moved.
            for (int other = 0; other < Comp.COMP_TOTAL; other++) {
                if (other != o && !Comp.comp(other)) {
                    System.out.println("  FAIL: selecting option " + o + " also moved option " + other);
                    failed++;
                    break;
                }
            }
            // Reset before the next option, so each selection starts from vanilla.
            Comp.restoreVanilla();
        }
        // comp_zombie stays on at MBF class
        Comp.requestLevel(11);
        Comp.latch();
        checks++;
        if (!Comp.comp(Comp.comp_zombie)) {
            System.out.println("  FAIL: MBF class turned comp_zombie off; MBF leaves it on");
            failed++;
        }
        Comp.restoreVanilla();

        System.out.printf("[comp] %d checks, %d failed, %d option(s) wired so far%n",
                checks, failed, Comp.IMPLEMENTED.length);
        System.out.println("RESULT: " + (failed == 0 ? "PASS" : "FAIL"));
        System.exit(failed == 0 ? 0 : 1);
    }

    private CompProbe() {
    }
}
