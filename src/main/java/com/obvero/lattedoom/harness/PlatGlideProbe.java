package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.engine.DoomHost;
import com.obvero.lattedoom.engine.WorldSnapshot;
import com.obvero.lattedoom.play.DoomChangeSector;
import com.obvero.lattedoom.play.DoomCollision;
import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.WadFile;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;
import java.util.function.BooleanSupplier;

/**
 * Standing on moving geometry, measured on FrH.wad's own movers.
 *
 * MAP02: a floor that rises under stationary stances (one on the riser, one straddling
 * its edge) must carry both up in the same roll, and they must rest on the new floor.
 * MAP25: a floor that drops under a stationary stance must take it down in the same roll,
 * still grounded. MAP01: a lift ramp must be mirrored at every height, with a riding and
 * an overhanging stance following their box floors, a boarding stance clipped onto the
 * pillar, and a pinch that keeps the feet while refusing the fit.
 *
 * The numbers are FrH's, so the probe pins them and says INCONCLUSIVE rather than fails
 * when the WAD's geometry differs.
 */
public final class PlatGlideProbe {

    // MAP02: rises +186 on the first cross.
    private static final int RISE_LINE = 172, RISE_SECTOR = 29, DECK_SECTOR = 25;
    /**
     * The rise is RISE_TO - RISE_FROM = 186, the +186 the failure messages print.
     */
    private static final double RISE_FROM = 464, RISE_TO = 650;
    /**
     * Inside sector 29, so this stance rides the riser itself.
     */
    private static final double ON_X = 13536, ON_Y = 9644;       // sector 29
    /**
     * Lies in sector 25, the deck beside the riser, which also starts at 464; the 16u box around
     * it reaches over the riser's edge.
     */
    private static final double STRADDLE_X = 13496, STRADDLE_Y = 9632;

    // MAP25: takes room 221 from 32 to -992 in the same cross.
    private static final int DROP_LINE = 1466, DROP_SECTOR = 221;
    /**
     * A drop of 32 - (-992) = 1024 units, far more than any step, so only the mover clip can bring
     * the stance down.
     */
    private static final double DROP_FROM = 32, DROP_TO = -992, DROP_X = -4928, DROP_Y = 6240;

    // MAP01, the lift ramp.
    private static final int LIFT_LINE = 3349, LIFT_SECTOR = 674;
    /**
     * The ramp runs from 200 down to 136 in steps of 16, so five heights (136, 152, 168, 184, 200)
     * must each be seen; below the rim of 160 the riding stance's box floor stays at 160.
     */
    private static final double LIFT_TOP = 200, LIFT_BOT = 136, LIFT_STEP = 16, LIFT_RIM = 160;
    private static final double LIFT_X = 1568, LIFT_Y = -160;      // on the lift's pillar
    /**
     * Twelve units east of LIFT_X, outside sector 674 but with its 16u box still over it, which
     * the entry check requires.
     */
    private static final double OFF_X = 1580, OFF_Y = -160;         // overhanging the pillar's edge

    /**
     * Counts soft failures; any nonzero value turns the final result into FAIL and exit code 1.
     */
    private static int failed;
    private static DoomHost host;
    private static DoomMap map;
    /**
     * Tic of the last snapshot roll() consumed; reset on each map so the first roll there always
     * reads the sectors.
     */
    private static int lastTic = -1;

    /** {@code h} follows the surface; {@code grounded} holds the way a real actor's does. */
    private static final class Stance {
        final String name;
        final double x, y;
        double h;
        boolean grounded = true;
        Stance(String name, double x, double y, double h) {
            this.name = name; this.x = x; this.y = y; this.h = h;
        }
    }

