package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;

/** The mod's start as the host example runs it, in its own JVM (the mod registers hooks once). */
class ModHostTest {

    @Test
    void hostStartsTheModAndItemsAreTouchedInTheDoomLevelOnly() throws Exception {
        Process p = new ProcessBuilder(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), ModHost.class.getName())
                .redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        assertEquals(0, p.waitFor(), out);
        assertTrue(out.contains("main entrypoint com.obvero.lattedoom.LatteDoomCommon"), out);
        assertTrue(out.contains("Latte Doom server logic ready (SERVER environment)"), out);
        assertTrue(out.contains("minecraft:overworld: 0 of 3 items touched"), out);
        assertTrue(out.contains("lattedoom:doom_level: 2 of 3 items touched, player motion (0.0, 0.0, 0.0)"), out);
    }
}
