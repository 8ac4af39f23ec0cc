package com.obvero.lattedoom.engine;

import com.obvero.lattedoom.DoomKeyMap;
import com.obvero.lattedoom.arena.LedgeWad;
import com.obvero.lattedoom.diag.WeaponTrace;
import com.obvero.lattedoom.play.MarineRoster;
import com.obvero.lattedoom.render.DoomMap;
import com.obvero.lattedoom.render.LatteWorld;
import com.obvero.lattedoom.render.WadFile;

import data.info;
import data.mobjtype_t;
import data.state_t;

import deh.DehState;

import doom.DoomMain;
import doom.mapthing_t;
import doom.player_t;
import doom.thinker_t;
import doom.ticcmd_t;

import g.Signals.ScanCode;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.function.Consumer;
import java.util.function.Function;

import mochadoom.Engine;

import p.Actions.ActionsMoveEvents;
import p.ActiveStates;
import p.mobj_t;
import p.pspdef_t;

import rr.line_t;
import rr.sector_t;

/**
 * Runs the Doom engine on its own thread and is the mod's way in and out of it. Every tic, on the
 * game thread (through {@link Engine#TIC_TAP}), it applies the requests queued from other threads,
 * seats and moves the guests, writes the players' commands for the next tic and publishes a fresh
 * {@link WorldSnapshot}. The checks the harness asks for run on the game thread too.
 */
public final class DoomHost {

    public enum State { BOOTING, RUNNING, CRASHED }

    /** A guest whose presence stops for this long loses its engine slot. */
    private static final long GUEST_TIMEOUT_MS = 3000;

    private volatile State state = State.BOOTING;
    private volatile WorldSnapshot snapshot;
    private volatile boolean terminated;
    private Thread thread;
    private final Queue<Runnable> requests = new ConcurrentLinkedQueue<>();
    private final Map<UUID, Guest> guests = new ConcurrentHashMap<>();
    private final AtomicInteger ownerButtons = new AtomicInteger();
    /** The owner's mirrored pose, or null while the engine moves player 0 itself. */
    private volatile double[] mirror;
    private volatile long mirrorEpoch;
    /** The WADs the engine runs, read once more for the level the client shows. */
    private WadFile wad;

    // game thread only
    private long levelEpoch;
    private int lastStartTic = -1;

    /** One co-op guest as its presence messages describe it. */
    private static final class Guest {
        final UUID id;
        volatile double x, y, z, angle;
        volatile int weaponSlot = -1, health = 100;
        volatile String name;
        volatile long seenMs;
        final AtomicInteger buttons = new AtomicInteger();
        int slot = -1;
        int boundMobj;

        Guest(UUID id) {
            this.id = id;
        }
    }

    private DoomHost() {}

    /**
     * Starts the engine on its own thread with the IWAD and the arguments. {@code onQuit} runs when
     * the engine quits, {@code onCrash} with what it threw.
     */
    public static DoomHost boot(Path iwad, Path dataDir, List<String> args, Runnable onQuit,
                                Consumer<Throwable> onCrash) {
        DoomHost host = new DoomHost();
        List<Path> pwads = new ArrayList<>();
        // Collects the arguments after "-file" up to the next flag as PWADs. For
        // ["-warp","1","-file","a.wad","b.wad","-skill","3"] that is a.wad and b.wad. Without
        // "-file", indexOf gives -1, i starts at 0 and the i > 0 test ends the loop at once.
        for (int i = args.indexOf("-file") + 1; i > 0 && i < args.size() && !args.get(i).startsWith("-"); i++) {
            pwads.add(Path.of(args.get(i)));
        }
        // Set before the thread starts so the engine's first tic already reaches this host. The
        // hook is one static field, so a later boot takes it over.
        Engine.TIC_TAP = host::tic;
        // The IWAD comes first and the caller's arguments follow unchanged.
        List<String> argv = new ArrayList<>(List.of("-iwad", iwad.toString()));
        argv.addAll(args);
        Thread t = new Thread(() -> {
            try {
                // the engine's home for its own files
                Files.createDirectories(dataDir);
                // Loaded on this thread before the engine starts, so tic() finds it when the first
                // level comes up.
                host.wad = WadFile.loadMerged("level", iwad, pwads);
                Engine.start(argv.toArray(String[]::new));
                // Reached only when Engine.start returns without throwing.
                onQuit.run();
            } catch (Throwable e) {
                // Set before the callback so onCrash already sees CRASHED.
                host.state = State.CRASHED;
                onCrash.accept(e);
            }
        }, "doom-engine");
        // A daemon thread, so a running engine does not keep the JVM alive.
        t.setDaemon(true);
        host.thread = t;
        t.start();
        return host;
    }