    public static void main(String[] args) throws Exception {
        // Exit code 2 marks INCONCLUSIVE, 1 FAIL from checks, 3 a hard FAIL such as a crash or a
        // mover that never ran.
        if (args.length < 2) { System.out.println("RESULT: INCONCLUSIVE, needs <iwad> <FrH.wad>"); System.exit(2); }
        Path iwad = Path.of(args[0]), pwad = Path.of(args[1]);
        WadFile frh = WadFile.read(pwad);
        if (!frh.mapNames().containsAll(List.of("MAP01", "MAP02", "MAP25"))) {
            System.out.println("RESULT: INCONCLUSIVE, this PWAD is missing the probed maps; the movers live in FrH.wad");
            System.exit(2);
        }

        // Boots straight into MAP02 without monsters, so only movers change the sectors the
        // stances stand on.
        host = DoomHost.boot(iwad, Path.of("doom-data"),
                List.of("-warp", "2", "-skill", "4", "-nomonsters", "-nomusic", "-file", pwad.toString()),
                () -> System.out.println("[plat] engine quit"),
                t -> { System.out.println("[plat] engine CRASHED: " + t); t.printStackTrace(); });

        risePhase(frh);
        // The phases must run in this order: each enterMap waits for the engine to report the map
        // this cheat warps to.
        host.typeCheat("idclev25");   // warp to the next probed map
        dropPhase(frh);
        host.typeCheat("idclev01");
        liftPhase(frh);

        System.out.println("RESULT: " + (failed == 0 ? "PASS" : "FAIL"));
        host.terminate();
        System.exit(failed == 0 ? 0 : 1);
    }

    private static void risePhase(WadFile frh) throws Exception {
        enterMap(frh, 2, "MAP02");
        // Floors and stance sectors are pinned to FrH's geometry; any mismatch is reported as
        // INCONCLUSIVE, not as a failure.
        if (map.floorNow(RISE_SECTOR) != RISE_FROM || map.floorNow(DECK_SECTOR) != RISE_FROM
                || map.sectorAt(ON_X, ON_Y) != RISE_SECTOR || map.sectorAt(STRADDLE_X, STRADDLE_Y) != DECK_SECTOR) {
            System.out.printf("RESULT: INCONCLUSIVE, MAP02 geometry is not the one this probe was written against "
                    + "(floors %d/%d, stance sectors %d/%d)%n",
                    map.floorNow(RISE_SECTOR), map.floorNow(DECK_SECTOR),
                    map.sectorAt(ON_X, ON_Y), map.sectorAt(STRADDLE_X, STRADDLE_Y));
            System.exit(2);
        }
        Stance on = new Stance("on-plat", ON_X, ON_Y, RISE_FROM);
        Stance straddle = new Stance("straddling", STRADDLE_X, STRADDLE_Y, RISE_FROM);
        settle(new Stance[]{on, straddle});

        // The rise must be complete, floor exactly 650, before the stance heights are judged.
        crossUntil(RISE_LINE, () -> map.floorNow(RISE_SECTOR) == RISE_TO, new Stance[]{on, straddle}, "sector 29 rise");
        System.out.printf("[plat] MAP02 sector %d floor %d after the cross%n", RISE_SECTOR, map.floorNow(RISE_SECTOR));

        // Both stances must have moved with the sector.
        expect(on.h == RISE_TO,
                on.name + " h=" + on.h + " after the +" + (int) (RISE_TO - RISE_FROM)
                        + " jump, wanted " + RISE_TO + " in the same roll");
        expect(straddle.h == RISE_TO,
                straddle.name + " h=" + straddle.h + " after the +" + (int) (RISE_TO - RISE_FROM)
                        + " jump, wanted " + RISE_TO + " (embedded in the riser)");

        // A zero-length move from the old height must not lift the actor onto the risen floor.
        DoomCollision.Result att = DoomCollision.move(map, STRADDLE_X, STRADDLE_Y, RISE_FROM, 0, 0, 0);
        // The stance is given its pre-rise height of 464, so any height other than 464 means the
        // move lifted it onto the floor by itself.
        expect(att.h() == RISE_FROM, "a refused zero-move probe from h=" + (int) RISE_FROM + " invented a rise to " + "h="
                + att.h() + " \u2014 spawns near tall ledges pop onto them");

        // Both stances rest on the new floor.
        for (Stance st : new Stance[]{on, straddle}) {
            // A zero move from the current height must neither change h nor lose ground contact.
            var r = DoomCollision.move(map, st.x, st.y, st.h, 0, 0, 0);
            expect(r.h() == st.h && r.onGround(), st.name + " does not rest on the new floor: move-zero gave h=" + r.h()
                    + " ground=" + r.onGround());
        }
    }

