package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.engine.DoomHost;
import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.WadFile;

import deh.DehState;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/**
 * BOOM push/pull point sources (things 5001/5002) with the MBF thing table installed:
 * the number of point sources the engine records must equal the number the map carries.
 */
public final class PusherProbe {
	/**
	 * Takes the IWAD, then an optional map name and an optional PWAD.
	 */
	public static void main(String[] args) throws Exception {
		String iwad = args[0];
		// With no map given, the first map of the IWAD is used even when a PWAD is passed.
		String map  = args.length > 1 ? args[1] : firstMap(args[0]);
		String pwad = args.length > 2 ? args[2] : null;
		// Counted from the PWAD when one is given, since that is the WAD whose map is warped to.
		int inMap = countInMap(pwad != null ? pwad : iwad, map);

		// Installs the MBF thing table before boot, so the engine's count is taken with it in
		// place.
		DehState.ensureMobjinfo(143);

		List<String> argv = new ArrayList<>(List.of("-nomusic", "-skill", "1", "-warp", mapArg(map, 0)));
		// Only ExMy names give a second warp number.
		if (!mapArg(map, 1).isEmpty()) argv.add(mapArg(map, 1));
		if (pwad != null) { argv.add("-file"); argv.add(pwad); }

		DoomHost host = DoomHost.boot(Path.of(iwad), Path.of("doom-data"), argv,
				() -> {}, t -> System.out.println("[pusher] engine crashed: " + t));

		// Waits at most 30 seconds for a world; without one no game ran, so there is no count to read.
		long deadline = System.currentTimeMillis() + 30_000;
		while (System.currentTimeMillis() < deadline && host.worldSnapshot() == null) Thread.sleep(100);
		if (host.worldSnapshot() == null) { System.out.println("RESULT: INCONCLUSIVE, no world stood within 30 seconds"); System.exit(2); }

		int recorded = host.boomPushPointCount();
		System.out.printf("[pusher] %s carries %d point source(s); the engine recorded %d with the MBF thing table installed%n",
				map, inMap, recorded);
		if (recorded != inMap) {
			System.out.println("  FAIL: the MBF table is eating point sources, so every 226 pusher on this map is a no-op");
			System.out.println("RESULT: FAIL");
			System.exit(1);
		}
		// Zero on both sides passes, yet proves nothing, hence the note.
		if (inMap == 0) {
			System.out.println("  NOTE: this map has no 5001/5002 things, so the gate proved only that both sides agree on zero; point it at a map that uses them");
		}
		System.out.println("RESULT: PASS");
		System.exit(0);
	}

	/** Counts the map's 5001/5002 things that carry the lowest skill flag, the ones a
	    -skill 1 game spawns. */
	private static int countInMap(String wad, String map) throws Exception {
		var m = DoomMap.loadFromWad(WadFile.read(Path.of(wad)), map);
		if (m == null) return 0;
		int n = 0;
		for (var th : m.things) {
			// Flag bit 1 marks things spawned at the lowest skills, matching -skill 1.
			if ((th.type() == 5001 || th.type() == 5002) && (th.flags() & 1) != 0) n++;
		}
		return n;
	}

	private static String firstMap(String wad) throws Exception {
		List<String> maps = WadFile.read(Path.of(wad)).mapNames();
		if (maps.isEmpty()) { System.out.println("RESULT: INCONCLUSIVE, no maps in " + wad); System.exit(2); }
		return maps.get(0);
	}
	private static String mapArg(String map, int which) {
		// E1M3 gives "1" and "3"; any other name keeps only its digits, so MAP07 gives "07".
		if (map.length() == 4 && map.charAt(0) == 'E') return which == 0 ? map.substring(1, 2) : map.substring(3, 4);
		return which == 0 ? map.replaceAll("\\D+", "") : "";
	}

	private PusherProbe() {}
}
