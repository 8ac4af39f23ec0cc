package com.obvero.lattedoom.harness;

import boom.Comp;

import com.obvero.lattedoom.engine.DoomHost;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Self-referencing two-sided linedefs and the sector that lies beyond them.
 *
 * The engine answers {@code [selfRef, answeredSelf, ordinary, answeredNull]}: {@code selfRef}
 * counts self-referencing two-sided lines on the level (zero makes the run inconclusive,
 * not passing); {@code answeredSelf} is how many of them answer with their own sector;
 * {@code answeredNull} counts ordinary two-sided lines that answered null and must be zero.
 *
 * At the vanilla setting every self-referencing line must answer with its own sector;
 * on the Boom arm none may.
 */
public final class SelfRefProbe {
	private static int failed;

	public static void main(String[] args) throws Exception {
		// -file mounts a second WAD on top: pass a PWAD's path to test its map,
		// or omit it to test E1M1 of the IWAD
		List<String> argv = new ArrayList<>(List.of("-nomusic"));
		// An empty argument counts as absent, so a map can be named without a PWAD.
		String map = args.length > 2 && !args[2].isEmpty() ? args[2] : null;
		if (args.length > 1 && !args[1].isEmpty()) { argv.add("-file"); argv.add(args[1]); }
		argv.add("-warp");
		if (map != null && map.toUpperCase(Locale.ROOT).startsWith("MAP")) {
			// MAPxx warps by its number alone
			argv.add(String.valueOf(Integer.parseInt(map.substring(3))));
		} else {
			// Warps to episode 1, map 1 for anything that is not a MAPxx name.
			argv.add("1"); argv.add("1");
		}

		DoomHost host = DoomHost.boot(Path.of(args[0]), Path.of("doom-data"), argv,
				() -> {}, t -> System.out.println("[selfref] engine crashed: " + t));

		long deadline = System.currentTimeMillis() + 90_000;
		while (System.currentTimeMillis() < deadline && host.worldSnapshot() == null) Thread.sleep(100);

		// Null means no level stood up in the 90 seconds.
		int[] r = host.selfRefCheck();
		if (r == null) {
			System.out.println("RESULT: INCONCLUSIVE, no level stood");
			System.exit(2);
		}
		// comp_model chooses which arm is checked.
		boolean vanillaArm = Comp.comp(Comp.comp_model);

		System.out.printf("[selfref] selfRef=%d answeredSelf=%d | ordinary=%d answeredNull=%d | comp_model vanilla=%b level=%d%n",
				r[0], r[1], r[2], r[3], vanillaArm, Comp.level());

		// Checked before the arms so an empty map is never counted as a pass.
		if (r[0] == 0) {
			System.out.println("RESULT: INCONCLUSIVE, this map has no self-referencing two-sided line, so the branch under test is unreachable");
			System.exit(2);
		}

		if (vanillaArm) {
			if (r[1] != r[0]) fail((r[0] - r[1]) + " of " + r[0] + " self-referencing line(s) stopped answering with their own sector at the vanilla setting");
		} else {
			if (r[1] != 0) fail(r[1] + " of " + r[0] + " self-referencing line(s) still answer with their own sector on the Boom arm, so a sealed sector still has nothing to open toward");
		}
		// Checked on both arms: ordinary lines must never answer null.
		if (r[3] != 0) fail(r[3] + " ordinary two-sided line(s) answered null, so the change reached geometry it has no business touching");

		System.out.println("RESULT: " + (failed == 0 ? "PASS" : "FAIL"));
		System.exit(failed == 0 ? 0 : 1);
	}

	private static void fail(String why) { System.out.println("  FAIL: " + why); failed++; }

	private SelfRefProbe() {}
}