    private static void dropPhase(WadFile frh) throws Exception {
        enterMap(frh, 25, "MAP25");
        if (map.floorNow(DROP_SECTOR) != DROP_FROM || map.sectorAt(DROP_X, DROP_Y) != DROP_SECTOR) {
            System.out.printf("RESULT: INCONCLUSIVE, MAP25 geometry is not the one this probe was written against "
                    + "(floor %d, stance sector %d)%n", map.floorNow(DROP_SECTOR), map.sectorAt(DROP_X, DROP_Y));
            System.exit(2);
        }
        Stance in = new Stance("in-room", DROP_X, DROP_Y, DROP_FROM);
        settle(new Stance[]{in});

        crossUntil(DROP_LINE, () -> map.floorNow(DROP_SECTOR) == DROP_TO, new Stance[]{in}, "sector 221 drop");
        System.out.printf("[plat] MAP25 sector %d floor %d after the cross%n", DROP_SECTOR, map.floorNow(DROP_SECTOR));

        // The stance must follow the dropped floor in the same roll and stay grounded.
        expect(in.h == DROP_TO && in.grounded, in.name + " h=" + in.h + " grounded=" + in.grounded
                + " after the -" + (int) (DROP_FROM - DROP_TO) + " jump, wanted " + DROP_TO + " in the same roll"
                + " (left floating)");
        // A second, independent check through collision rather than the mover clip.
        var r = DoomCollision.move(map, in.x, in.y, in.h, 0, 0, 0);
        expect(r.h() == DROP_TO && r.onGround(), "move-zero after the drop gave h=" + r.h() + " ground=" + r.onGround()
                + ", wanted " + DROP_TO);
    }

