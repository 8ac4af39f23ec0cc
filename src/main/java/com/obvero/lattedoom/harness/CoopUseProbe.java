package com.obvero.lattedoom.harness;

import com.obvero.lattedoom.engine.DoomHost;
import com.obvero.lattedoom.engine.WorldSnapshot;
import com.obvero.lattedoom.render.LatteSprites;

import defines.card_t;

import doom.DoomMain;
import doom.thinker_t;
import doom.weapontype_t;

import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import mochadoom.Engine;

import p.mobj_t;

import rr.line_t;

/**
 * Headless harness that seats a co-op guest next to the level owner and checks that the guest's
 * use, attack, weapon change and pickups reach the engine.
 *
 * <p>Steps, any failing one makes the result FAIL:
 * <ol>
 *   <li>the guest becomes an engine player without a level reload;</li>
 *   <li>the guest's {@code BT_USE} reaches {@code players[1].cmd} as exactly one rising edge;</li>
 *   <li>a plain DR door opens for the owner and the guest;</li>
 *   <li>a key and a weapon picked up by the owner stay in the map for the guest, and the guest
 *       can open a matching keyed door;</li>
 *   <li>the guest's {@code BT_ATTACK} spends ammunition and {@code BT_CHANGE} switches to the
 *       fist;</li>
 *   <li>single USE presses all arrive at several presence intervals.</li>
 * </ol>
 */
public final class CoopUseProbe {

    /**
     * Bit 1 is attack and bit 2 is use in the values the steps write here; getAndSet(0) in the
     * presence loop makes each write reach exactly one presence message.
     */
    private static final AtomicInteger guestButtons = new AtomicInteger();
    /**
     * Weapon slot the presence loop sends with every message; -1 until the weapon-change step
     * writes 1 and then 0.
     */
    private static volatile int guestSlot = -1;
    /** Guest presence cadence in ms. */
    private static volatile long presIntervalMs = 50;
    /**
     * Guest pose read by the presence thread on every send; volatile so writes from main are seen
     * without locking.
     */
    private static volatile double gx, gy, gz, gang;
    private static volatile boolean streaming = true;

    private static final UUID GUEST = UUID.nameUUIDFromBytes("coop-use-probe".getBytes());

    private static int failures;

    private static void check(boolean ok, String what) {
        System.out.printf("[coop] %-6s %s%n", ok ? "PASS" : "FAIL", what);
        if (!ok) {
            failures++;
        }
    }