    public State state() {
        return state;
    }

    /** The last published snapshot, or null before the first level stands. */
    public WorldSnapshot worldSnapshot() {
        return snapshot;
    }

    /**
     * Stops the engine and, off the game thread, waits up to five seconds for it to end; the
     * client then shows no level.
     */
    public void terminate() {
        // tic() reads this flag too and asks the engine to quit again on the game thread, which
        // also covers a call made before the engine exists.
        terminated = true;
        DoomMain<?, ?> d = doom();
        if (d != null) d.Quit();
        // On the game thread the engine cannot end while this call holds it, so joining would only
        // stall for the full five seconds.
        if (Thread.currentThread() != thread) {
            try {
                thread.join(5000);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Runs whether or not the join timed out.
        LatteWorld.show(null);
    }

    private static DoomMain<?, ?> doom() {
        Engine e = Engine.getEngineOrNull();
        return e == null ? null : e.getDOOM();
    }

    // ------------------------------------------------------------------ per tic

    private void tic() {
        DoomMain<?, ?> d = doom();
        // Repeated on every tic until the engine stops.
        if (terminated) d.Quit();
        // The first tic marks the engine running; checks refuse before that.
        if (state == State.BOOTING) state = State.RUNNING;
        WeaponTrace.tic(d.gametic);
        // Drains until the queue is empty, so a request that queues another runs in the same tic.
        // Requests run before the level change below and before seating.
        for (Runnable r; (r = requests.poll()) != null; ) r.run();
        // levelstarttic changes at each level setup, and lastStartTic starts at -1 so the first
        // level counts. The epoch lets mirror poses sent for an earlier level be told apart.
        if (d.levelstarttic != lastStartTic) {
            lastStartTic = d.levelstarttic;
            levelEpoch++;
            // the level the client shows follows the one the engine runs
            LatteWorld.show(DoomMap.loadFromWad(wad, d.mapName(d.gameepisode, d.gamemap)));
        }
        boolean inLevel = d.gamestate == DoomMain.gamestate_t.GS_LEVEL;
        double[] m = mirror;
        mobj_t mo = d.players[0].mo;
        // The mirror applies only in a level, only for the level its epoch names, and only when
        // player 0 has a body.
        if (inLevel && m != null && mirrorEpoch == levelEpoch && mo != null) place(mo, m[0], m[1], m[2], m[3]);
        // Rebuilt every tic. Slot 0 belongs to the owner and is never released below.
        boolean[] owned = new boolean[DoomMain.MAXPLAYERS];
        seatGuests(d, owned, inLevel);
        // slots no guest owns are released
        for (int i = 1; i < DoomMain.MAXPLAYERS; i++) {
            // Also frees the slot of a guest that timed out this tic, since it no longer marks its
            // slot.
            if (d.playeringame[i] && !owned[i]) release(d, i);
        }
        // Runs after seating, so a guest seated this tic gets its buttons in this command.
        writeCommands(d);
        // A new snapshot each tic, published through the volatile field only once it is fully
        // filled.
        snapshot = capture(d);
    }

    /** Seats new guests, marks the slots guests own and, in a level, gives them bodies where they stand. */
    private void seatGuests(DoomMain<?, ?> d, boolean[] owned, boolean inLevel) {
        long now = System.currentTimeMillis();
        for (Iterator<Guest> it = guests.values().iterator(); it.hasNext(); ) {
            Guest g = it.next();
            // A guest silent for more than GUEST_TIMEOUT_MS is dropped and unbound. Its slot is
            // freed in tic() because nothing marks it owned.
            if (now - g.seenMs > GUEST_TIMEOUT_MS) {
                it.remove();
                MarineRoster.SERVER.unbind(g.id);
                continue;
            }
            if (g.slot < 0) {
                // Takes the lowest free slot from 1 up; slot 0 is the owner.
                for (int i = 1; i < DoomMain.MAXPLAYERS && g.slot < 0; i++) {
                    if (!d.playeringame[i]) g.slot = i;
                }
                // A guest with no free slot is retried on every later tic while its presence keeps
                // coming.
                if (g.slot < 0) continue; // the game is full
                // A fresh player_t, so nothing of a slot's earlier occupant carries over.
                d.players[g.slot] = new player_t(d);
                System.out.println("[host] guest " + (g.name != null ? g.name : g.id) + " takes slot " + g.slot);
            }
            owned[g.slot] = true;
            d.playeringame[g.slot] = true;
            // Between levels a guest keeps its slot but gets no body.
            if (!inLevel) continue;
            player_t p = d.players[g.slot];
            if (p.mo == null) {
                // Spawns with the player start type of this slot (slot 1 gives type 2), at the
                // guest's position truncated to whole map units.
                d.actions.SpawnPlayer(new mapthing_t((int) g.x, (int) g.y, (int) g.angle, g.slot + 1, 7));
            }
            // Every tic, the guest's pose and health overwrite whatever the engine did to its
            // body.
            place(p.mo, g.x, g.y, g.z, g.angle);
            p.health[0] = g.health;
            p.mo.health = g.health;
            // The same identity hash capture() uses as the mobj id, so a roster binding names an
            // id found in the snapshot. The guest is bound again only when its body changes.
            int id = System.identityHashCode(p.mo);
            if (id != g.boundMobj) {
                g.boundMobj = id;
                MarineRoster.SERVER.bind(g.id, id);
            }
        }
    }

    private static void release(DoomMain<?, ?> d, int slot) {
        d.playeringame[slot] = false;
        // The mobj is removed and cleared, so seating the slot again spawns a new body.
        if (d.players[slot].mo != null) d.actions.RemoveMobj(d.players[slot].mo);
        d.players[slot].mo = null;
    }

    /** The commands for the next tic: the owner's use, each guest's buttons and weapon slot. */
    private void writeCommands(DoomMain<?, ?> d) {
        // The command buffer this tic writes into; with BACKUPTICS 12, tic 37 writes buffer 1.
        int buf = d.gametic % DoomMain.BACKUPTICS;
        int[] buttons = new int[DoomMain.MAXPLAYERS];
        // Taking the pending buttons and zeroing them makes each press reach exactly one command.
        buttons[0] = ownerButtons.getAndSet(0);
        for (Guest g : guests.values()) {
            if (g.slot < 0) continue;
            int b = g.buttons.getAndSet(0);
            // While a weapon slot is wanted, every command carries a change request. The shift
            // binds tighter than |, so this is BT_CHANGE | (slot << BT_WEAPONSHIFT).
            if (g.weaponSlot >= 0) b |= ticcmd_t.BT_CHANGE | g.weaponSlot << ticcmd_t.BT_WEAPONSHIFT;
            buttons[g.slot] = b;
        }
        // Every slot is written, so a slot with no owner or guest gets no buttons.
        for (int i = 0; i < DoomMain.MAXPLAYERS; i++) d.netcmds[i][buf].buttons = buttons[i];
    }

    /**
     * Converts map units and degrees to the engine's 16.16 coordinates and 32-bit angles. x 1.5
     * becomes 98304, 90° becomes 0x40000000, and -90° wraps to 0xC0000000 through the mask.
     */
    private static void place(mobj_t mo, double x, double y, double z, double angleDeg) {
        mo.x = (int) Math.round(x * 65536);
        mo.y = (int) Math.round(y * 65536);
        mo.z = (int) Math.round(z * 65536);
        mo.angle = (long) (angleDeg / 360.0 * 4294967296.0) & 0xffffffffL;
    }

    /**
     * Builds the snapshot from the live level on the game thread, dividing 16.16 values back to
     * map units.
     */
    private WorldSnapshot capture(DoomMain<?, ?> d) {
        WorldSnapshot s = new WorldSnapshot();
        s.map = d.gamemap;
        s.tic = d.gametic;
        s.levelEpoch = levelEpoch;
        int ns = d.levelLoader.numsectors;
        s.floorH = new double[ns];
        s.ceilH = new double[ns];
        s.light = new int[ns];
        for (int i = 0; i < ns; i++) {
            sector_t sec = d.levelLoader.sectors[i];
            s.floorH[i] = sec.floorheight / 65536.0;
            s.ceilH[i] = sec.ceilingheight / 65536.0;
            s.light[i] = sec.lightlevel;
        }
        List<mobj_t> mobjs = mobjs(d);
        int n = mobjs.size();
        s.mobjCount = n;
        s.mId = new int[n];
        s.mx = new float[n];
        s.my = new float[n];
        s.mz = new float[n];
        s.mAngleDeg = new float[n];
        s.mSprite = new int[n];
        s.mFrame = new int[n];
        s.mSolid = new boolean[n];
        s.mShootable = new boolean[n];
        s.mTrans = new int[n];
        for (int i = 0; i < n; i++) {
            mobj_t mo = mobjs.get(i);
            // The identity hash serves as the mobj id; it matches the ids seatGuests binds.
            s.mId[i] = System.identityHashCode(mo);
            s.mx[i] = mo.x / 65536f;
            s.my[i] = mo.y / 65536f;
            s.mz[i] = mo.z / 65536f;
            // mo.angle holds 0 to 2^32-1, so this gives degrees from 0 up to under 360.
            s.mAngleDeg[i] = (float) (mo.angle * 360.0 / 4294967296.0);
            s.mSprite[i] = mo.mobj_state.sprite;
            s.mFrame[i] = mo.mobj_state.frame;
            s.mSolid[i] = (mo.flags & mobj_t.MF_SOLID) != 0;
            s.mShootable[i] = (mo.flags & mobj_t.MF_SHOOTABLE) != 0;
            // the translucency bit (MBF's MF_TRANSLUCENT)
            s.mTrans[i] = (mo.flags & 1L << 30) != 0 ? 1 : 0;
            // playerMobj stays -1, and px and py stay 0, when player 0 has no body.
            if (mo == d.players[0].mo) {
                s.playerMobj = i;
                s.px = s.mx[i];
                s.py = s.my[i];
            }
        }
        pspdef_t weapon = d.players[0].psprites[player_t.ps_weapon];
        // -1 when the view weapon stands on no state.
        s.weaponSprite = weapon.state == null ? -1 : weapon.state.sprite;
        // The three roster arrays are parallel and are filled in the map's iteration order.
        Map<UUID, Integer> bound = MarineRoster.SERVER.bindings();
        s.rbUuidMost = new long[bound.size()];
        s.rbUuidLeast = new long[bound.size()];
        s.rbMobjId = new int[bound.size()];
        int i = 0;
        for (Map.Entry<UUID, Integer> e : bound.entrySet()) {
            s.rbUuidMost[i] = e.getKey().getMostSignificantBits();
            s.rbUuidLeast[i] = e.getKey().getLeastSignificantBits();
            s.rbMobjId[i++] = e.getValue();
        }
        return s;
    }

    /**
     * Walks the thinker ring from the cap back to the cap and keeps only mobjs, in thinker order.
     */
    private static List<mobj_t> mobjs(DoomMain<?, ?> d) {
        List<mobj_t> out = new ArrayList<>();
        thinker_t cap = d.actions.getThinkerCap();
        for (thinker_t t = cap.next; t != cap; t = t.next) {
            if (t instanceof mobj_t mo) out.add(mo);
        }
        return out;
    }

    // ------------------------------------------------------------------ requests

    /**
     * Mirrors the owner onto player 0 (map units, degrees) from the next tic on, for the level of
     * {@code epoch} only; {@code on} false lets the engine move player 0 again.
     */
    public void setPlayerMirror(boolean on, double x, double y, double z, double angleDeg, long epoch) {
        // The epoch is written before the pose, and tic() reads the pose before the epoch, so a
        // tic that sees a new pose also sees its epoch. This bypasses the request queue.
        mirrorEpoch = epoch;
        mirror = on ? new double[] {x, y, z, angleDeg} : null;
    }

    public void setPlayerHealth(int health) {
        // Queued so the change happens on the game thread. Both the player's health and its mobj's
        // health are set.
        requests.add(() -> {
            DoomMain<?, ?> d = doom();
            d.players[0].health[0] = health;
            if (d.players[0].mo != null) d.players[0].mo.health = health;
        });
    }

    /** In marine mode the owner's marine takes damage; out of it the owner is in god mode. */
    public void setMarineMode(boolean on) {
        requests.add(() -> {
            player_t p = doom().players[0];
            // Sets or clears only the god-mode bit; the other cheat bits stay.
            p.cheats = on ? p.cheats & ~player_t.CF_GODMODE : p.cheats | player_t.CF_GODMODE;
        });
    }

    /**
     * A guest's presence: where it stands (map units, degrees), the buttons it pressed since the
     * last message, the weapon slot it wants (-1 none), its health and its name (null: its UUID).
     * A new guest takes a free engine player slot; buttons reach exactly one command.
     */
    public void acceptPresence(UUID guest, double x, double y, double z, double angleDeg, int buttons,
                               int weaponSlot, int health, String name) {
        Guest g = guests.computeIfAbsent(guest, Guest::new);
        g.x = x;
        g.y = y;
        g.z = z;
        g.angle = angleDeg;
        g.weaponSlot = weaponSlot;
        g.health = health;
        g.name = name;
        // Buttons from several messages between two tics are OR-ed until writeCommands takes them.
        g.buttons.getAndAccumulate(buttons, (a, b) -> a | b);
        // Stamped last. seatGuests drops the guest once this is more than GUEST_TIMEOUT_MS old.
        g.seenMs = System.currentTimeMillis();
    }

    public void postKey(ScanCode key, boolean down) {
        DoomMain<?, ?> d = doom();
        // Posted directly, not queued. Does nothing while no engine exists.
        if (d != null) d.PostKey(key, down);
    }

    /** Types the letters and digits of {@code cheat} as key presses. */
    public void typeCheat(String cheat) {
        for (char c : cheat.toCharArray()) {
            // Characters with no scan code are skipped; each other character is a press followed
            // by a release.
            ScanCode sc = DoomKeyMap.forChar(c);
            if (sc == null) continue;
            postKey(sc, true);
            postKey(sc, false);
        }
    }

    /** The owner presses use on the next tic. */
    public void requestUse() {
        // OR-ed in and taken by the next writeCommands, so several calls before one tic give a
        // single use.
        ownerButtons.getAndAccumulate(ticcmd_t.BT_USE, (a, b) -> a | b);
    }

    /** Player 0 crosses the line from side 0 or 1. */
    public void requestCross(int line, int side) {
        requests.add(() -> {
            DoomMain<?, ?> d = doom();
            d.actions.CrossSpecialLine(d.levelLoader.lines[line], side, d.players[0].mo);
        });
    }

    public void requestExitLevel() {
        requests.add(() -> doom().ExitLevel());
    }

    /** 0 in a level, 1 in the intermission, 2 in the finale, -1 with no engine. */
    public int gamestateKind() {
        DoomMain<?, ?> d = doom();
        // The enum's ordinal, so the numbers follow the declaration order of gamestate_t.
        return d == null ? -1 : d.gamestate.ordinal();
    }

    // ------------------------------------------------------------------ checks

    /** Runs {@code job} on the game thread and waits for it; null with no level or no answer. */
    private <T> T onGameThread(Function<DoomMain<?, ?>, T> job) {
        // Returns null until the first tic has run.
        if (state != State.RUNNING) return null;
        CompletableFuture<T> f = new CompletableFuture<>();
        // The job only runs when tic() drains the queue. This must not be called on the game
        // thread, or the wait ends in the timeout.
        requests.add(() -> {
            try {
                DoomMain<?, ?> d = doom();
                // Outside a level the answer is null and the job never runs.
                f.complete(d.gamestate == DoomMain.gamestate_t.GS_LEVEL ? job.apply(d) : null);
            } catch (Throwable t) {
                System.out.println("[host] check refused: " + t);
                f.completeExceptionally(t);
            }
        });
        try {
            // A job that throws, a timeout and an interrupt all come back as null.
            return f.get(10, TimeUnit.SECONDS);
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * {@code [selfRef, answeredSelf, ordinary, answeredNull]}: two-sided lines with the same
     * sector on both sides and how many the engine's next-sector lookup answers with that sector;
     * other two-sided lines and how many it answers with null.
     */
    public int[] selfRefCheck() {
        return onGameThread(d -> {
            int[] r = new int[4];
            for (line_t ln : d.levelLoader.lines) {
                // One-sided lines are counted nowhere.
                if (ln.frontsector == null || ln.backsector == null) continue;
                sector_t next = d.actions.getNextSector(ln, ln.frontsector);
                if (ln.frontsector == ln.backsector) {
                    r[0]++;
                    if (next == ln.frontsector) r[1]++;
                } else {
                    r[2]++;
                    if (next == null) r[3]++;
                }
            }
            return r;
        });
    }

    /**
     * {@code [sectors, outside, worst]}: the sectors, how many have their sound origin outside
     * their own bounding box, and the furthest such origin lies outside it, in map units.
     */
    public int[] soundOriginCheck() {
        return onGameThread(d -> {
            int[] r = new int[3];
            for (int i = 0; i < d.levelLoader.numsectors; i++) {
                sector_t s = d.levelLoader.sectors[i];
                r[0]++;
                // bbox[2]..bbox[3] are the x bounds and bbox[1]..bbox[0] the y bounds. The long
                // casts keep the differences from overflowing int, and each distance is 0 inside
                // the box.
                long ox = Math.max(0, Math.max((long) s.bbox[2] - s.soundorgX, (long) s.soundorgX - s.bbox[3]));
                long oy = Math.max(0, Math.max((long) s.bbox[1] - s.soundorgY, (long) s.soundorgY - s.bbox[0]));
                if (ox > 0 || oy > 0) {
                    r[1]++;
                    // Converts 16.16 to map units, rounded up. An origin 2 units beyond the right
                    // edge and 3 above the top gives ceil(3.61) = 4.
                    r[2] = (int) Math.max(r[2], Math.ceil(Math.hypot(ox, oy) / 65536));
                }
            }
            return r;
        });
    }

    /** The push and pull point sources (things 5001 and 5002) the level spawned; 0 with no level. */
    public int boomPushPointCount() {
        Integer n = onGameThread(d -> {
            int c = 0;
            for (mobj_t mo : mobjs(d)) {
                if (mo.spawnpoint != null && (mo.spawnpoint.type == 5001 || mo.spawnpoint.type == 5002)) c++;
            }
            return c;
        });
        // No level or no answer gives 0.
        return n == null ? 0 : n;
    }

    /**
     * {@code [onLift, withTarget, without]} for {@link LedgeWad}'s monster: whether the engine sees
     * it on a lift, and the random draws one chase step spends with player 0 as its target and with
     * none; the monster and the random index are put back after each step. Null with no monster.
     */
    public int[] liftCheck() {
        return onGameThread(d -> {
            mobj_t mo = monster(d);
            if (mo == null) return null;
            return new int[] {d.actions.IsOnLift(mo) ? 1 : 0, draws(d, mo, d.players[0].mo), draws(d, mo, null)};
        });
    }

    /** The random draws one chase step of {@code mo} spends with {@code target}. */
    private static int draws(DoomMain<?, ?> d, mobj_t mo, mobj_t target) {
        // The target is set only for this step. Place, target and index are put back afterwards,
        // even if the step throws.
        Runnable back = keep(d, mo);
        mo.target = target;
        try {
            int index = d.random.getIndex();
            d.actions.SmartMove(mo);
            // The random index wraps at 256, so the difference is taken mod 256: going from 250 to
            // 3 is 9 draws.
            return (d.random.getIndex() - index) & 0xff;
        } finally {
            back.run();
        }
    }

    /**
     * {@code [moved, drop, headroom, stepUp, fits, felldown]}, heights in map units, for
     * {@link LedgeWad}'s monster moved {@code distance} units past the ledge before it (the
     * two-sided line nearest it), straight across, with the dropoff allowance {@code dropoff} (0
     * none, 1 full, 2 limited). With {@code restore} the monster and the random index are put
     * back. Null with no monster.
     */
    public int[] ledgeMoveCheck(int distance, int dropoff, boolean restore) {
        return onGameThread(d -> {
            mobj_t mo = monster(d);
            if (mo == null) return null;
            int[] to = pastLedge(d, mo, distance);
            Runnable back = keep(d, mo);
            try {
                // CheckPosition below fills these fields, and they are read before TryMove
                // overwrites them.
                ActionsMoveEvents.Movement tm = d.actions.contextRequire(ActionsMoveEvents.KEY_MOVEMENT);
                boolean clear = d.actions.CheckPosition(mo, to[0], to[1]);
                int[] r = new int[6];
                // Heights are 16.16 and are shifted down to whole map units.
                r[1] = (tm.tmfloorz - tm.tmdropoffz) >> 16;
                r[2] = (tm.tmceilingz - tm.tmfloorz) >> 16;
                r[3] = (tm.tmfloorz - mo.z) >> 16;
                // fits means the position is clear and the floor-to-ceiling gap is at least the
                // monster's height.
                r[4] = clear && tm.tmceilingz - tm.tmfloorz >= mo.height ? 1 : 0;
                // Cleared first so r[5] reports only this move.
                tm.felldown = false;
                r[0] = d.actions.TryMove(mo, to[0], to[1], dropoff) ? 1 : 0;
                r[5] = tm.felldown ? 1 : 0;
                return r;
            } finally {
                // Without restore, the monster stays where TryMove left it.
                if (restore) back.run();
            }
        });
    }

    /** The mobj spawned at {@link LedgeWad}'s monster spot, or null. */
    private static mobj_t monster(DoomMain<?, ?> d) {
        for (mobj_t mo : mobjs(d)) {
            mapthing_t at = mo.spawnpoint;
            // Player bodies are skipped; the first mobj in thinker order spawned at the spot wins.
            if (mo.player == null && at != null && at.x == LedgeWad.MONSTER_X && at.y == LedgeWad.MONSTER_Y) return mo;
        }
        return null;
    }

    /** Puts the monster's place and target and the random index back as they are now. */
    private static Runnable keep(DoomMain<?, ?> d, mobj_t mo) {
        // Only place, target and random index are kept. Anything else a step changes stays
        // changed.
        int x = mo.x, y = mo.y, z = mo.z, index = d.random.getIndex();
        mobj_t target = mo.target;
        return () -> {
            mo.x = x;
            mo.y = y;
            mo.z = z;
            mo.target = target;
            d.random.setIndex(index);
        };
    }

    /** The point (16.16) {@code distance} units past the two-sided line nearest {@code mo}, straight across it. */
    private static int[] pastLedge(DoomMain<?, ?> d, mobj_t mo, int distance) {
        // With no two-sided line, nx, ny and across stay 0 and the point is the monster's own.
        double best = Double.MAX_VALUE, nx = 0, ny = 0, across = 0;
        for (line_t ln : d.levelLoader.lines) {
            if (ln.backsector == null) continue;
            // The distance is to the infinite line through v1 along dx, dy, not to the segment.
            double len = Math.hypot(ln.dx, ln.dy);
            // the unit normal towards the back side, and the monster's signed distance along it
            double ux = -ln.dy / len, uy = ln.dx / len;
            double s = (mo.x - (double) ln.v1x) * ux + (mo.y - (double) ln.v1y) * uy;
            if (Math.abs(s) < best) {
                best = Math.abs(s);
                nx = ux;
                ny = uy;
                // Moves to the line, then distance units beyond it on the far side. A monster 10
                // units in front with distance 8 gives across = -18 units (in 16.16) along the
                // normal.
                across = -s + Math.copySign(distance * 65536.0, -s);
            }
        }
        return new int[] {(int) Math.round(mo.x + nx * across), (int) Math.round(mo.y + ny * across)};
    }

    /**
     * Drives every MBF pointer once over the live level: a thing pointer on a scratch mobj at
     * player 0 aiming at it, a weapon pointer on player 0's view weapon. Returns the pointers that
     * threw, with what; the mobjs they spawned are removed and player 0's ammo and light put back.
     */
    public List<String> codePtrSmoke() {
        return onGameThread(d -> {
            List<String> threw = new ArrayList<>();
            player_t p = d.players[0];
            if (p.mo == null) return null;
            // An identity set, so the mobjs present before are told apart by reference.
            Set<mobj_t> before = Collections.newSetFromMap(new IdentityHashMap<>());
            before.addAll(mobjs(d));
            int[] ammo = p.ammo.clone();
            int extralight = p.extralight;
            for (ActiveStates a : ActiveStates.values()) {
                if (!a.isMbf()) continue;
                // Each pointer is caught separately, so one that throws does not stop the rest.
                try {
                    if (a.isWeapon()) {
                        a.run(d.actions, p, p.psprites[player_t.ps_weapon]);
                    } else {
                        mobj_t actor = d.actions.SpawnMobj(p.mo.x, p.mo.y, p.mo.z, mobjtype_t.MT_THING);
                        // its own frame, so the misc fields the pointer reads and writes stay off the table
                        actor.mobj_state = new state_t();
                        actor.mobj_state.misc1 = 1;
                        // Aimed at player 0 so pointers that need a target have one.
                        actor.target = p.mo;
                        a.run(d.actions, actor);
                    }
                } catch (Throwable t) {
                    threw.add(a.name() + ": " + t);
                }
            }
            // Everything spawned during the run, scratch actors included, is removed once all
            // pointers have run.
            for (mobj_t mo : mobjs(d)) {
                if (!before.contains(mo)) d.actions.RemoveMobj(mo);
            }
            // Only ammo and extralight are put back; other player state the pointers change stays.
            System.arraycopy(ammo, 0, p.ammo, 0, ammo.length);
            p.extralight = extralight;
            return threw;
        });
    }

    /**
     * {@code [ran, threw]} for a thing pointer (A_Stop) on a weapon frame: whether it ran on
     * player 0's mobj when the view weapon entered that frame, and whether that threw.
     */
    public int[] weaponPointerCheck() {
        return onGameThread(d -> {
            player_t p = d.players[0];
            if (p.mo == null) return null;
            // k is the first index past the table. ensureState makes it exist, and the copy at the
            // end cuts it off again.
            int k = info.states.length;
            DehState.ensureState(k);
            info.states[k].action = ActiveStates.A_Stop;
            pspdef_t psp = p.psprites[player_t.ps_weapon];
            state_t oldState = psp.state;
            int oldTics = psp.tics, oldMomx = p.mo.momx;
            // momx is set to 1 so that a run of the pointer shows as momx 0.
            p.mo.momx = 1;
            int threw = 0;
            try {
                p.SetPspriteNum(player_t.ps_weapon, k);
            } catch (Throwable t) {
                // ran is still read after a throw.
                threw = 1;
            }
            int ran = p.mo.momx == 0 ? 1 : 0;
            p.mo.momx = oldMomx;
            psp.state = oldState;
            psp.tics = oldTics;
            info.states = Arrays.copyOf(info.states, k);
            return new int[] {ran, threw};
        });
    }

    /**
     * {@code [captured, expected]}: player 0's view-weapon sprite as a capture carries it, and the
     * sprite of the state the view weapon stands on. Null with no view weapon.
     */
    public int[] weaponSpriteCheck() {
        return onGameThread(d -> {
            pspdef_t psp = d.players[0].psprites[player_t.ps_weapon];
            return psp.state == null ? null : new int[] {capture(d).weaponSprite, psp.state.sprite};
        });
    }

    /**
     * {@code [onExtendedState, stuckOnDeadFrame]}: player 0's view weapon put on a state past the
     * table's end with one tic, then two tics of its sprites run; whether it stood on that state
     * and whether it was still there afterwards.
     */
    public int[] extendedWeaponStateCheck() {
        return onGameThread(d -> {
            player_t p = d.players[0];
            int k = info.states.length;
            // Adds two states past the end: k lasts one tic and leads to k+1.
            DehState.ensureState(k + 1);
            info.states[k].tics = 1;
            info.states[k].nextstate = k + 1;
            pspdef_t psp = p.psprites[player_t.ps_weapon];
            state_t oldState = psp.state;
            int oldTics = psp.tics;
            p.SetPspriteNum(player_t.ps_weapon, k);
            int on = psp.state == info.states[k] ? 1 : 0;
            // Two moves give the one-tic state time to run out, so stuck = 1 means the view weapon
            // never left it.
            p.MovePsprites();
            p.MovePsprites();
            int stuck = psp.state == info.states[k] ? 1 : 0;
            psp.state = oldState;
            psp.tics = oldTics;
            // Cuts both added states off again.
            info.states = Arrays.copyOf(info.states, k);
            return new int[] {on, stuck};
        });
    }

    /**
     * {@code [samePoint, offMap, nearby]} from the engine's line-crossing test: a zero-length path
     * at player 0, a path from player 0 to far outside the map, and a 64-unit path east of player 0;
     * 1 where a line is crossed.
     */
    public int[] checkSidesSanity() {
        return onGameThread(d -> {
            mobj_t mo = d.players[0].mo;
            if (mo == null) return null;
            // 0x7fff0000 is 32767 map units in 16.16, the largest whole coordinate an int holds.
            // 64 << 16 below is 64 units.
            int far = 0x7fff0000;
            return new int[] {
                d.actions.PathCrossesLine(mo.x, mo.y, mo.x, mo.y) ? 1 : 0,
                d.actions.PathCrossesLine(mo.x, mo.y, far, mo.y) ? 1 : 0,
                d.actions.PathCrossesLine(mo.x, mo.y, mo.x + (64 << 16), mo.y) ? 1 : 0
            };
        });
    }
}
