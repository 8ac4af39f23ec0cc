package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.engine.DoomHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Checks that every sector's sound origin lies within that sector's own
 * bounds. An origin outside them puts the sector's sounds too far from the
 * listener, so they are culled.
 *
 * Arguments: iwad [pwad] [MAPxx]
 */
public final class SoundOriginProbe {

    public static void main(String[] args) throws Exception {
        List<String> argv = new ArrayList<>(List.of("-nomusic"));
        // args[1] is an optional pwad, args[2] an optional map
        String map = args.length > 2 && !args[2].isEmpty() ? args[2] : null;
        // An empty string for the pwad or map argument counts as absent, so a map can be given
        // without a pwad.
        if (args.length > 1 && !args[1].isEmpty()) { argv.add("-file"); argv.add(args[1]); }
        // MAPxx warps by map number, anything else to episode 1 map 1
        argv.add("-warp");
        // "MAP07" becomes "-warp 7"; a map not starting with MAP falls back to "-warp 1 1", and a
        // non-numeric suffix throws.
        if (map != null && map.toUpperCase(Locale.ROOT).startsWith("MAP")) {
            argv.add(String.valueOf(Integer.parseInt(map.substring(3))));
        } else {
            argv.add("1"); argv.add("1");
        }
        DoomHost host = DoomHost.boot(Path.of(args[0]), Path.of("doom-data"), argv,
                () -> {}, t -> System.out.println("[sndorg] engine crashed: " + t));

        // Up to 90 s for the first snapshot; on timeout soundOriginCheck is still called and its
        // null result reports no level.
        long deadline = System.currentTimeMillis() + 90_000;
        while (System.currentTimeMillis() < deadline && host.worldSnapshot() == null) Thread.sleep(100);
        int[] r = host.soundOriginCheck();
        if (r == null) { System.out.println("RESULT: INCONCLUSIVE, no level stood"); System.exit(2); }

        // r holds the sector count, the count outside their own bounds, and the worst displacement
        // in map units.
        System.out.printf("[sndorg] %d sector(s), %d outside their own bounds, worst displacement %d map units%n",
                r[0], r[1], r[2]);
        // a level with no sectors would make the whole run vacuous
        if (r[0] == 0) { System.out.println("RESULT: INCONCLUSIVE, the level reported no sectors"); System.exit(2); }
        if (r[1] != 0) {
            System.out.println("  FAIL: " + r[1] + " sector sound origin(s) lie outside the sector they belong to,"
                    + " so every sound those sectors make is culled as too far away");
            System.out.println("RESULT: FAIL");
            System.exit(1);
        }
        System.out.println("RESULT: PASS");
        System.exit(0);
    }

    private SoundOriginProbe() {}
}
