package com.obvero.lattedoom.harness;

import boom.Comp;

import com.obvero.lattedoom.engine.DoomHost;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

/**
 * Checks that a COMPLVL lump reaches the framework, end to end.
 *
 * A pwad declaring the MBF class is loaded next to the given iwad, and the
 * level the engine resolved and a few options are read back.
 */
public final class CompLvlProbe {

    public static void main(String[] args) throws Exception {
        // Write a pwad that declares the MBF class in a COMPLVL lump.
        Path pwad = Path.of("complvl-mbf.wad").toAbsolutePath();
        // The pwad goes to the working directory under a fixed name and is overwritten on every
        // run.
        Files.write(pwad, declaringWad("mbf"));

        DoomHost host = DoomHost.boot(Path.of(args[0]), Path.of("doom-data"),
                List.of("-nomusic", "-warp", "1", "1", "-file", pwad.toString()),
                () -> { },
                t -> System.out.println("[complvl] engine crashed: " + t));

        long deadline = System.currentTimeMillis() + 90_000;
        // This waits only for a first snapshot; when the deadline passes the level is read anyway
        // and fails if it never resolved.
        while (System.currentTimeMillis() < deadline && host.worldSnapshot() == null) {
            Thread.sleep(100);
        }

        int failed = 0;
        System.out.printf("[complvl] declared mbf, engine resolved level %d (mbf is %d)%n",
                Comp.level(), 11);
        // 11 is the level number this probe takes for the MBF class.
        if (Comp.level() != 11) {
            System.out.println("  FAIL: the COMPLVL lump did not reach the framework");
            failed++;
        }
        // a few options the MBF class turns off, so the test has to read the
        // level and not just its own default
        for (int o : new int[]{Comp.comp_pain, Comp.comp_skull, Comp.comp_vile}) {
            if (Comp.comp(o)) {
                System.out.println("  FAIL: option " + o + " stayed vanilla at MBF class");
                failed++;
            }
        }
        // comp_zombie
        if (!Comp.comp(Comp.comp_zombie)) {
            System.out.println("  FAIL: comp_zombie went to the MBF arm; MBF leaves it on");
            failed++;
        }
        System.out.println("RESULT: " + (failed == 0 ? "PASS" : "FAIL"));
        System.exit(failed == 0 ? 0 : 1);
    }

    // A wad holding a single COMPLVL lump whose body is the class name.
    private static byte[] declaringWad(String className) {
        byte[] body = className.getBytes(StandardCharsets.ISO_8859_1);
        // Sized as 12 header bytes, then the body, then one 16-byte directory entry. For "mbf": 12
        // + 3 + 16 = 31 bytes.
        ByteBuffer buf = ByteBuffer.allocate(12 + body.length + 16)
                .order(ByteOrder.LITTLE_ENDIAN);
        // header: PWAD, one lump, directory offset.
        buf.put("PWAD".getBytes(StandardCharsets.ISO_8859_1));
        buf.putInt(1);
        // 12 bytes of header, then the COMPLVL body, then the directory.
        int complvlAt = 12;
        // The directory starts right after the body: 12 + 3 = 15 for "mbf".
        buf.putInt(12 + body.length);
        buf.put(body);
        buf.putInt(complvlAt);
        buf.putInt(body.length);
        // Lump names take 8 bytes; the seven letters of COMPLVL are followed by one zero byte of
        // padding.
        byte[] name = new byte[8];
        System.arraycopy("COMPLVL".getBytes(StandardCharsets.ISO_8859_1), 0, name, 0, 7);
        buf.put(name);
        return buf.array();
    }

    private CompLvlProbe() {
    }
}
