package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.render.DoomRuntimeTextures;
import com.obvero.lattedoom.render.WadFile;

import data.info;

import deh.DehLoader;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

/**
 * Verifies the DEHACKED {@code Bits = TRANSLATION} wiring: that the named
 * flag mnemonics and their numeric spellings land on the expected
 * {@code mobjinfo} bits, that the wad's own DEHACKED selects the expected
 * translation tables, and that a translated IFOGA0 paints the raw
 * palette 0x76 green as palette 0x26 red under table 3. A failed check
 * exits 1; a missing wad, DEHACKED or PLAYPAL exits 2.
 */
public final class TranslationProbe {
    /**
     * Count of failed checks across all phases; main exits 1 when it is non-zero.
     */
    private static int failures;

    public static void main(String[] args) throws IOException {
        if (args.length == 0) {
            System.err.println("TranslationProbe: give it the wad whose DEHACKED carries the particle things");
            System.exit(2);
        }
        Path wadPath = Path.of(args[0]);
        if (!Files.isReadable(wadPath)) {
            System.err.println("TranslationProbe: cannot read " + wadPath);
            System.exit(2);
        }

        // Phase 1: the mnemonic grammar.
        DehLoader.applyText(
                "Thing 21 (probe low)\nBits = TRANSLATION\n\n" +
                "Thing 22 (probe high)\nBits = TRANSLATION2\n\n" +
                "Thing 23 (probe both)\nBits = TRANSLATION+TRANSLATION2\n",
                null);
        // DEHACKED thing numbers are 1-based, so Thing 21 lands in mobjinfo[20].
        check("mnemonic TRANSLATION == bit 26", info.mobjinfo[20].flags == (1L << 26), info.mobjinfo[20].flags);
        check("mnemonic TRANSLATION2 == bit 27", info.mobjinfo[21].flags == (1L << 27), info.mobjinfo[21].flags);
        check("mnemonic pair == both bits", info.mobjinfo[22].flags == ((1L << 26) | (1L << 27)), info.mobjinfo[22].flags);
        // The numeric spellings of the high DEHACKED bits must map onto the
        // engine's own flag positions.
        DehLoader.applyText(
                "Thing 24 (probe touchy)\nBits = 268435456\n\n"
                + "Thing 25 (probe bounces)\nBits = 536870912\n\n"
                + "Thing 26 (probe friend)\nBits = 1073741824\n\n"
                + "Thing 27 (probe translucent)\nBits = 2147483648\n",
                null);
        // The DEHACKED high bits 28..31 do not map to the same positions here: 0x10000000 must
        // become bit 32, not bit 28.
        check("numeric 0x10000000 == MF_TOUCHY alone", info.mobjinfo[23].flags == (1L << 32), info.mobjinfo[23].flags);
        check("numeric 0x20000000 == MF_BOUNCES alone", info.mobjinfo[24].flags == (1L << 33), info.mobjinfo[24].flags);
        check("numeric 0x40000000 == MF_FRIEND alone", info.mobjinfo[25].flags == (1L << 34), info.mobjinfo[25].flags);
        // 0x80000000 needs the long parse; it lands on bit 30, the engine's translucent position.
        check("numeric 0x80000000 == MF_TRANSLUCENT alone", info.mobjinfo[26].flags == (1L << 30), info.mobjinfo[26].flags);

        // Phase 2: the wad's own DEHACKED.
        WadFile wad = WadFile.read(wadPath);
        byte[] deh = wad.lumpBytes("DEHACKED");
        if (deh == null) {
            System.err.println("TranslationProbe: no DEHACKED lump in " + wadPath.getFileName());
            System.exit(2);
        }
        DehLoader.applyText(
                new String(deh, StandardCharsets.ISO_8859_1), null);
        // The table number is the two-bit field at bits 26..27, read by tableOf.
        check("Thing 41 (red) translation table 3", tableOf(40) == 3, tableOf(40));
        check("Thing 102 (brown) translation table 2", tableOf(101) == 2, tableOf(101));
        check("Thing 142 (grey) translation table 1", tableOf(141) == 1, tableOf(141));
        check("Thing 41 keeps TRANSLUCENT", (info.mobjinfo[40].flags & (1L << 30)) != 0,
                info.mobjinfo[40].flags);

        // Phase 3: the visual proof. Under table 3 the raw green (0x76)
        // pixel must paint red (0x26).
        byte[] pp = wad.lumpBytes("PLAYPAL");
        if (pp == null || pp.length < 768) {
            System.err.println("TranslationProbe: no PLAYPAL in " + wadPath.getFileName());
            System.exit(2);
        }
        // Packed as opaque ARGB so it compares directly with the pixels debugSprite returns.
        int green = palArgb(pp, 0x76);
        int red = palArgb(pp, 0x26);
        // Filled with the sprite's width and height; only the pixel arrays are used here, and both
        // decodes share it.
        int[] wh = new int[2];
        int[] raw = DoomRuntimeTextures.debugSprite(wad, "IFOGA0", 0, wh);
        int[] t3 = DoomRuntimeTextures.debugSprite(wad, "IFOGA0", 3, wh);
        if (raw == null || t3 == null) {
            check("IFOGA0 decodes", false, 0);
        } else {
            // Index of the first raw pixel equal to palette 0x76; -1 means none was found.
            int at = -1;
            for (int i = 0; i < raw.length && at < 0; i++) {
                if (raw[i] == green) at = i;
            }
            check("IFOGA0 carries a 0x76 green pixel raw", at >= 0, at);
            if (at >= 0) {
                // The same index in the table 3 decode must hold the palette 0x26 colour.
                check("that pixel is pal[0x26] red under table 3", t3[at] == red, t3[at]);
            }
        }

        if (failures == 0) {
            System.out.println("TRANSLATION PROBE OK");
            System.exit(0);
        }
        System.out.println("TRANSLATION PROBE FAILED: " + failures + " check(s)");
        System.exit(1);
    }

    /**
     * Extracts the two-bit translation field: flags 0x0C000000 gives 3, 0x04000000 gives 1.
     */
    private static int tableOf(int mobj) {
        return (int) ((info.mobjinfo[mobj].flags & (3L << 26)) >> 26);
    }

    /**
     * PLAYPAL holds RGB triples, so entry idx starts at byte idx*3; 0x26 reads bytes 114..116. The
     * caller has checked for at least 768 bytes.
     */
    private static int palArgb(byte[] pp, int idx) {
        return 0xFF000000 | ((pp[idx * 3] & 0xFF) << 16) | ((pp[idx * 3 + 1] & 0xFF) << 8)
                | (pp[idx * 3 + 2] & 0xFF);
    }

    /**
     * Prints the value in hex only on failure, so a broken check shows what it got.
     */
    private static void check(String what, boolean ok, long got) {
        System.out.println((ok ? "ok   " : "FAIL ") + what + (ok ? "" : " (got 0x" + Long.toHexString(got) + ")"));
        if (!ok) failures++;
    }

    private TranslationProbe() { }
}
