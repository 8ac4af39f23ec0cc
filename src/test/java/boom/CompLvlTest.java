/*
 * Boots the engine through DoomHost on LedgeWad's map and reads the compatibility level it settles
 * on, with or without the map's MBF declaration and with COMPLVL lumps added as extra PWADs.
 * bootLevel writes the WADs into the temporary directory, waits for the first world snapshot,
 * reads Comp.level() while the engine still runs and terminates it afterwards. oneLump builds the
 * one-lump PWADs that bootLevel passes with -file.
 */
package boom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvero.lattedoom.arena.LedgeWad;
import com.obvero.lattedoom.engine.DoomHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The COMPLVL lump read by the engine as it boots on a WAD built here. */
class CompLvlTest {

    /**
     * Holds ledge.wad, the c<i>.wad PWADs and the engine's data directory, made fresh for each
     * test.
     */
    @TempDir
    Path dir;

    /** Boots on the ledge map, with one extra PWAD per COMPLVL body, and reads the level. */
    private int bootLevel(boolean declareMbf, String... complvl) throws Exception {
        Path iwad = dir.resolve("ledge.wad");
        Files.write(iwad, LedgeWad.build(declareMbf));
        List<String> args = new ArrayList<>(List.of("-warp", "1"));
        // Body i goes into its own PWAD with its own -file, in argument order, so a later body is
        // loaded after an earlier one.
        for (int i = 0; i < complvl.length; i++) {
            Path p = dir.resolve("c" + i + ".wad");
            Files.write(p, oneLump("COMPLVL", complvl[i]));
            args.addAll(List.of("-file", p.toString()));
        }
        // Errors handed to the callback are only printed; if no level stands, the assertNotNull
        // below fails the test instead.
        DoomHost host = DoomHost.boot(iwad, dir.resolve("data"), args, () -> { }, Throwable::printStackTrace);
        try {
            long end = System.currentTimeMillis() + 10_000;
            while (host.worldSnapshot() == null && System.currentTimeMillis() < end) Thread.sleep(20);
            assertNotNull(host.worldSnapshot(), "no level stood");
            // The level is read inside the try, before terminate in finally, because after
            // terminate the level reads 2, as the first test shows.
            return Comp.level();
        } finally {
            host.terminate();
        }
    }

    @Test
    void mbfLumpSetsTheLevelAndItsSwitchesUntilTheEngineStops() throws Exception {
        Path iwad = dir.resolve("ledge.wad");
        Files.write(iwad, LedgeWad.build(true));
        // There is no timeout assertion here: if no level stands within 10 s, the level assertion
        // below fails instead.
        DoomHost host = DoomHost.boot(iwad, dir.resolve("data"), List.of("-warp", "1"), () -> { }, t -> { });
        long end = System.currentTimeMillis() + 10_000;
        while (host.worldSnapshot() == null && System.currentTimeMillis() < end) Thread.sleep(20);
        assertEquals(11, Comp.level());
        // While the engine runs at level 11, comp_dropoff is off; after terminate it is on again
        // and the level reads 2.
        assertFalse(Comp.comp(Comp.comp_dropoff), "latched at level setup");
        assertTrue(Comp.comp(Comp.comp_zombie));
        host.terminate();
        assertEquals(2, Comp.level());
        assertTrue(Comp.comp(Comp.comp_dropoff));
    }

    @Test
    void lastNonBlankNameWinsAndUnknownOrMissingStaysVanilla() throws Exception {
        // Cases: no MBF and no lump gives 2; "Boom202\0" gives 9, so case and a trailing NUL do
        // not matter; a later blank body ("  \0\0") leaves the earlier "boom202" in force; "zdoom"
        // gives 2 even on the map that declares MBF.
        assertEquals(2, bootLevel(false));
        assertEquals(9, bootLevel(true, "Boom202\0"));
        assertEquals(9, bootLevel(true, "boom202", "  \0\0"));
        assertEquals(2, bootLevel(true, "zdoom"));
    }

    /**
     * Builds a PWAD of a 12-byte header (magic, count 1, directory offset), the body, then one
     * 16-byte directory entry; for "COMPLVL" and "boom202" that is 12 + 7 + 16 = 35 bytes, with
     * the directory at 19.
     */
    private static byte[] oneLump(String name, String body) {
        byte[] data = body.getBytes(StandardCharsets.ISO_8859_1);
        ByteBuffer b = ByteBuffer.allocate(12 + data.length + 16).order(ByteOrder.LITTLE_ENDIAN);
        b.put("PWAD".getBytes(StandardCharsets.ISO_8859_1)).putInt(1).putInt(12 + data.length).put(data);
        // The name is zero-padded to 8 bytes; a name over 8 characters makes the padding length
        // negative and the allocation throws.
        b.putInt(12).putInt(data.length).put(name.getBytes(StandardCharsets.ISO_8859_1)).put(new byte[8 - name.length()]);
        return b.array();
    }
}