    private static void liftPhase(WadFile frh) throws Exception {
        enterMap(frh, 1, "MAP01");
        if (map.floorNow(LIFT_SECTOR) != LIFT_TOP || map.sectorAt(LIFT_X, LIFT_Y) != LIFT_SECTOR
                || map.sectorAt(OFF_X, OFF_Y) == LIFT_SECTOR) {
            System.out.printf("RESULT: INCONCLUSIVE, MAP01 geometry is not the one this probe was written against "
                    + "(floor %d, stance sectors %d/%d)%n", map.floorNow(LIFT_SECTOR),
                    map.sectorAt(LIFT_X, LIFT_Y), map.sectorAt(OFF_X, OFF_Y));
            System.exit(2);
        }
        // Without this overlap, roll() would never clip the overhanging stance and its check would
        // be meaningless.
        expect(DoomChangeSector.overlaps(map, OFF_X, OFF_Y, 16, Set.of(LIFT_SECTOR)),
                "the overhanging stance's box does not straddle the pillar's edge");

        // Sink the pillar far down, read the overhanging stance's box floor without it,
        // then put the live height back.
        int liftCeil = map.ceilNow(LIFT_SECTOR);
        // 576 below the top leaves the pillar far under anything nearby, so the floor read next
        // comes from the neighbouring sectors alone.
        map.setLive(LIFT_SECTOR, (int) (LIFT_TOP - 576), liftCeil);
        // Unclipped floor under the overhang's box; the stance expects max(lift floor, offRim) at
        // every height.
        double offRim = DoomChangeSector.clip(map, OFF_X, OFF_Y, 0, false, 56).floorZ();
        // Restores the height so the pinned 200 still matches before the cross.
        map.setLive(LIFT_SECTOR, (int) LIFT_TOP, liftCeil);
        Stance ride = new Stance("riding", LIFT_X, LIFT_Y, LIFT_TOP);
        // Starts on whichever is higher, the pillar or the rim, just as its box floor would
        // settle.
        Stance over = new Stance("overhanging", OFF_X, OFF_Y, Math.max(LIFT_TOP, offRim));
        settle(new Stance[]{ride, over});

        // Only waits for the lift to leave 200; the ramp itself is watched by the loop below.
        crossUntil(LIFT_LINE, () -> map.floorNow(LIFT_SECTOR) != LIFT_TOP, new Stance[]{ride, over}, "sector 674 lift start");
        Set<Integer> seen = new TreeSet<>();
        int diverged = 0, divergedOver = 0;
        long deadline = System.currentTimeMillis() + 30_000;
        // Stops at five distinct heights, the whole ramp, or after 30 seconds, whichever comes
        // first.
        while (System.currentTimeMillis() < deadline && seen.size() < 5) {
            // A null roll means no new tic yet, so there is nothing to compare.
            if (roll(new Stance[]{ride, over}) == null) continue;
            int f = map.floorNow(LIFT_SECTOR);
            seen.add(f);
            double want = Math.max(f, LIFT_RIM);
            // Each kind of divergence prints only its first case but counts all of them.
            if (ride.h != want && diverged++ == 0) {
                fail("riding stance h=" + ride.h + " while the box floor is " + want + " (lift at " + f + ")");
            }
            double wantOver = Math.max(f, offRim);
            if (over.h != wantOver && divergedOver++ == 0) {
                fail("overhanging stance h=" + over.h + " while its box floor is " + wantOver + " (lift at " + f
                        + ") \u2014 the straddle arm dropped it");
            }
        }
        System.out.printf("[plat] MAP01 lift heights mirrored: %s divergences=%d/%d rim=%.0f%n",
                seen, diverged, divergedOver, offRim);
        expect(diverged == 0, "the riding stance left the box floor " + diverged + " times");
        expect(divergedOver == 0, "the overhanging stance left its box floor " + divergedOver + " times");
        // Iterates 136, 152, 168, 184, 200; a height skipped between tics fails here.
        for (int f = (int) LIFT_BOT; f <= LIFT_TOP; f += (int) LIFT_STEP) {
            expect(seen.contains(f), "ramp height " + f + " was never mirrored (heights seen: " + seen + ")");
        }

        // A stance placed at 168, then the pillar raised to its top: the clip must carry
        // it up onto the pillar even though the rise is taller than a step.
        int ceil = map.ceilNow(LIFT_SECTOR);
        // Only the live floor moves here; the snapshot-driven roll is not called, so the engine
        // cannot overwrite it.
        map.setLive(LIFT_SECTOR, 168, ceil);
        Stance board = new Stance("boarding", LIFT_X, LIFT_Y, 168);
        // The 32u rise from 168 to 200 is taller than a normal step, so only the mover exemption
        // allows it.
        map.setLive(LIFT_SECTOR, (int) LIFT_TOP, ceil);

        // The overlap filter has to name this sector, or the clip never runs at all.
        Set<Integer> changed = Set.of(LIFT_SECTOR);
        expect(DoomChangeSector.overlaps(map, board.x, board.y, 16, changed),
                "the boarding stance's box does not overlap the pillar it stands on");
        var c = DoomChangeSector.clip(map, board.x, board.y, board.h, true, 56);
        board.h = c.h();
        expect(board.h == LIFT_TOP, "boarding stance h=" + board.h + " after a " + (int) (LIFT_TOP - 168)
                + "u mirrored rise, wanted " + (int) LIFT_TOP + " (the mover exemption from STEP_UP)");

        // Once clipped, a short move across the pillar must be free and stay grounded.
        var mv = DoomCollision.move(map, board.x, board.y, board.h, 2, 0, 0);
        // The move is 2u in x only, so the blocked flags and ground are read at the clipped
        // height.
        expect(!mv.blockedX() && !mv.blockedY() && mv.onGround(),
                "clipped boarding stance was refused a 2u move: blockedX=" + mv.blockedX()
                        + " blockedY=" + mv.blockedY() + " ground=" + mv.onGround());

        // The same move without the clip, printed for contrast.
        var raw = DoomCollision.move(map, LIFT_X, LIFT_Y, 168, 2, 0, 0);
        // Only printed, never asserted, so this contrast cannot fail the run.
        System.out.printf("[plat] unclipped contrast: blockedX=%b h=%.0f%n", raw.blockedX(), raw.h());

        // A pinch: a ceiling 40 over a foot at 200 is under a player's 56, so the clip
        // keeps the feet and reports the fit refused.
        map.setLive(LIFT_SECTOR, (int) LIFT_TOP, 240);
        var pinch = DoomChangeSector.clip(map, LIFT_X, LIFT_Y, LIFT_TOP, true, 56);
        expect(pinch.h() == LIFT_TOP && pinch.crushed(),
                "a 40u pinch gave h=" + pinch.h() + " crushed=" + pinch.crushed()
                        + ", wanted the feet kept at " + LIFT_TOP + " with the fit refused");
        // Puts back the ceiling read before boarding.
        map.setLive(LIFT_SECTOR, (int) LIFT_TOP, ceil);
    }

    // ------------------------------------------------------------------ fixture

