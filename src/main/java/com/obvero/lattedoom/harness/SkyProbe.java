package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.WadFile;

import java.nio.file.Path;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/**
 * Prints the WAD's own account of its sky transfers: per map, every sector
 * {@link DoomMap#skyTextureFor} resolves to a sky, grouped by texture and flip.
 */
public final class SkyProbe {
	public static void main(String[] args) throws Exception {
		WadFile wad = WadFile.read(Path.of(args[0]));
		String only = args.length > 1 ? args[1].toUpperCase(Locale.ROOT) : null;

		int mapsWith = 0, transfers = 0, sectors = 0;
		// A WAD without maps is inconclusive, not a NONE result.
		if (wad.mapNames().isEmpty()) {
			System.out.println("RESULT: INCONCLUSIVE, no maps in " + args[0]);
			System.exit(2);
		}
		for (String name : wad.mapNames()) {
			if (only != null && !only.equals(name)) continue;
			DoomMap map = DoomMap.loadFromWad(wad, name);
			// Skips names the loader could not build into a map.
			if (map == null) continue;
			int here = 0;
			Map<String, Integer> byTexture = new TreeMap<>();
			for (int s = 0; s < map.sectors.size(); s++) {
				String tex = map.skyTextureFor(s);
				if (tex == null) continue;
				here++;
				// A flipped sky is counted apart from the same sky unflipped.
				byTexture.merge(tex + (map.skyFlippedFor(s) ? " (flipped)" : ""), 1, Integer::sum);
			}
			if (here == 0) continue;
			mapsWith++;
			sectors += here;
			// Counts distinct texture and flip pairs per map, so totals add across maps.
			transfers += byTexture.size();
			System.out.printf("%-6s %3d sector(s): %s%n", name, here, byTexture);
		}
		System.out.printf("[sky] %d map(s) carry a transfer, %d distinct sky/flip pairs, %d sectors affected%n",
				mapsWith, transfers, sectors);
		// Passes when any one map carries a transfer.
		System.out.println("RESULT: " + (mapsWith > 0 ? "PASS, transfers resolved" : "NONE, this WAD uses no 271/272 lines"));
	}

	private SkyProbe() {}
}
