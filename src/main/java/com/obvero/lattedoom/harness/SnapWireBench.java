/*
 * main boots the engine, polls it until a level holds things, then samples snapshots for a fixed
 * time. Each new snapshot is encoded, decoded and compared field by field against the host's copy.
 * Consecutive samples are also diffed for statistics only; the exit code depends just on the
 * round-trip count. Exit codes are 0 for a clean codec, 1 for any mismatch and 2 when the engine
 * crashes or no level or sample appears.
 */
package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.engine.DoomHost;
import com.obvero.lattedoom.engine.WorldSnapshot;
import com.obvero.lattedoom.net.LatteNet;

import io.netty.buffer.Unpooled;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.network.FriendlyByteBuf;

/**
 * End-to-end check of the snapshot path on real engine data: boot
 * DoomHost, wait for a level, then for the given number of seconds (10 by
 * default) encode every new WorldSnapshot, measuring the bytes per tick and
 * round-tripping through LatteNet.writeSnap/readSnap.
 *
 *   java -cp $(cat cp.txt) com.obvero.lattedoom.harness.SnapWireBench iwad [map] [seconds] [wad]
 *
 * The round-trip check is the point: what the host holds and what a guest
 * reads off the wire must agree to the quantisation step.
 */
public final class SnapWireBench {

    public static void main(String[] args) throws Exception {
        Path iwad = Path.of(args[0]);
        String warp = args.length > 1 ? args[1] : "1";
        int seconds = args.length > 2 ? Integer.parseInt(args[2]) : 10;

        // An optional fourth argument is loaded as a PWAD via -file.
        List<String> engineArgs = new ArrayList<>(List.of("-warp", warp, "-skill", "4", "-nomusic", "-nosfx"));
        // Both inserts go to index 0, so the wad lands first and "-file" is then pushed in front
        // of it, giving "-file wad -warp ...".
        if (args.length > 3) {
            engineArgs.add(0, args[3]);
            engineArgs.add(0, "-file");
        }
        DoomHost host = DoomHost.boot(iwad, Path.of("doom-data"), engineArgs,
                () -> System.out.println("[wire] engine quit"),
                t -> { System.out.println("[wire] engine CRASHED: " + t); t.printStackTrace(); System.exit(2); });

        // A boot still running after 30 seconds does not fail here; the 20-second poll below
        // decides whether a level stood.
        long deadline = System.currentTimeMillis() + 30_000;
        while (host.state() == DoomHost.State.BOOTING && System.currentTimeMillis() < deadline) Thread.sleep(50);
        WorldSnapshot s = null;
        deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(50);
            s = host.worldSnapshot();
            if (s != null && s.mobjCount > 0) break;
        }
        if (s == null || s.mobjCount == 0) {
            System.out.println("RESULT: FAIL, no level stood");
            System.exit(2);
        }

        long totalBytes = 0L, minBytes = Long.MAX_VALUE, maxBytes = 0L;
        long totalChangedSec = 0, totalChangedMobj = 0, totalMobjs = 0;
        int samples = 0;
        int mismatches = 0;
        WorldSnapshot prev = null;
        // The sentinel lets the first snapshot through; after that a snapshot is skipped when its
        // tic matches the last one sampled, because a 50 ms poll can see the same tic twice.
        int lastTic = Integer.MIN_VALUE;
        long stop = System.currentTimeMillis() + seconds * 1000L;
        while (System.currentTimeMillis() < stop) {
            Thread.sleep(50);
            WorldSnapshot cur = host.worldSnapshot();
            if (cur == null || cur.tic == lastTic) continue;
            lastTic = cur.tic;

            FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
            LatteNet.writeSnap(buf, cur);
            // The size is read before readSnap, which consumes the buffer and would leave
            // readableBytes at zero.
            int bytes = buf.readableBytes();
            totalBytes += bytes;
            minBytes = Math.min(minBytes, bytes);
            maxBytes = Math.max(maxBytes, bytes);

            WorldSnapshot back = LatteNet.readSnap(buf);
            mismatches += roundtripMismatches(cur, back);
            // Released only after decoding, since readSnap reads from this buffer.
            buf.release();

            // Change counts need a previous sample, so the first sample adds none and the averages
            // below divide by samples - 1.
            if (prev != null) {
                totalChangedSec += changedSectors(prev, cur);
                totalChangedMobj += changedMobjs(prev, cur);
            }
            totalMobjs += cur.mobjCount;
            samples++;
            prev = cur;
        }
        if (samples == 0) {
            System.out.println("RESULT: FAIL, no snapshots sampled");
            System.exit(2);
        }