    private static WorldSnapshot enterMap(WadFile frh, int mapNum, String name) throws Exception {
        // Polls every 100 ms for up to two minutes until the wanted map has things and a player.
        WorldSnapshot s = null;
        long deadline = System.currentTimeMillis() + 120_000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
            if (host.state() == DoomHost.State.CRASHED) { System.out.println("RESULT: FAIL, engine crashed"); System.exit(3); }
            s = host.worldSnapshot();
            if (s != null && s.map == mapNum && s.mobjCount > 0 && s.playerMobj >= 0) break;
        }
        // Also catches a timeout that ended on another map's snapshot.
        if (s == null || s.map != mapNum) {
            System.out.println("RESULT: FAIL, " + name + " did not load");
            System.exit(3);
        }
        map = DoomMap.loadFromWad(frh, name);
        lastTic = -1;
        // No stances are passed, so this roll only syncs heights and cannot move anyone.
        roll(new Stance[0]);   // prime the live sector heights from the engine
        // Mirrors the engine player at its own spot, facing 90.
        host.setPlayerMirror(true, s.mx[s.playerMobj], s.my[s.playerMobj], s.mz[s.playerMobj], 90, s.levelEpoch);
        host.setPlayerHealth(100);
        Thread.sleep(400);
        System.out.printf("[plat] %s standing, tic=%d%n", name, s.tic);
        return s;
    }

    /** One tic: read the sectors, clip whoever stands over a sector that moved. */
    private static Set<Integer> roll(Stance[] stances) throws Exception {
        WorldSnapshot s = host.worldSnapshot();
        // Returns null when no new tic arrived; callers count only non-null rolls as tics.
        if (s == null || s.tic == lastTic) { Thread.sleep(3); return null; }
        lastTic = s.tic;
        Set<Integer> changed = new HashSet<>();
        // Bounded by the shorter of the two so a size mismatch cannot index past either.
        int n = Math.min(s.floorH.length, map.sectors.size());
        for (int i = 0; i < n; i++) {
            // Floors to whole units, so exact comparisons such as floorNow == 650 are on integers.
            int f = (int) Math.floor(s.floorH[i]), c = (int) Math.floor(s.ceilH[i]);
            if (f != map.floorNow(i) || c != map.ceilNow(i)) {
                map.setLive(i, f, c);
                changed.add(i);
            }
        }
        for (Stance st : stances) {
            // Stances are clipped only when a sector under their 16u box changed this tic.
            if (!changed.isEmpty() && DoomChangeSector.overlaps(map, st.x, st.y, 16, changed)) {
                var r = DoomChangeSector.clip(map, st.x, st.y, st.h, st.grounded, 56);
                st.h = r.h();
                // Grounding tracks the surface exactly when anything moved it, which is
                // all the gravity this probe needs: it never jumps.
                st.grounded = st.h == r.floorZ();
            }
        }
        return changed;
    }

    /** Rolls {@code needQuiet} tics with no line crossed and checks that no stance moved. */
    private static void settle(Stance[] stances) throws Exception {
        // Heights are recorded before rolling so any drift can be spotted.
        double[] before = new double[stances.length];
        for (int i = 0; i < stances.length; i++) before[i] = stances[i].h;
        final int needQuiet = 10;
        int tics = 0;
        long deadline = System.currentTimeMillis() + 10_000;
        // Ten new tics or ten seconds; a timeout still runs the drift checks.
        while (tics < needQuiet && System.currentTimeMillis() < deadline) {
            if (roll(stances) != null) tics++;
        }
        for (int i = 0; i < stances.length; i++) {
            expect(stances[i].h == before[i], stances[i].name + " drifted to " + stances[i].h
                    + " with no mover run");
        }
    }

    /** Cross the line from one side, then the other if needed, rolling the stances until
        {@code done}; exits with FAIL if neither side triggers it. */
    private static void crossUntil(int line, BooleanSupplier done, Stance[] stances, String what) throws Exception {
        // Side 1 is tried only if crossing from side 0 did not finish within ten seconds.
        for (int side = 0; side < 2 && !done.getAsBoolean(); side++) {
            host.requestCross(line, side);
            long deadline = System.currentTimeMillis() + 10_000;
            while (!done.getAsBoolean() && System.currentTimeMillis() < deadline) roll(stances);
        }
        if (!done.getAsBoolean()) {
            System.out.println("RESULT: FAIL, " + what + " never happened after crossing line " + line + " from both sides");
            System.exit(3);
        }
    }

    private static void expect(boolean ok, String why) { if (!ok) fail(why); }
    private static void fail(String why) { System.out.println("  FAIL: " + why); failed++; }

    private PlatGlideProbe() {}
}
