/*
 * Builds a sprite WAD holding two frames of the first sprite name, A1 and A2A8, merges it with the
 * ledge map, and collects a snapshot of four things. The camera is placed at the player's start.
 * The player's own thing and the one in rbMobjId are left out. Of the two things drawn, the plain
 * one lands in an opaque map keyed by texture, and the translucent one lands in the blended list.
 */
package com.obvero.lattedoom.render;

import static com.obvero.lattedoom.render.DoomRuntimeTexturesTest.patch;
import static com.obvero.lattedoom.render.DoomRuntimeTexturesTest.wad;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvero.lattedoom.arena.LedgeWad;
import com.obvero.lattedoom.engine.WorldSnapshot;
import data.info;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Locale;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class LatteSpritesTest {

    @Test
    void collectDrawsTheSeenRotationOfEveryThingButThePlayers(@TempDir Path dir) throws Exception {
        String n = info.sprnames[0];
        Path map = Files.write(dir.resolve("m.wad"), LedgeWad.build(false));
        Path spr = Files.write(dir.resolve("s.wad"), wad("S_START", new byte[0],
                n + "A1", patch(4, 8, 2, 8, 1), n + "A2A8", patch(4, 8, 2, 8, 1), "S_END", new byte[0]));
        WadFile w = WadFile.loadMerged("t", map, List.of(spr));
        DoomRuntimeTextures.debugSeedSizes(w);
        WorldSnapshot s = new WorldSnapshot();
        // The player at its start, a thing facing it, a translucent one seen from its back left,
        // and one a roster player drives.
        s.mobjCount = 4;
        s.playerMobj = 0;
        s.mId = new int[] {10, 11, 12, 13};
        s.mx = new float[] {-384, -96, -96, -200};
        s.my = new float[] {0, 0, 100, 0};
        s.mz = new float[4];
        s.mAngleDeg = new float[] {180, 180, 225, 180};
        s.mSprite = new int[4];
        s.mFrame = new int[4];
        s.mTrans = new int[] {0, 0, 1, 0};
        s.rbMobjId = new int[] {13};
        var b = LatteSprites.collect(s, DoomMap.loadFromWad(w, "MAP01"), SpriteSet.load(w),
                -384 / 28.0, 0, 0, 0, 0, 0);
        String key = "sprites/" + n.toLowerCase(Locale.ROOT);
        assertEquals(1, b.opaque().size());
        float[] q = b.opaque().get(key + "a1").verts();
        assertEquals(1, b.opaque().get(key + "a1").quadCount());
        // Corner 0: top left as the camera sees it (x east, z = -y), 2 units left of the origin.
        assertEquals(-96 / 28.0, q[0], 1e-5);
        // With a height of 8 the top sits at 8/28 for a thing at z 0.
        assertEquals(8 / 28.0, q[1], 1e-5);
        assertEquals(-2 / 28.0, q[2], 1e-5);
        assertEquals(0, q[3]);
        assertEquals(0, q[13]);
        assertEquals(1, b.blended().size());
        assertEquals(key + "a2a8", b.blended().get(0).texture());
        // The slot that holds 0 at the opaque quad's corner 0 holds 1 here.
        assertEquals(1, b.blended().get(0).verts()[3]);
    }
}
