package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvero.lattedoom.arena.LedgeWad;
import com.obvero.lattedoom.harness.ChildJvm;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The mod's start as the host example runs it, in its own JVM (the mod registers hooks once). */
class ModHostTest {

    @Test
    void hostStartsTheModAndItsMixinsRunInTheDoomLevel(@TempDir Path dir) throws Exception {
        Path wad = Files.write(dir.resolve("ledge.wad"), LedgeWad.build(false));
        String out = ChildJvm.run(dir, ModHost.class, wad.toString());
        assertTrue(out.startsWith("0\n"), out);
        assertTrue(out.contains("main entrypoint com.obvero.lattedoom.LatteDoomCommon"), out);
        assertTrue(out.contains("Latte Doom server logic ready (CLIENT environment)"), out);
        assertTrue(out.contains("minecraft:overworld: 0 of 3 items touched"), out);
        assertTrue(out.contains("lattedoom:doom_level: 2 of 3 items touched, player motion (0.0, 0.0, 0.0)"), out);
        assertTrue(out.contains("left the item another player threw and picked up the one it threw itself"), out);
        // Thrown west from x = -472 at the west wall (x = -512), it rests 0.25 units short of it.
        assertTrue(out.contains("rests at (-18.277, 0.000, 0.000), 0.250 units short of it, motion (0.000, 0.000, 0.000)"),
                out);
        // The player stands on the start (-384, 0); the cloak comes into the 1.15-block leash.
        assertTrue(out.contains("by the player at (-13.714, 0.000, 0.000), is pulled to (-14.864, 0.600, 0.000),"
                + " 1.150 blocks off"), out);
    }
}
