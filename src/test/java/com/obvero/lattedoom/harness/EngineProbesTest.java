/*
 * Runs each harness probe in a child JVM against WADs written into the temporary directory:
 * LedgeWad's map as built, patched through DoomMapTest.ledge, or copied under several map names by
 * maps. Each test matches lines the probe prints, and some also its exit code, which ChildJvm puts
 * first. Probes that need game rules the engine lacks are held to an inconclusive or failing
 * verdict instead of a crash.
 */
package com.obvero.lattedoom.harness;

import static com.obvero.lattedoom.render.DoomMapTest.ledge;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.obvero.lattedoom.arena.LedgeWad;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The harness programs that boot the engine through DoomHost, each in a child JVM on a built map. */
class EngineProbesTest {

    @TempDir
    Path dir;

    /**
     * Unlike DehackedProbesTest this does not check the exit code; tests that care match the "0\n"
     * or "2\n" prefix themselves.
     */
    private String run(Class<?> main, String... args) throws Exception {
        return ChildJvm.run(dir, main, args);
    }

    /**
     * Writes the bytes under that name and returns the path as a string, ready to be a probe
     * argument.
     */
    private String wad(String name, byte[] data) throws Exception {
        return Files.write(dir.resolve(name), data).toString();
    }

    /** LedgeWad's map under each name, in one WAD. */
    private static byte[] maps(String... names) {
        // Lump bytes gather in data and directory entries in dir; the header is written last, once
        // both sizes are known.
        ByteArrayOutputStream data = new ByteArrayOutputStream();
        // Room for 16 directory entries per map; a map with more lumps would overflow this buffer.
        ByteBuffer dir = ByteBuffer.allocate(16 * 16 * names.length).order(ByteOrder.LITTLE_ENDIAN);
        for (String name : names) {
            // Each built map is read back as a WAD: lump count at offset 4, directory offset at 8.
            ByteBuffer in = ByteBuffer.wrap(LedgeWad.build(false, false, name)).order(ByteOrder.LITTLE_ENDIAN);
            for (int i = 0; i < in.getInt(4); i++) {
                int d = in.getInt(8) + 16 * i;
                // The new offset is 12 plus the bytes copied so far, since the data will follow
                // the 12-byte header; size and the 8-byte name are copied as they are. The first
                // lump of the first map thus lands at 12.
                dir.putInt(12 + data.size()).putInt(in.getInt(d + 4)).put(in.array(), d + 8, 8);
                data.write(in.array(), in.getInt(d), in.getInt(d + 4));
            }
        }
        ByteBuffer out = ByteBuffer.allocate(12 + data.size() + dir.position()).order(ByteOrder.LITTLE_ENDIAN);
        // The entry count is dir.position() / 16, and the directory follows the data at 12 +
        // data.size().
        out.put("PWAD".getBytes(StandardCharsets.ISO_8859_1)).putInt(dir.position() / 16).putInt(12 + data.size());
        // Only the used part of dir is written, not its spare capacity.
        return out.put(data.toByteArray()).put(dir.array(), 0, dir.position()).array();
    }

    @Test
    void compLvlProbeSeesTheGeneratedPwadsLevel() throws Exception {
        String out = run(CompLvlProbe.class, wad("l.wad", LedgeWad.build(false)));
        assertTrue(out.startsWith("0\n") && out.contains("engine resolved level 11"), out);
    }

    @Test
    void codePtrProbeResolvesEveryName() throws Exception {
        String out = run(CodePtrProbe.class);
        assertTrue(out.contains("30 resolved, 0 missing") && out.contains("RESULT: PASS"), out);
    }

    @Test
    void selfRefProbeAnswersTheSelfReferencingLine() throws Exception {
        // the dividing line's back side moved into the west sector
        String out = run(SelfRefProbe.class, wad("s.wad", ledge(false, "SIDEDEFS", 5 * 30 + 28, 0)));
        assertTrue(out.contains("selfRef=1 answeredSelf=1") && out.contains("RESULT: PASS"), out);
    }

    @Test
    void soundOriginProbePasses() throws Exception {
        String out = run(SoundOriginProbe.class, wad("l.wad", LedgeWad.build(false)));
        assertTrue(out.contains("2 sector(s), 0 outside") && out.contains("RESULT: PASS"), out);
    }

