package com.obvero.lattedoom.diag;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Recorder for weapon events from the engine and client sides. While armed,
 * each event becomes a line stamped with the engine tic, kept in a bounded
 * buffer and written to a log file every 50 lines and on disarm. Arming lasts
 * a given number of seconds, after which the next check disarms it.
 */
public final class WeaponTrace {

    private static volatile boolean armed;
    private static volatile long disarmAtMs;
    /**
     * Access to LINES is guarded by the class lock. Only the armed flag, the deadline and the tic
     * are read without it.
     */
    private static final Deque<String> LINES = new ArrayDeque<>();
    private static final int MAX_LINES = 20_000;
    private static volatile int engineTic;

    /** stamp lines with the engine's current tic */
    public static void tic(int t) {
        engineTic = t;
    }

    /** clear the buffer and arm for the given number of seconds */
    public static synchronized Path arm(int seconds) {
        // The file itself is not truncated here. It is rewritten from this empty buffer at the
        // next flush.
        LINES.clear();
        armed = true;
        // Multiplying by 1000L keeps large second counts from overflowing int.
        disarmAtMs = System.currentTimeMillis() + seconds * 1000L;
        line("TRACE", "armed for " + seconds + "s");
        return file();
    }

    public static boolean armed() {
        // Expiry happens lazily, at the next check. disarm rechecks `armed` under the lock, so
        // concurrent callers log the disarm only once.
        if (armed && System.currentTimeMillis() > disarmAtMs) disarm();
        return armed;
    }

    public static synchronized Path disarm() {
        // If already disarmed, nothing is written and only the path is returned.
        if (!armed) return file();
        armed = false;
        line("TRACE", "disarmed, " + LINES.size() + " lines");
        flush();
        return file();
    }

    public static Path file() {
        return Path.of("logs", "lattedoom-weapon.log");
    }

    public static int size() {
        synchronized (WeaponTrace.class) {
            return LINES.size();
        }
    }

    /** an engine-side event */
    public static void engine(String what, String detail) {
        if (armed()) line("ENGINE", what + " " + detail);
    }

    /** a client-side event */
    public static void client(String what, String detail) {
        if (armed()) line("CLIENT", what + " " + detail);
    }

    private static synchronized void line(String side, String text) {
        // The oldest line is dropped, so the buffer never holds more than MAX_LINES.
        if (LINES.size() >= MAX_LINES) LINES.removeFirst();
        LINES.addLast(String.format("t=%-7d %-6s %s", engineTic, side, text));
        // Once the buffer is full, its size stays at 20000, a multiple of 50, so every further
        // line triggers a flush.
        if (LINES.size() % 50 == 0) flush();
    }

    /**
     * Rewrites the whole file from the buffer each time, so the file mirrors the buffer and holds
     * at most the last 20000 lines. I/O errors are swallowed, so tracing never throws to the
     * caller.
     */
    private static synchronized void flush() {
        try {
            Path p = file();
            if (p.getParent() != null) Files.createDirectories(p.getParent());
            StringBuilder b = new StringBuilder(LINES.size() * 64);
            for (String s : LINES) b.append(s).append(System.lineSeparator());
            Files.writeString(p, b, StandardCharsets.UTF_8,
                    StandardOpenOption.CREATE, StandardOpenOption.TRUNCATE_EXISTING);
        } catch (IOException ignored) {}
    }

    private WeaponTrace() {}
}
