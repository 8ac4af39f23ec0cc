package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvero.lattedoom.harness.ChildJvm;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The mod's start as the host example runs it, in its own JVM (the mod registers hooks once). */
class ModHostTest {

    @Test
    void hostStartsTheModAndItemsAreTouchedInTheDoomLevelOnly() throws Exception {
        String out = ChildJvm.run(Path.of("."), ModHost.class);
        assertTrue(out.startsWith("0\n"), out);
        assertTrue(out.contains("main entrypoint com.obvero.lattedoom.LatteDoomCommon"), out);
        assertTrue(out.contains("Latte Doom server logic ready (SERVER environment)"), out);
        assertTrue(out.contains("minecraft:overworld: 0 of 3 items touched"), out);
        assertTrue(out.contains("lattedoom:doom_level: 2 of 3 items touched, player motion (0.0, 0.0, 0.0)"), out);
    }
}