    @Test
    void pusherProbeCountsThePointSourceOnBothSides() throws Exception {
        // Likewise 10 + 6 = 16 is the type field of thing 1 in the 10-byte THINGS record, set here
        // to 5001.
        String out = run(PusherProbe.class, wad("p.wad", ledge(false, "THINGS", 10 + 6, 5001)));
        assertTrue(out.contains("carries 1 point source(s); the engine recorded 1") && out.contains("RESULT: PASS"), out);
    }

    /** Without monster AI, movers or line specials these probes end honestly, never with a crash. */
    @Test
    void probesNeedingGameRulesEndInconclusiveOrFail() throws Exception {
        String ledge = wad("l.wad", LedgeWad.build(false));
        // This WAD is built with both of LedgeWad.build's flags set.
        String lift = wad("lift.wad", LedgeWad.build(true, true));
        // the engine is asked, and refuses the monster's move
        String ledgeOut = run(LedgeProbe.class, ledge);
        assertTrue(ledgeOut.startsWith("2\n") && ledgeOut.contains("refused: java.lang.UnsupportedOperationException: TryMove")
                && ledgeOut.contains("RESULT: INCONCLUSIVE, no monster stood"), ledgeOut);
        String liftOut = run(LiftProbe.class, lift, "mbf", "lift");
        assertTrue(liftOut.startsWith("2\n") && liftOut.contains("refused: java.lang.UnsupportedOperationException: SmartMove")
                && liftOut.contains("RESULT: INCONCLUSIVE, no monster stood"), liftOut);
        assertTrue(run(CoopTargetProbe.class, ledge).startsWith("2\n"));
        // PlatGlideProbe gets the plain ledge WAD for both of its WAD arguments.
        assertTrue(run(PlatGlideProbe.class, ledge, ledge).contains("RESULT: INCONCLUSIVE, this PWAD is missing"));
        // For BrainProbe the printed verdict is matched, not the exit code.
        String brain = run(BrainProbe.class, ledge, "1");
        assertTrue(brain.contains("boss targets on map: 0") && brain.contains("RESULT: FAIL"), brain);
    }

    @Test
    void coopLevelProbeKeepsTheGuestAcrossExits() throws Exception {
        // Copies of the map as MAP01 to MAP04 give the guest three exits to be kept across.
        String out = run(CoopLevelProbe.class, wad("l.wad", maps("MAP01", "MAP02", "MAP03", "MAP04")));
        assertTrue(out.contains("RESULT: PASS"), out);
    }

    @Test
    void coopUseProbeDeliversTheGuestsButtons() throws Exception {
        String out = run(CoopUseProbe.class, wad("l.wad", LedgeWad.build(false)));
        assertTrue(out.contains("PASS   one press = exactly one P_UseLines"), out);
        assertTrue(out.contains("after slot1=wp_pistol then slot0 ready=wp_pistol pending=wp_fist")
                && out.contains("PASS   the guest's BT_CHANGE survives to the engine"), out);
        // Any verdict line is accepted here; only the two PASS lines above are required.
        assertTrue(out.contains("RESULT: "), out);
    }

    @Test
    void snapWireBenchRoundTripsLiveSnapshots() throws Exception {
        String out = run(SnapWireBench.class, wad("l.wad", LedgeWad.build(false)), "1", "1");
        assertTrue(out.startsWith("0\n") && out.contains("RESULT: PASS, codec roundtrip clean"), out);
    }

    @Test
    void renderPerfProbeBenchesTheMeshMoversAndSprites() throws Exception {
        String ledge = wad("l.wad", LedgeWad.build(false));
        // In movers mode the final 10 shows up in the output as "10 tics sampled".
        assertTrue(run(RenderPerfProbe.class, "micro", ledge, "-", "MAP01").contains("[micro] MAP01: 2 sectors"));
        assertTrue(run(RenderPerfProbe.class, "movers", ledge, "-", "1", "10").contains("[movers] MAP01: 10 tics sampled"));
        assertTrue(run(RenderPerfProbe.class, "sprites", ledge, "-", "1").contains("[sprites] one frame:"));
    }
}
