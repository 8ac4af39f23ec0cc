/*
 * Round-trips a WorldSnapshot through LatteNet.writeSnap and readSnap on a FriendlyByteBuf, and
 * checks which fields survive exactly and which are rounded, clamped or defaulted. Sector heights
 * come back whole, light is clamped to 0..255, and mobj positions are quantised. Roster, shootable
 * and translucency arrays left unset read back as empty, false and zero.
 */
package com.obvero.lattedoom.net;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import com.obvero.lattedoom.engine.WorldSnapshot;

import io.netty.buffer.Unpooled;

import net.minecraft.network.FriendlyByteBuf;

import org.junit.jupiter.api.Test;

class LatteNetTest {

    private static WorldSnapshot roundTrip(WorldSnapshot s) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        LatteNet.writeSnap(buf, s);
        WorldSnapshot back = LatteNet.readSnap(buf);
        // A leftover byte would mean the reader and writer disagree on the layout.
        assertEquals(0, buf.readableBytes(), "every written byte is read back");
        // Netty buffers are reference counted; release frees this one once it has been read.
        buf.release();
        return back;
    }

    @Test
    void roundTripKeepsWholeHeightsClampedLightAndSixteenthPositions() {
        WorldSnapshot s = new WorldSnapshot();
        s.tic = 77;
        // Heights round to the nearest whole unit: -64.4 to -64, 12.5 up to 13, and 128.6 to 129.
        s.floorH = new double[] {-64.4, 12.5};
        s.ceilH = new double[] {128.6, 200};
        // -5 and 300 fall outside 0..255 and come back as 0 and 255.
        s.light = new int[] {-5, 300};
        s.rbUuidMost = new long[] {1L << 40};
        s.rbUuidLeast = new long[] {-7};
        s.rbMobjId = new int[] {12};
        s.mobjCount = 2;
        s.playerMobj = 1;
        s.mId = new int[] {12, 40};
        // Positions are kept to sixteenths, so rounding errs by at most 1/32. For example, 1.03 is
        // 16.48 sixteenths, which rounds to 16 and reads back as 1.0, off by 0.03.
        s.mx = new float[] {1.03f, -3000.97f};
        s.my = new float[] {-0.5f, 2047.99f};
        s.mz = new float[] {24.04f, -64f};
        s.mSprite = new int[] {5, 130};
        s.mFrame = new int[] {0x8001, 2};
        s.mSolid = new boolean[] {true, false};
        s.mShootable = new boolean[] {false, true};
        s.mTrans = new int[] {0, 2};

        WorldSnapshot b = roundTrip(s);
        assertEquals(77, b.tic);
        assertArrayEquals(new double[] {-64, 13}, b.floorH);
        assertArrayEquals(new double[] {129, 200}, b.ceilH);
        assertArrayEquals(new int[] {0, 255}, b.light);
        assertArrayEquals(s.rbUuidMost, b.rbUuidMost);
        assertArrayEquals(s.rbUuidLeast, b.rbUuidLeast);
        assertArrayEquals(s.rbMobjId, b.rbMobjId);
        assertEquals(2, b.mobjCount);
        assertEquals(1, b.playerMobj);
        assertArrayEquals(s.mId, b.mId);
        for (int i = 0; i < 2; i++) {
            assertEquals(s.mx[i], b.mx[i], 1 / 32f + 1e-4f);
            assertEquals(s.my[i], b.my[i], 1 / 32f + 1e-4f);
            assertEquals(s.mz[i], b.mz[i], 1 / 32f + 1e-4f);
        }
        assertArrayEquals(s.mSprite, b.mSprite);
        assertArrayEquals(s.mFrame, b.mFrame);
        assertArrayEquals(s.mSolid, b.mSolid);
        assertArrayEquals(s.mShootable, b.mShootable);
        assertArrayEquals(s.mTrans, b.mTrans);
    }

    @Test
    void absentRosterShootableAndTranslucencyReadAsEmptyFalseAndZero() {
        WorldSnapshot s = new WorldSnapshot();
        s.floorH = new double[0];
        s.ceilH = new double[0];
        s.light = new int[0];
        s.mobjCount = 1;
        s.mId = new int[] {3};
        s.mx = new float[] {0};
        s.my = new float[] {0};
        s.mz = new float[] {0};
        s.mSprite = new int[] {0};
        s.mFrame = new int[] {0};
        s.mSolid = new boolean[] {true};

        WorldSnapshot b = roundTrip(s);
        assertEquals(0, b.rbMobjId.length);
        // playerMobj is never set here and reads back as -1.
        assertEquals(-1, b.playerMobj);
        assertArrayEquals(new boolean[] {false}, b.mShootable);
        assertArrayEquals(new int[] {0}, b.mTrans);
    }
}
