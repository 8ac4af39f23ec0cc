package doom;

import boom.Comp;
import boom.CompLvl;

import data.info;
import data.mobjinfo_t;
import data.mobjtype_t;

import deh.DehLoader;
import deh.DehState;

import g.Signals.ScanCode;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import m.DoomRandom;

import mochadoom.Engine;

import p.Actions.ActionFunctions;
import p.LevelLoader;
import p.mobj_t;

import rr.SceneRenderer;

import w.WadLoader;

/**
 * Stand-in for the Doom engine's main object: the arguments, the WADs, the compatibility level
 * and DeHackEd patches, level setup, and the 35 Hz game loop with {@link Engine#TIC_TAP} run every
 * tic. It runs no game rules; see the stand-ins in {@code p}.
 *
 * @param <T> the engine's pixel type (unused here: the stand-in draws nothing)
 * @param <V> the engine's video buffer type (unused here)
 */
public final class DoomMain<T, V> {

    public static final int MAXPLAYERS = 4;
    public static final int BACKUPTICS = 12;
    /** Thing flag: only in multiplayer games. */
    private static final int MTF_NOTSINGLE = 16;

    public enum gamestate_t { GS_LEVEL, GS_INTERMISSION, GS_FINALE }

    public final WadLoader wadLoader = new WadLoader();
    public final LevelLoader levelLoader = new LevelLoader();
    public final SceneRenderer sceneRenderer = new SceneRenderer();
    public final DoomRandom random = new DoomRandom();
    public final ActionFunctions actions = new ActionFunctions(this);

    public final player_t[] players = new player_t[MAXPLAYERS];
    public final boolean[] playeringame = new boolean[MAXPLAYERS];
    public final mapthing_t[] playerstarts = new mapthing_t[MAXPLAYERS];
    public final ticcmd_t[][] netcmds = new ticcmd_t[MAXPLAYERS][BACKUPTICS];

    public volatile int gametic, leveltime, levelstarttic;
    public volatile int gameepisode = 1, gamemap = 1;
    public int gameskill = 3;
    public volatile boolean paused;
    public boolean netgame, nomonsters;
    /** Doom II style maps (MAPxx) rather than ExMy. */
    public boolean commercial;
    public volatile gamestate_t gamestate = gamestate_t.GS_LEVEL;

    private volatile boolean quit;
    private final Queue<Object[]> events = new ConcurrentLinkedQueue<>();
    private final StringBuilder typed = new StringBuilder();

    public DoomMain() {
        for (int i = 0; i < MAXPLAYERS; i++) {
            players[i] = new player_t(this);
            for (int j = 0; j < BACKUPTICS; j++) netcmds[i][j] = new ticcmd_t();
        }
        playeringame[0] = true;
    }

    /** Boots from the argument list and runs the game loop until {@link #Quit()}. */
    public void Start(String... argv) throws IOException {
        List<String> files = new ArrayList<>();
        List<Integer> warp = new ArrayList<>();
        for (int i = 0; i < argv.length; i++) {
            switch (argv[i]) {
                case "-iwad" -> files.add(0, argv[++i]);
                case "-file" -> {
                    while (i + 1 < argv.length && !argv[i + 1].startsWith("-")) files.add(argv[++i]);
                }
                case "-warp" -> {
                    while (i + 1 < argv.length && argv[i + 1].matches("\\d+")) warp.add(Integer.parseInt(argv[++i]));
                }
                case "-skill" -> gameskill = Integer.parseInt(argv[++i]);
                case "-nomonsters" -> nomonsters = true;
                default -> { }
            }
        }
        for (String f : files) wadLoader.AddFile(Path.of(f));
        CompLvl.apply(this);
        for (int i = 0; i < wadLoader.NumLumps(); i++) {
            if (wadLoader.GetLumpInfo(i).name.equals("DEHACKED")) {
                DehLoader.applyText(new String(wadLoader.CacheLumpNumAsRawBytes(i, 0), StandardCharsets.ISO_8859_1),
                        "DEHACKED");
            }
        }
        commercial = wadLoader.CheckNumForName("MAP01") >= 0;
        if (commercial) {
            if (!warp.isEmpty()) gamemap = warp.get(0);
        } else if (!warp.isEmpty()) {
            gameepisode = warp.get(0);
            gamemap = warp.size() > 1 ? warp.get(1) : 1;
        }
        if (!SetupLevel(gameepisode, gamemap)) throw new IllegalArgumentException("no map " + mapName(gameepisode, gamemap));
        try {
            loop();
        } finally {
            DehState.restoreVanilla();
            Comp.restoreVanilla();
        }
    }

