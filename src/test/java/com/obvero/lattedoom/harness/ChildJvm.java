package com.obvero.lattedoom.harness;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

/** Runs a program's main in a child JVM on the tests' class path, since a harness main exits the JVM. */
public final class ChildJvm {

    /** The exit code, a newline, then all that the program printed. */
    public static String run(Path dir, Class<?> main, String... args) throws Exception {
        // The child runs the same java executable and class path as the tests.
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), main.getName()));
        cmd.addAll(List.of(args));
        // stderr is merged into stdout, and all output is read before waitFor so that a full pipe
        // cannot stall the child.
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        // For example, "0\nRESULT: PASS" for a clean run.
        return p.waitFor() + "\n" + out;
    }

    private ChildJvm() {}
}
