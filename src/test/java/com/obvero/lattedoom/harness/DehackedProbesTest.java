/*
 * Runs SoundProbe and TranslationProbe in child JVMs. TranslationProbe reads a PWAD built here
 * whose only lump is a DEHACKED text of three Thing blocks.
 */
package com.obvero.lattedoom.harness;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The DeHackEd legs of SoundProbe and TranslationProbe, each in a child JVM. */
class DehackedProbesTest {

    @TempDir
    Path dir;

    /**
     * Fails the test, showing the whole output, unless the child's exit code is the one given.
     */
    private String run(int exit, Class<?> main, String... args) throws Exception {
        String out = ChildJvm.run(dir, main, args);
        assertTrue(out.startsWith(exit + "\n"), out);
        return out;
    }

    @Test
    void soundsBlockGrowsTheTableAndRestoreShrinksIt() throws Exception {
        assertTrue(run(0, SoundProbe.class).contains("RESULT: PASS"));
    }

    /** A WAD with the particle things' DEHACKED and no PLAYPAL: every flag check passes, then exit 2. */
    @Test
    void mnemonicNumericAndWadBitsLandOnTheirFlags() throws Exception {
        // Three ways of setting Bits: a '+' joined mnemonic list, a plain number (134217728 =
        // 2^27) and a lower-case mnemonic.
        byte[] deh = ("Thing 41 (red)\nBits = TRANSLATION+TRANSLATION2+TRANSLUCENT\n\n"
                + "Thing 102 (brown)\nBits = 134217728\n\n"
                + "Thing 142 (grey)\nBits = translation\n").getBytes(StandardCharsets.ISO_8859_1);
        // The 12-byte header, the text, then one 16-byte directory entry that points at offset 12.
        ByteBuffer b = ByteBuffer.allocate(12 + deh.length + 16).order(ByteOrder.LITTLE_ENDIAN);
        b.put("PWAD".getBytes(StandardCharsets.ISO_8859_1)).putInt(1).putInt(12 + deh.length).put(deh);
        // "DEHACKED" is exactly 8 bytes, so the name needs no zero padding.
        b.putInt(12).putInt(deh.length).put("DEHACKED".getBytes(StandardCharsets.ISO_8859_1));
        Path wad = dir.resolve("particles.wad");
        Files.write(wad, b.array());
        // Exit code 2 is expected because the WAD has no PLAYPAL, reached after the flag checks
        // have run.
        String out = run(2, TranslationProbe.class, wad.toString());
        // Eleven "ok " lines and no FAIL mean that every flag check passed.
        assertEquals(11, out.lines().filter(l -> l.startsWith("ok ")).count(), out);
        assertFalse(out.contains("FAIL"), out);
        assertTrue(out.contains("no PLAYPAL"), out);
    }
}