    public static void main(String[] args) throws Exception {
        if (args.length == 0 || args[0].isEmpty()) {
            System.out.println("RESULT: INCONCLUSIVE, no -Pwad=<iwad> given");
            System.exit(2);
        }
        Path iwad = Path.of(args[0]);
        String warp = args.length > 1 && !args[1].isEmpty() ? args[1] : "1";

        DoomHost host = DoomHost.boot(iwad, Path.of("doom-data"),
                List.of("-warp", warp, "-skill", "4", "-nomonsters", "-nomusic"),
                () -> System.out.println("[coop] engine quit"),
                t -> {
                    System.out.println("[coop] engine CRASHED: " + t);
                    t.printStackTrace();
                });
        host.setMarineMode(true);

        long deadline = System.currentTimeMillis() + 30_000;
        while (host.state() == DoomHost.State.BOOTING && System.currentTimeMillis() < deadline) {
            Thread.sleep(100);
        }
        if (host.state() != DoomHost.State.RUNNING) {
            System.out.println("RESULT: FAIL, engine did not reach RUNNING");
            System.exit(1);
        }
        WorldSnapshot s = null;
        deadline = System.currentTimeMillis() + 20_000;
        while (System.currentTimeMillis() < deadline) {
            Thread.sleep(200);
            s = host.worldSnapshot();
            if (s != null && s.mobjCount > 0) {
                break;
            }
        }
        // A timed-out wait can leave s non-null with zero mobjs; only a missing snapshot ends the
        // run here.
        if (s == null) {
            System.out.println("RESULT: INCONCLUSIVE, no level snapshot");
            System.exit(2);
        }
        DoomMain<?, ?> d = Engine.getEngineOrNull().getDOOM();
        long epoch = s.levelEpoch;
        int pm = s.playerMobj;
        System.out.printf("[coop] map %d loaded tic=%d mobjs=%d p0=(%.0f,%.0f)%n",
            s.map, s.tic, s.mobjCount, s.mx[pm], s.my[pm]);
        System.out.printf("[coop] playerstarts: %s %s %s %s%n",
            d.playerstarts[0] != null, d.playerstarts[1] != null,
            d.playerstarts[2] != null, d.playerstarts[3] != null);

        // With no guest seated the engine must still be single-player.
        check(!d.netgame, "netgame is false with no guest (P_SetupLevel ran single-player)");
        check(!d.actions.IsCoopGame(), "IsCoopGame is FALSE with one player in the game");

        // --- Find a plain DR door and a keyed door, both on two-sided lines.
        int doorLine = -1, keyedLine = -1;
        for (int i = 0; i < d.levelLoader.numlines; i++) {
            line_t ln = d.levelLoader.lines[i];
            // Doors move a back sector, so one-sided lines are skipped; abTest also reads
            // backsector.id.
            if (ln.backsector == null || ln.frontsector == null) {
                continue;
            }
            // Special 1 is the plain DR door the header names.
            if (doorLine < 0 && ln.special == 1) {
                doorLine = i;
            }
            if (keyedLine < 0 && contains(KEYED, ln.special)) {
                keyedLine = i;
            }
        }
        System.out.printf("[coop] plain DR door line=%d, keyed door line=%d (special=%d)%n",
            doorLine, keyedLine, keyedLine >= 0 ? d.levelLoader.lines[keyedLine].special : -1);

        // --- Park the owner at its start and stream the guest next to it.
        host.setPlayerHealth(100);
        host.setPlayerMirror(true, s.mx[pm], s.my[pm], s.mz[pm], s.mAngleDeg[pm], epoch);
        Thread.sleep(400);
        gx = s.mx[pm] + 48;
        gy = s.my[pm];
        gz = s.mz[pm];
        gang = 0;
        // The presence loop is the only sender of the guest's position, buttons and weapon slot;
        // every later step moves the guest by writing gx, gy, gz and gang and waiting for the next
        // send.
        Thread pres = new Thread(() -> {
            while (streaming) {
                // Buttons are sent once, then cleared.
                host.acceptPresence(GUEST, gx, gy, gz, gang,
                    guestButtons.getAndSet(0), guestSlot, 100, null);
                try {
                    Thread.sleep(presIntervalMs);
                } catch (InterruptedException e) {
                    return;
                }
            }
        }, "coop-presence");
        pres.setDaemon(true);
        pres.start();

        int startTicBefore = d.levelstarttic;
        // Seating happens on the engine thread after presence messages arrive; the 1200 ms wait is
        // a fixed allowance, not a signal.
        Thread.sleep(1200); // give the engine time to seat the guest
        check(d.levelstarttic == startTicBefore,
            "seating a guest does not reload the level (levelstarttic unchanged)");
        boolean inGame = d.playeringame[1];
        boolean hasBody = d.players[1].mo != null;
        System.out.printf("[coop] STEP 1 spawn: playeringame[1]=%s players[1].mo=%s%s%n",
            inGame, hasBody,
            hasBody ? String.format(" at (%d,%d) health=%d cards=%s readyweapon=%s",
                d.players[1].mo.x >> 16, d.players[1].mo.y >> 16,
                d.players[1].mo.health, Arrays.toString(d.players[1].cards),
                d.players[1].readyweapon) : "");
        if (!inGame || !hasBody) {
            System.out.println("RESULT: FAIL, the guest never became an engine player");
            streaming = false;
            host.terminate();
            System.exit(1);
        }
        check(d.actions.IsCoopGame(), "IsCoopGame is TRUE once a guest holds a slot");
        check(!d.netgame, "netgame is STILL false with a guest seated "
            + "(no consistency check, no MTF_NOTSINGLE spawns, no RNG shift)");

        // ---- STEP 2: the guest's BT_USE reaches the engine as exactly one rising edge.
        // Start from a disarmed edge so a press is measured, not inherited.
        d.players[1].usedown = false;
        Thread.sleep(120);
        int seenNetcmd = 0, seenPlayerCmd = 0, rises = 0;
        boolean prev = d.players[1].usedown;
        long ticAtPulse = d.gametic;
        guestButtons.set(2);
        long t0 = System.currentTimeMillis();
        // Polls for 900 ms at about 1 ms so each tic is seen; the button bits are ORed because a
        // pulse lasts only one tic in the command buffers.
        while (System.currentTimeMillis() - t0 < 900) {
            // Looks at twelve netcmds slots for player 1 without tracking which tic each holds;
            // the OR only reports whether bit 2 appeared anywhere.
            for (int i = 0; i < 12; i++) {
                seenNetcmd |= d.netcmds[1][i].buttons;
            }
            seenPlayerCmd |= d.players[1].cmd.buttons;
            boolean now = d.players[1].usedown;
            if (now && !prev) {
                rises++;
            }
            prev = now;
            Thread.sleep(1);
        }
        System.out.printf("[coop] STEP 2 lane: netcmds[1]=0x%x players[1].cmd=0x%x "
            + "usedown rising edges=%d over %d tics%n",
            seenNetcmd, seenPlayerCmd, rises, d.gametic - ticAtPulse);
        check((seenPlayerCmd & 2) != 0, "the guest's BT_USE reaches players[1].cmd");
        // More than one rise would mean the one-shot button was replayed over several tics, firing
        // P_UseLines repeatedly.
        check(rises == 1, "one press = exactly one P_UseLines (rising edges " + rises + ")");

        if (doorLine >= 0) {
            boolean[] ab = abTest(host, d, s, epoch, doorLine, "PLAIN DR");
            check(ab[0] && ab[1], "plain DR door opens for the owner and the guest alike");
        } else {
            System.out.println("[coop] STEP 3 SKIP: this map has no plain DR door");
        }

        // ---- STEP 4: co-op keys. The owner and then the guest pick up the same key.
        keyTest(host, d, epoch, keyedLine, s);

        // ---- STEP 5: the guest's BT_ATTACK fires a shot, and BT_CHANGE switches to the fist.
        d.players[1].attackdown = false;
        // ammo[0] is the clip count for the pistol the guest spawns with; a shot lowers it.
        int ammoBefore = d.players[1].ammo[0];
        guestButtons.set(1);
        Thread.sleep(400);
        System.out.printf("[coop] STEP 5 attack: attackdown=%s refire=%d clip %d -> %d%n",
            d.players[1].attackdown, d.players[1].refire, ammoBefore, d.players[1].ammo[0]);
        check(d.players[1].ammo[0] < ammoBefore, "the guest's BT_ATTACK fired a real shot");

        // Sending slot 1 and then slot 0 with a pause between lets the second change be observed
        // as a switch rather than a no-op.
        guestSlot = 1; // pistol
        Thread.sleep(500);
        weapontype_t afterPistol = d.players[1].readyweapon;
        guestSlot = 0; // fist
        Thread.sleep(500);
        System.out.printf("[coop] STEP 5 change: after slot1=%s then slot0 ready=%s pending=%s%n",
            afterPistol, d.players[1].readyweapon, d.players[1].pendingweapon);
        // Either pending or ready counts, since lowering the old weapon can take longer than the
        // 500 ms wait.
        check(d.players[1].pendingweapon == weapontype_t.wp_fist
                || d.players[1].readyweapon == weapontype_t.wp_fist,
            "the guest's BT_CHANGE survives to the engine (slot 0 = fist)");

        weaponTest(host, d, epoch, s);

        // ---- STEP 6: 20 single USE presses must all reach the engine at every presence interval.
        for (long interval : new long[] {50, 25, 10, 5}) {
            // Smaller intervals send more presence messages per tic; each press must still land
            // exactly once, not be lost when overwritten by an empty button message.
            presIntervalMs = interval;
            Thread.sleep(300);
            int fired = 0;
            for (int trial = 0; trial < 20; trial++) {
                // Each trial resets the edge and waits 120 ms so the previous press has fully
                // cleared before the next one is sent.
                d.players[1].usedown = false;
                Thread.sleep(120);
                guestButtons.set(2);
                boolean edge = false;
                long tt = System.currentTimeMillis();
                // A press counts only if usedown goes true within 250 ms of being queued.
                while (System.currentTimeMillis() - tt < 250) {
                    if (d.players[1].usedown) {
                        edge = true;
                        break;
                    }
                    Thread.sleep(1);
                }
                if (edge) {
                    fired++;
                }
            }
            System.out.printf("[coop] STEP 6 one-shot reliability at %dms presence interval: "
                + "%d/20 presses reached P_UseLines%n",
                interval, fired);
            check(fired == 20,
                "lossless USE at a " + interval + "ms presence interval");
        }
        presIntervalMs = 50;

        // Stops the presence loop before terminate so no message is sent to a host shutting down.
        streaming = false;
        Thread.sleep(200);
        host.terminate();
        Thread.sleep(500);
        if (failures > 0) {
            System.out.println("RESULT: FAIL, " + failures + " assertion(s)");
            System.exit(1);
        }
        System.out.println("RESULT: PASS");
        System.exit(0);
    }

