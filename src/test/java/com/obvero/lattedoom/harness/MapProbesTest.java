package com.obvero.lattedoom.harness;

import static com.obvero.lattedoom.render.DoomMapTest.ledge;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvero.lattedoom.arena.LedgeWad;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapProbesTest {

    /** Runs a harness main in a child JVM inside dir; the exit code, a newline, then its output. */
    private static String run(Path dir, String main, String... args) throws Exception {
        List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                "-cp", System.getProperty("java.class.path"), "com.obvero.lattedoom.harness." + main));
        cmd.addAll(List.of(args));
        Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
        String out = new String(p.getInputStream().readAllBytes());
        return p.waitFor() + "\n" + out;
    }

    @Test
    void moveProbeWalksTheLedgeMap(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("l.wad"), LedgeWad.build(false));
        String out = run(dir, "MoveProbe", "l.wad");
        assertTrue(out.startsWith("0\n"), out);
        assertTrue(out.contains("MAP01 : throughWall=0 floorGap=0 overStep=0 nan=0 PASS"), out);
        assertTrue(out.contains("=== 1/1 maps PASS, 0 skipped"), out);
    }

    @Test
    void skyProbeReportsA271Transfer(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("s.wad"), ledge(false, "LINEDEFS", 6, 271, "LINEDEFS", 8, 5,
                "SECTORS", 26 + 24, 5, "SIDEDEFS", 4, "SKY2"));
        String out = run(dir, "SkyProbe", "s.wad");
        assertTrue(out.startsWith("0\n"), out);
        assertTrue(out.contains("MAP01    1 sector(s): {SKY2=1}"), out);
        assertTrue(out.contains("RESULT: PASS, transfers resolved"), out);
    }

    @Test
    void renderPerfScanRanksTheTaggedLiftLine(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("l.wad"), LedgeWad.build(false, true));
        String out = run(dir, "RenderPerfProbe", "scan", "l.wad", "-", "MAP01");
        assertTrue(out.startsWith("0\n"), out);
        assertTrue(out.contains("[scan] line 3 special 62 (0x3e) tag 1: 2 tagged -> fanout 2"), out);
    }

    @Test
    void slotFollowsTheIwadsMapNames(@TempDir Path dir) throws Exception {
        Path doom2 = Files.write(dir.resolve("d2.wad"), LedgeWad.build(false, false, "MAP01"));
        Path doom = Files.write(dir.resolve("d1.wad"), LedgeWad.build(false, false, "E1M1"));
        assertArrayEquals(new String[] {"MAP01", "1"}, LedgeProbe.slotFor(doom2.toString()));
        assertArrayEquals(new String[] {"E1M1", "1", "1"}, LedgeProbe.slotFor(doom.toString()));
    }
}
