/*
 * Resets the sound table to vanilla, writes a DeHackEd patch that names slot 700 and sets it as
 * the zombieman's death sound, applies it, then checks the table grew, the thing took the id and
 * vanilla entries survived. It finally restores vanilla again and checks the table returns to its
 * original length. Each failed check goes through fail, which bumps a shared counter that sets the
 * result and exit code.
 */
package com.obvero.lattedoom.harness;

import data.info;
import data.mobjinfo_t;
import data.sounds;

import deh.DehLoader;
import deh.DehState;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Objects;

/**
 * Checks that a DeHackEd [SOUNDS] block can name a sound past the vanilla
 * table, that a thing can use that extended id, and that restoring vanilla
 * shrinks the table back.
 */
public final class SoundProbe {

    /**
     * Must lie beyond the vanilla table for the growth checks to mean anything.
     */
    private static final int SLOT = 700;
    private static final String NAME = "LATTE0";
    private static int failed;

    public static void main(String[] args) throws Exception {
        // Restoring first gives a vanilla baseline whatever state the table was left in.
        DehState.restoreVanilla();
        int vanillaLen = sounds.S_sfx.length;
        // Recorded to show that growing the table leaves existing entries untouched.
        String vanillaName = sounds.S_sfx[1].name;

        // The patch goes through a file in the working directory and is read back with the same
        // charset, so the text given to the loader matches what was written.
        Path patchFile = Path.of("sound-probe.deh").toAbsolutePath();
        Files.write(patchFile, ("""
                Patch File for DeHackEd v3.0
                Doom version = 21
                Patch format = 6

                [SOUNDS]
                %d = %s

                Thing 2 (Zombieman)
                Death sound = %d
                """.formatted(SLOT, NAME, SLOT)).getBytes(StandardCharsets.ISO_8859_1));
        DehLoader.applyText(Files.readString(patchFile, StandardCharsets.ISO_8859_1), null);

        // The name is read only when the slot exists, which keeps the else branch from indexing
        // past the table.
        if (sounds.S_sfx.length <= SLOT)
            fail("the sound table is still " + sounds.S_sfx.length + " entries, so slot " + SLOT + " does not exist");
        else if (!NAME.equalsIgnoreCase(sounds.S_sfx[SLOT].name))
            fail("slot " + SLOT + " is named '" + sounds.S_sfx[SLOT].name + "', so [SOUNDS] did not reach the table");

        // DeHackEd Thing 2 is mobjinfo index 1
        mobjinfo_t zombie = info.mobjinfo[1];
        if (zombie.deathSoundNum() != SLOT)
            fail("the zombieman's death sound reads " + zombie.deathSoundNum()
                    + " rather than " + SLOT + ", so an extended id cannot reach a thing");

        // StartSoundAtVolume rejects any id at or past S_sfx.length
        if (SLOT >= sounds.S_sfx.length)
            fail("the id is outside the live table, so StartSoundAtVolume rejects it");

        if (sounds.S_sfx.length < vanillaLen) fail("the table shrank");
        if (!Objects.equals(vanillaName, sounds.S_sfx[1].name))
            fail("vanilla sound 1 is now named '" + sounds.S_sfx[1].name + "', was '" + vanillaName + "'");

        // Saved before the restore so the summary can show both sizes.
        int grown = sounds.S_sfx.length;
        DehState.restoreVanilla();
        if (sounds.S_sfx.length != vanillaLen)
            fail("after restore the table is " + sounds.S_sfx.length + " entries, expected " + vanillaLen
                    + ", so a wad's sounds survive into the next");

        System.out.printf("[sound] slot %d named, table %d -> %d, restored to %d%n",
                SLOT, vanillaLen, grown, sounds.S_sfx.length);
        System.out.println("RESULT: " + (failed == 0 ? "PASS" : "FAIL"));
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void fail(String why) {
        System.out.println("  FAIL: " + why);
        failed++;
    }

    private SoundProbe() {}
}