    /**
     * Line specials of key-locked doors opened where the user stands (the door is the line's back
     * sector), and the same set split by key colour.
     */
    private static final int[] KEYED = {26, 27, 28, 32, 33, 34};
    private static final int[] BLUE = {26, 32};
    private static final int[] RED = {28, 33};
    private static final int[] YELLOW = {27, 34};

    /**
     * Puts the owner and then the guest onto the first key in the map: the key must stay in the
     * map after the owner takes it, the guest must get it too, and the guest then tries a keyed
     * door of the same colour.
     */
    private static void keyTest(DoomHost host, DoomMain<?, ?> d, long epoch,
                                int keyedLine, WorldSnapshot s) throws Exception {
        // Find any key mobj actually placed in this map rather than assuming a specific one.
        WorldSnapshot ks = host.worldSnapshot();
        int keyMobj = -1;
        String keyName = null;
        if (ks != null) {
            for (int i = 0; i < ks.mobjCount; i++) {
                String nm = LatteSprites.spriteName(ks.mSprite[i]);
                // Key pickups have sprite names ending in KEY or SKU; the first such mobj in
                // snapshot order is used, so which key gets tested depends on the map.
                if (nm != null && (nm.endsWith("KEY") || nm.endsWith("SKU"))) {
                    keyMobj = i;
                    keyName = nm;
                    break;
                }
            }
        }
        if (keyMobj < 0) {
            System.out.println("[coop] STEP 4 SKIP: this map places no key");
            return;
        }
        int keyId = ks.mId[keyMobj];
        double kx = ks.mx[keyMobj], ky = ks.my[keyMobj], kz = ks.mz[keyMobj];
        int card = cardOf(keyName);

        // Owner walks onto it first; the key must stay in the map.
        host.setPlayerMirror(true, kx, ky, kz, 0, epoch);
        // 2500 ms covers the mirror move and the pickup tic; the sleep is a fixed allowance.
        Thread.sleep(2500);
        boolean hostHas = d.players[0].cards[card];
        boolean stillThere = mobjAlive(d, keyId);
        System.out.printf("[coop] STEP 4 owner on %s at (%.0f,%.0f): owner card=%s, key still in the map=%s%n",
            keyName, kx, ky, hostHas, stillThere);
        check(hostHas, "the level owner picked the " + keyName + " up");
        // Key pickups are expected to stay in the map in co-op so every player can take them.
        check(stillThere, "the key stays in the map for everyone else (the whole fix)");

        // Owner back to its start, guest onto the SAME key.
        host.setPlayerMirror(true, s.mx[s.playerMobj], s.my[s.playerMobj],
            s.mz[s.playerMobj], 0, epoch);
        gx = kx;
        gy = ky;
        gz = kz;
        Thread.sleep(2500);
        boolean guestHas = d.players[1].cards[card];
        System.out.printf("[coop] STEP 4 guest on the same key -> cards=%s%n",
            Arrays.toString(d.players[1].cards));
        check(guestHas, "the guest can take the same key afterwards");

        if (keyedLine < 0) {
            System.out.println("[coop] STEP 4 door SKIP: this map has no keyed door");
            return;
        }
        // Only open a door whose colour is the one just picked up - otherwise it correctly stays shut.
        int special = d.levelLoader.lines[keyedLine].special;
        // A door of another colour stays shut even with a key, so testing it would report a false
        // failure.
        if (colourOf(special) != colourOfCard(card)) {
            System.out.printf("[coop] STEP 4 door SKIP: keyed line %d wants a %s key, the key on the floor is %s%n",
                keyedLine, colourOf(special), keyName);
            return;
        }
        boolean[] ab = abTest(host, d, s, epoch, keyedLine, "KEYED", true);
        check(ab[1], "the guest opens the keyed door with the key it picked up");
    }