        // Integer division, so the average is truncated.
        long avg = totalBytes / samples;
        System.out.printf("%d samples: %d sectors, avg %d mobjs%n",
                samples, prev.floorH.length, totalMobjs / samples);
        // The rate assumes 20 sends a second per guest; an average of 3000 bytes gives 3000 * 20 /
        // 1024 = 58.6 KB/s.
        System.out.printf("bytes/tick avg %d (min %d, max %d) => %.1f KB/s at 20Hz per guest%n",
                avg, minBytes, maxBytes, avg * 20L / 1024.0);
        System.out.printf("changed per sample: %.1f sectors, %.1f mobjs (of %d)%n",
                totalChangedSec / (double) (samples - 1), totalChangedMobj / (double) (samples - 1),
                totalMobjs / samples);
        System.out.println(mismatches == 0 ? "RESULT: PASS, codec roundtrip clean"
                : "RESULT: FAIL, " + mismatches + " roundtrip mismatches");
        System.exit(mismatches == 0 ? 0 : 1);
    }

    /** Sector values must match after rounding; mobj positions may differ by up to one 1/16 step. */
    private static int roundtripMismatches(WorldSnapshot a, WorldSnapshot b) {
        // Counts one per differing entry, and a single extra mismatch where array lengths differ,
        // returning early since the loops would index past the shorter snapshot.
        int bad = 0;
        if (a.tic != b.tic) bad++;
        if (b.floorH.length != a.floorH.length) return bad + 1;
        for (int i = 0; i < a.floorH.length; i++) {
            if (Math.round(a.floorH[i]) != b.floorH[i]
                    || Math.round(a.ceilH[i]) != b.ceilH[i]
                    || clamp255(a.light[i]) != b.light[i]) bad++;
        }
        // A null relation array counts as length 0, so a null on one side and an empty array on
        // the other agree.
        int arb = a.rbMobjId != null ? a.rbMobjId.length : 0;
        int brb = b.rbMobjId != null ? b.rbMobjId.length : 0;
        if (arb != brb) return bad + 1;
        for (int i = 0; i < arb; i++) {
            if (a.rbUuidMost[i] != b.rbUuidMost[i] || a.rbUuidLeast[i] != b.rbUuidLeast[i]
                    || a.rbMobjId[i] != b.rbMobjId[i]) bad++;
        }
        if (a.mobjCount != b.mobjCount || a.playerMobj != b.playerMobj) return bad + 1;
        for (int i = 0; i < a.mobjCount; i++) {
            // The 0.062500001 bound is 1/16 plus a small margin for float error. A null shootable
            // or translation array on the host side is compared as false or 0.
            if (a.mId[i] != b.mId[i]
                    || Math.abs(a.mx[i] - b.mx[i]) > 0.062500001
                    || Math.abs(a.my[i] - b.my[i]) > 0.062500001
                    || Math.abs(a.mz[i] - b.mz[i]) > 0.062500001
                    || a.mSprite[i] != b.mSprite[i] || a.mFrame[i] != b.mFrame[i]
                    || a.mSolid[i] != b.mSolid[i]
                    || (a.mShootable != null && a.mShootable[i]) != b.mShootable[i]
                    || (a.mTrans != null ? a.mTrans[i] : 0) != b.mTrans[i]) bad++;
        }
        return bad;
    }

    /**
     * Brings light into 0..255 for comparison: 300 gives 255 and -4 gives 0.
     */
    private static int clamp255(int v) {
        return Math.max(0, Math.min(255, v));
    }

    private static int changedSectors(WorldSnapshot a, WorldSnapshot b) {
        // When the sector count differs, every sector of the newer snapshot counts as changed.
        if (a.floorH.length != b.floorH.length) return b.floorH.length;
        int changed = 0;
        for (int i = 0; i < a.floorH.length; i++) {
            // Heights are rounded, so a move under half a unit counts as unchanged, while light
            // must match exactly.
            if (Math.round(a.floorH[i]) != Math.round(b.floorH[i])
                    || Math.round(a.ceilH[i]) != Math.round(b.ceilH[i])
                    || a.light[i] != b.light[i]) changed++;
        }
        return changed;
    }

    private static int changedMobjs(WorldSnapshot a, WorldSnapshot b) {
        // Maps each earlier id to its index; with a repeated id the last index wins.
        Map<Integer, Integer> prevById = new HashMap<>();
        for (int i = 0; i < a.mobjCount; i++) prevById.put(a.mId[i], i);
        int changed = 0;
        for (int i = 0; i < b.mobjCount; i++) {
            Integer j = prevById.get(b.mId[i]);
            // An id absent from the earlier snapshot counts as one change; things that vanished
            // are not counted.
            if (j == null) { changed++; continue; }
            // Casting pos*16 to int truncates to 1/16 steps; e.g. 1.03 and 1.06 both give 16, so
            // that move counts as unchanged.
            if ((int) (a.mx[j] * 16) != (int) (b.mx[i] * 16)
                    || (int) (a.my[j] * 16) != (int) (b.my[i] * 16)
                    || (int) (a.mz[j] * 16) != (int) (b.mz[i] * 16)
                    || a.mSprite[j] != b.mSprite[i] || a.mFrame[j] != b.mFrame[i]) changed++;
        }
        return changed;
    }

    private SnapWireBench() {}
}