    private void loop() {
        long period = 1_000_000_000L / 35;
        long next = System.nanoTime();
        while (!quit) {
            Ticker();
            Runnable tap = Engine.TIC_TAP;
            if (tap != null) tap.run();
            next += period;
            long wait = next - System.nanoTime();
            if (wait > 0) {
                try {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } catch (InterruptedException e) {
                    return;
                }
            } else if (wait < -1_000_000_000L) {
                next = System.nanoTime(); // far behind: do not race to catch up
            }
        }
    }

    /** One tic: posted keys, then the players' commands, players and thinkers of the level. */
    public void Ticker() {
        for (Object[] ev; (ev = events.poll()) != null; ) Responder((ScanCode) ev[0], (Boolean) ev[1]);
        if (gamestate == gamestate_t.GS_LEVEL && !paused) {
            int buf = gametic % BACKUPTICS;
            for (int i = 0; i < MAXPLAYERS; i++) {
                if (!playeringame[i]) continue;
                players[i].cmd.copyFrom(netcmds[i][buf]);
                if (players[i].mo != null) actions.PlayerThink(players[i]);
            }
            actions.RunThinkers();
            leveltime++;
        }
        gametic++;
    }

    /** Queues a key event for the next tic. */
    public void PostKey(ScanCode key, boolean down) {
        events.add(new Object[] {key, down});
    }

    /** A key leaves the intermission; typed letters and digits feed idclevNN. */
    private void Responder(ScanCode key, boolean down) {
        if (!down) return;
        // Any key press leaves the intermission at once. Doom takes the fire or use button
        // instead, and a first press only finishes the tally.
        if (gamestate == gamestate_t.GS_INTERMISSION) {
            WorldDone();
            return;
        }
        // the finale shows to its end: no key leaves it
        if (gamestate == gamestate_t.GS_FINALE) return;
        char c = key.typed();
        if (c == 0) return;
        typed.append(c);
        if (typed.length() > 8) typed.delete(0, typed.length() - 8);
        String s = typed.toString();
        if (s.matches("idclev\\d\\d")) {
            typed.setLength(0);
            int a = s.charAt(6) - '0', b = s.charAt(7) - '0';
            if (commercial) {
                SetupLevel(1, a * 10 + b);
            } else {
                SetupLevel(a, b);
            }
        }
    }

    /** Leaves the level for the intermission. */
    public void ExitLevel() {
        gamestate = gamestate_t.GS_INTERMISSION;
    }

    /** After the intermission: the next map, or the finale when there is none. */
    public void WorldDone() {
        if (!SetupLevel(gameepisode, gamemap + 1)) gamestate = gamestate_t.GS_FINALE;
    }

    public void Quit() {
        quit = true;
    }

    public String mapName(int episode, int map) {
        return commercial ? String.format("MAP%02d", map) : String.format("E%dM%d", episode, map);
    }

    /**
     * Stands the map up: compatibility switches latched, geometry read, one mobj per thing whose
     * skill bits match, and a body for each player in the game that has a start. False, with the
     * current level kept, when the WAD has no such map.
     */
    public boolean SetupLevel(int episode, int map) {
        String name = mapName(episode, map);
        if (wadLoader.CheckNumForName(name) < 0) return false;
        Comp.latch();
        actions.InitThinkers();
        levelLoader.SetupLevel(wadLoader, name);
        for (int i = 0; i < MAXPLAYERS; i++) {
            players[i].mo = null;
            playerstarts[i] = null;
        }
        int skillBit = gameskill <= 2 ? 1 : gameskill == 3 ? 2 : 4;
        for (mapthing_t mt : levelLoader.things) {
            if (mt.type >= 1 && mt.type <= MAXPLAYERS) {
                playerstarts[mt.type - 1] = mt;
                if (playeringame[mt.type - 1]) actions.SpawnPlayer(mt);
                continue;
            }
            if (mt.type == 11) continue; // deathmatch start
            if (!netgame && (mt.options & MTF_NOTSINGLE) != 0) continue;
            if ((mt.options & skillBit) == 0) continue;
            // the plain table gives every map thing the stand-in's own entry
            mobjinfo_t mi = info.mobjinfo[mobjtype_t.MT_THING.ordinal()];
            if (nomonsters && (mi.flags & mobj_t.MF_COUNTKILL) != 0) continue;
            int x = mt.x << 16, y = mt.y << 16;
            // Doom puts things flagged to spawn on the ceiling there; here every thing stands on
            // the floor.
            mobj_t mo = actions.SpawnMobj(x, y, actions.floorAt(x, y), mobjtype_t.MT_THING);
            // Doom rounds a thing's angle down to a multiple of 45 degrees. Here it is exact, so
            // 100 gives 100/360 of a turn rather than 90 degrees.
            mo.angle = ((long) mt.angle << 32) / 360 & 0xffffffffL;
            mo.spawnpoint = mt;
        }
        gameepisode = episode;
        gamemap = map;
        leveltime = 0;
        levelstarttic = gametic;
        gamestate = gamestate_t.GS_LEVEL;
        return true;
    }
}