    /**
     * Puts the owner and then the guest onto the first weapon pickup in the map: the weapon must
     * stay in the map after the owner takes it, and the guest must get it too.
     */
    private static void weaponTest(DoomHost host, DoomMain<?, ?> d, long epoch, WorldSnapshot s)
            throws Exception {
        WorldSnapshot ws = host.worldSnapshot();
        int wMobj = -1;
        String wName = null;
        if (ws != null) {
            for (int i = 0; i < ws.mobjCount; i++) {
                String nm = LatteSprites.spriteName(ws.mSprite[i]);
                if (nm != null && weaponOf(nm) != null) {
                    wMobj = i;
                    wName = nm;
                    break;
                }
            }
        }
        if (wMobj < 0) {
            System.out.println("[coop] STEP 4b SKIP: this map places no weapon");
            return;
        }
        int wId = ws.mId[wMobj];
        double wx = ws.mx[wMobj], wy = ws.my[wMobj], wz = ws.mz[wMobj];
        int slot = weaponOf(wName).ordinal();
        // If both players already own the weapon, a pickup cannot change ownership and the test
        // would prove nothing.
        if (d.players[0].weaponowned[slot] && d.players[1].weaponowned[slot]) {
            System.out.println("[coop] STEP 4b SKIP: both players already own " + wName);
            return;
        }
        host.setPlayerMirror(true, wx, wy, wz, 0, epoch);
        Thread.sleep(2500);
        boolean hostHas = d.players[0].weaponowned[slot];
        boolean stillThere = mobjAlive(d, wId);
        System.out.printf("[coop] STEP 4b owner on %s at (%.0f,%.0f): owner owns it=%s, weapon still in the map=%s%n",
            wName, wx, wy, hostHas, stillThere);
        check(hostHas, "the level owner picked the " + wName + " up");
        check(stillThere, "the weapon stays in the map for everyone else");

        // The owner moves away first so the guest's pickup is its own and not a retouch by the
        // owner.
        host.setPlayerMirror(true, s.mx[s.playerMobj], s.my[s.playerMobj],
            s.mz[s.playerMobj], 0, epoch);
        gx = wx;
        gy = wy;
        gz = wz;
        Thread.sleep(2500);
        boolean guestHas = d.players[1].weaponowned[slot];
        System.out.printf("[coop] STEP 4b guest on the same %s -> owns it=%s%n", wName, guestHas);
        check(guestHas, "the guest can take the same weapon afterwards");
    }

