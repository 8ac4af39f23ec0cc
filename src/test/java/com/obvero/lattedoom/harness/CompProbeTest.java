/*
 * Runs CompProbe in a child JVM and expects exit code 0 and a PASS result.
 */
package com.obvero.lattedoom.harness;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class CompProbeTest {

    @Test
    void compProbePasses(@TempDir Path dir) throws Exception {
        String out = ChildJvm.run(dir, CompProbe.class);
        // ChildJvm puts the exit code first, hence the "0\n" prefix check.
        assertTrue(out.startsWith("0\n") && out.contains("RESULT: PASS"), out);
    }
}
