/*
 * Runs each harness probe through ChildJvm.run against a small WAD written into a temporary
 * directory, then checks the text the probe prints. The WADs come from LedgeWad or from
 * DoomMapTest.ledge, which patches fields of LedgeWad's MAP01. The first output line is read as a
 * status: 0 beside a PASS, and 2 beside the inconclusive run that has no WADs.
 */
package com.obvero.lattedoom.harness;

import static com.obvero.lattedoom.render.DoomMapTest.ledge;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvero.lattedoom.arena.LedgeWad;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MapProbesTest {

    @Test
    void moveProbeWalksTheLedgeMap(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("l.wad"), LedgeWad.build(false));
        String out = ChildJvm.run(dir, MoveProbe.class, "l.wad");
        assertTrue(out.startsWith("0\n"), out);
        assertTrue(out.contains("MAP01 : throughWall=0 floorGap=0 overStep=0 nan=0 PASS"), out);
        assertTrue(out.contains("=== 1/1 maps PASS, 0 skipped"), out);
    }

    @Test
    void skyProbeReportsA271Transfer(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("s.wad"), ledge(false, "LINEDEFS", 6, 271, "LINEDEFS", 8, 5,
                "SECTORS", 26 + 24, 5, "SIDEDEFS", 4, "SKY2"));
        String out = ChildJvm.run(dir, SkyProbe.class, "s.wad");
        assertTrue(out.startsWith("0\n"), out);
        assertTrue(out.contains("MAP01    1 sector(s): {SKY2=1}"), out);
        assertTrue(out.contains("RESULT: PASS, transfers resolved"), out);
    }

    @Test
    void renderPerfScanRanksTheTaggedLiftLine(@TempDir Path dir) throws Exception {
        Files.write(dir.resolve("l.wad"), LedgeWad.build(false, true));
        String out = ChildJvm.run(dir, RenderPerfProbe.class, "scan", "l.wad", "-", "MAP01");
        assertTrue(out.startsWith("0\n"), out);
        assertTrue(out.contains("[scan] line 3 special 62 (0x3e) tag 1: 2 tagged -> fanout 2"), out);
    }

    @Test
    void slotFollowsTheIwadsMapNames(@TempDir Path dir) throws Exception {
        // The two WADs differ only in their map lump's name, so slotFor reads the slot from that
        // name: MAP01 gives the map number alone, and E1M1 gives episode and map.
        Path doom2 = Files.write(dir.resolve("d2.wad"), LedgeWad.build(false, false, "MAP01"));
        Path doom = Files.write(dir.resolve("d1.wad"), LedgeWad.build(false, false, "E1M1"));
        assertArrayEquals(new String[] {"MAP01", "1"}, LedgeProbe.slotFor(doom2.toString()));
        assertArrayEquals(new String[] {"E1M1", "1", "1"}, LedgeProbe.slotFor(doom.toString()));
    }

    @Test
    void lightProbeFindsTheLentFloorLight(@TempDir Path dir) throws Exception {
        // the dividing line lends sector 0's light to the floor of sector 1, tagged 1
        Files.write(dir.resolve("l.wad"), ledge(false, "LINEDEFS", 2 * 14 + 6, new int[] {213, 1}, "SECTORS", 26 + 24, 1));
        String out = ChildJvm.run(dir, LightProbe.class, "l.wad");
        assertTrue(out.contains("maps with a transfer=1  lent floors=1") && out.contains("RESULT: PASS"), out);
    }

    @Test
    void itemSweepBenchLetsNoItemThroughAWall(@TempDir Path dir) throws Exception {
        // Eight five-short thing records (x, y, angle, type, flags) run 48 units apart from x =
        // -448 to x = -112 along y = 200. Offset 20 follows LedgeWad's two ten-byte things, so the
        // lump grows to take them.
        int[] things = new int[8 * 5];
        for (int i = 0; i < 8; i++) System.arraycopy(new int[] {-448 + 48 * i, 200, 0, 2014, 7}, 0, things, 5 * i, 5);
        Files.write(dir.resolve("i.wad"), ledge(false, "THINGS", 20, things));
        String out = ChildJvm.run(dir, ItemSweepBench.class, "i.wad", "MAP01");
        assertTrue(out.startsWith("0\n") && out.contains("RESULT: PASS"), out);
    }

    @Test
    void frh242CensusCountsTheBuckets(@TempDir Path dir) throws Exception {
        // One texture entry sits at offset 8 after the count: its name, a zero int, width 64 and
        // height 128, 24 bytes in all. FLOOR0_1 is a 4096-byte flat between the F_START and F_END
        // markers.
        byte[] texture1 = ByteBuffer.allocate(24).order(ByteOrder.LITTLE_ENDIAN).putInt(1).putInt(8)
                .put("STARTAN3".getBytes(StandardCharsets.ISO_8859_1)).putInt(0).putShort((short) 64).putShort((short) 128).array();
        Files.write(dir.resolve("c.wad"), ledge(false, "PNAMES", 0, new byte[4], "TEXTURE1", 0, texture1,
                "F_START", 0, new byte[0], "FLOOR0_1", 0, new byte[4096], "F_END", 0, new byte[0]));
        String out = ChildJvm.run(dir, Frh242Probe.class, "census", "c.wad", "MAP01");
        assertTrue(out.startsWith("0\n") && out.contains("flats/floor0_1 ") && out.contains("walls/startan3 "), out);
    }

    @Test
    void tranProbeIsInconclusiveWithoutItsWads(@TempDir Path dir) throws Exception {
        // Nothing is written to the directory, so the first WAD argument is already reported
        // missing.
        String out = ChildJvm.run(dir, TranProbe.class, "doom2.wad", "doom.wad", "frh.wad", "mutabor.wad");
        assertTrue(out.startsWith("2\n") && out.contains("RESULT: INCONCLUSIVE, missing doom2.wad"), out);
    }
}