    private static weapontype_t weaponOf(String spr) {
        return switch (spr) {
            case "SHOT" -> weapontype_t.wp_shotgun;
            case "SGN2" -> weapontype_t.wp_supershotgun;
            case "MGUN" -> weapontype_t.wp_chaingun;
            case "LAUN" -> weapontype_t.wp_missile;
            case "PLAS" -> weapontype_t.wp_plasma;
            case "BFUG" -> weapontype_t.wp_bfg;
            case "CSAW" -> weapontype_t.wp_chainsaw;
            default -> null; // not a weapon pickup
        };
    }

    /** {@code true} if the engine still holds the mobj with this identity on its thinker ring. */
    private static boolean mobjAlive(DoomMain<?, ?> d, int id) {
        thinker_t cap = d.actions.getThinkerCap();
        for (thinker_t t = cap.next; t != cap; t = t.next) {
            // Matches on identity hash, so this relies on snapshot ids being
            // System.identityHashCode of the mobj; two distinct mobjs can share a hash, so a true
            // result is not strict proof the same object survived.
            if (t instanceof mobj_t m && System.identityHashCode(m) == id) {
                return true;
            }
        }
        return false;
    }

    private static int cardOf(String spr) {
        return switch (spr) {
            case "BKEY" -> card_t.it_bluecard.ordinal();
            case "YKEY" -> card_t.it_yellowcard.ordinal();
            case "RKEY" -> card_t.it_redcard.ordinal();
            case "BSKU" -> card_t.it_blueskull.ordinal();
            case "YSKU" -> card_t.it_yellowskull.ordinal();
            // Every sprite other than the five named ones maps to the red skull, which covers RSKU
            // but also any unexpected name ending in KEY or SKU.
            default -> card_t.it_redskull.ordinal();
        };
    }

    private static String colourOfCard(int card) {
        if (card == card_t.it_bluecard.ordinal() || card == card_t.it_blueskull.ordinal()) {
            return "blue";
        }
        if (card == card_t.it_yellowcard.ordinal() || card == card_t.it_yellowskull.ordinal()) {
            return "yellow";
        }
        // Any card not blue or yellow falls through to red, matching the red key and red skull.
        return "red";
    }

    private static String colourOf(int special) {
        if (contains(BLUE, special)) {
            return "blue";
        }
        if (contains(RED, special)) {
            return "red";
        }
        if (contains(YELLOW, special)) {
            return "yellow";
        }
        return "none";
    }

    private static boolean contains(int[] a, int v) {
        for (int x : a) {
            if (x == v) {
                return true;
            }
        }
        return false;
    }

    private static boolean[] abTest(DoomHost host, DoomMain<?, ?> d, WorldSnapshot s, long epoch,
                                    int lineIdx, String label) throws Exception {
        return abTest(host, d, s, epoch, lineIdx, label, false);
    }

    /**
     * Tries the owner and the guest at one two-sided door, owner lane first or guest first, from
     * both sides of the line. Returns whether the owner and the guest ever opened it.
     */
    private static boolean[] abTest(DoomHost host, DoomMain<?, ?> d, WorldSnapshot s, long epoch,
                                    int lineIdx, String label, boolean guestFirst) throws Exception {
        line_t ln = d.levelLoader.lines[lineIdx];
        // Vertices are 16.16 fixed point.
        double mx = (ln.v1x + ln.v2x) / 2.0 / 65536.0, my = (ln.v1y + ln.v2y) / 2.0 / 65536.0;
        double ldx = (ln.v2x - ln.v1x) / 65536.0, ldy = (ln.v2y - ln.v1y) / 65536.0;
        double len = Math.max(1e-6, Math.hypot(ldx, ldy));
        // Rotating the direction (ldx, ldy) by -90 degrees gives the normal; len is clamped away
        // from zero so a degenerate line does not divide by zero.
        double nx = ldy / len, ny = -ldx / len; // unit normal to the wall
        // The door is the line's back sector.
        int sec = ln.backsector.id;
        int pm = s.playerMobj;
        boolean anyHost = false, anyGuest = false;
        System.out.printf("[coop] %s line %d (special %d) sector %d: ceil=%d floor=%d%n",
            label, lineIdx, ln.special, sec,
            d.levelLoader.sectors[sec].ceilingheight >> 16,
            d.levelLoader.sectors[sec].floorheight >> 16);
        // Ceiling height before any press, to spot a door left open.
        int closedCeil = d.levelLoader.sectors[sec].ceilingheight;
        for (int side = 0; side < 2; side++) {
            double sgn = side == 0 ? 1.0 : -1.0;
            // Standing 40 units off the midpoint along the normal, sgn picks the front or the back
            // side of the line.
            double px = mx + nx * 40 * sgn, py = my + ny * 40 * sgn;
            // Face back toward the line.
            double ang = Math.toDegrees(Math.atan2(-ny * sgn, -nx * sgn));
            double fz = d.levelLoader.sectors[sec].floorheight / 65536.0;
            boolean hostOpened = false, guestOpened = false;
            for (int lane = 0; lane < 2; lane++) {
                // With guestFirst false lane 0 is the owner and lane 1 the guest; with guestFirst
                // true the order flips, so the keyed door is tried by the guest before the owner
                // can open it.
                boolean guestLane = guestFirst == (lane == 0);
                if (guestLane) {
                    // Owner parked back at its start, away from the door.
                    host.setPlayerMirror(true, s.mx[pm], s.my[pm], s.mz[pm], 0, epoch);
                    gx = px;
                    gy = py;
                    gz = fz;
                    gang = ang;
                    Thread.sleep(500);
                    int before = d.levelLoader.sectors[sec].ceilingheight;
                    // Clearing usedown makes the next BT_USE a fresh rising edge; without it a
                    // held edge from an earlier step would suppress P_UseLines.
                    d.players[1].usedown = false;
                    guestButtons.set(2);
                    Thread.sleep(700);
                    // Opening is a ceiling rise of more than one map unit (65536 in 16.16) within
                    // the wait; a door already moving up before the press would also pass.
                    guestOpened = d.levelLoader.sectors[sec].ceilingheight > before + 65536;
                } else {
                    gx = s.mx[pm];
                    gy = s.my[pm];
                    gz = s.mz[pm];
                    host.setPlayerMirror(true, px, py, fz, ang, epoch);
                    host.setPlayerHealth(100); // keep the owner alive
                    Thread.sleep(300);
                    int before = d.levelLoader.sectors[sec].ceilingheight;
                    host.requestUse();
                    Thread.sleep(600);
                    hostOpened = d.levelLoader.sectors[sec].ceilingheight > before + 65536;
                }
                // Let the door finish its cycle before the next lane.
                Thread.sleep(6000);
            }
            System.out.printf("[coop] %s side %d (%.0f,%.0f ang=%.0f): owner %s | guest %s (guest cards=%s)%n",
                label, side, px, py, ang,
                hostOpened ? "OPENED" : "shut", guestOpened ? "OPENED" : "shut",
                Arrays.toString(d.players[1].cards));
            anyHost |= hostOpened;
            anyGuest |= guestOpened;
            // A door still open cannot be measured from the other side: stop here.
            if (d.levelLoader.sectors[sec].ceilingheight > closedCeil + 65536) {
                System.out.printf("[coop] %s: door stays open, side %d not measured%n", label, side + 1);
                break;
            }
        }
        return new boolean[] {anyHost, anyGuest};
    }
}
