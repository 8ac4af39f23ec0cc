package p.Actions;

import data.info;
import data.mobjinfo_t;
import data.mobjtype_t;

import doom.DoomMain;
import doom.items;
import doom.mapthing_t;
import doom.player_t;
import doom.thinker_t;

import java.util.HashMap;
import java.util.Map;

import p.mobj_t;

import rr.sector_t;

/**
 * Stand-in for the Doom engine's action object: the thinker ring, spawning and removing mobjs,
 * the per-tic thinkers and players, and the MBF pointers through {@link ActionsMbf}.
 */
public final class ActionFunctions implements ActionsMbf {

    private final DoomMain<?, ?> DOOM;
    private final thinker_t thinkercap = new thinker_t();
    private final Map<ContextKey<?>, Object> context = new HashMap<>();

    public ActionFunctions(DoomMain<?, ?> DOOM) {
        this.DOOM = DOOM;
        InitThinkers();
    }

    @Override
    public DoomMain<?, ?> DOOM() {
        return DOOM;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T> T contextRequire(ContextKey<T> key) {
        return (T) context.computeIfAbsent(key, k -> k.make.get());
    }

    @Override
    public thinker_t getThinkerCap() {
        return thinkercap;
    }

    /** An empty ring and fresh context objects, for a new level. */
    public void InitThinkers() {
        thinkercap.next = thinkercap.prev = thinkercap;
        context.clear();
    }

    public void AddThinker(thinker_t t) {
        t.prev = thinkercap.prev;
        t.next = thinkercap;
        thinkercap.prev.next = t;
        thinkercap.prev = t;
    }

    /** Unlinks the thinker; its own next link is kept, so a walk standing on it goes on. */
    public void RemoveMobj(mobj_t mo) {
        if (mo.prev == null) return;
        mo.prev.next = mo.next;
        mo.next.prev = mo.prev;
        mo.prev = null;
    }

    @Override
    public mobj_t SpawnMobjNum(int x, int y, int z, int type) {
        mobjinfo_t mi = info.mobjinfo[type];
        mobj_t mo = new mobj_t(this);
        mo.type = type < mobjtype_t.values().length ? mobjtype_t.values()[type] : null;
        mo.info = mi;
        mo.x = x;
        mo.y = y;
        mo.z = z;
        mo.radius = mi.radius;
        mo.height = mi.height;
        mo.flags = mi.flags;
        mo.health = mi.spawnhealth;
        mo.mobj_state = info.states[mi.spawnstate];
        mo.tics = mo.mobj_state.tics;
        AddThinker(mo);
        return mo;
    }

    /** Gives player {@code type - 1} a body at the start, on the floor there. */
    public void SpawnPlayer(mapthing_t start) {
        player_t p = DOOM.players[start.type - 1];
        mobj_t mo = SpawnMobj(start.x << 16, start.y << 16, floorAt(start.x << 16, start.y << 16),
                mobjtype_t.MT_PLAYER);
        // Any degree maps straight to a binary angle, as 90 gives 0x40000000, unlike Doom, which
        // rounds down to a multiple of 45.
        mo.angle = ((long) start.angle << 32) / 360 & 0xffffffffL;
        mo.player = p;
        mo.health = p.health[0];
        mo.spawnpoint = start;
        p.mo = mo;
        // the view weapon stands ready
        p.SetPspriteNum(player_t.ps_weapon, items.weaponinfo[p.readyweapon.ordinal()].readystate);
    }

    /** The floor height under a point, or 0 off the map. */
    public int floorAt(int x, int y) {
        sector_t s = DOOM.levelLoader.PointInSector(x, y);
        return s == null ? 0 : s.floorheight;
    }

    /** One tic of every thinker: a mobj counts its state's tics down and moves on when they end. */
    public void RunThinkers() {
        for (thinker_t t = thinkercap.next; t != thinkercap; t = t.next) {
            // Only state tics run here; Doom's mobj thinker also moves the mobj.
            if (t instanceof mobj_t mo && mo.tics != -1 && --mo.tics <= 0) {
                mo.SetMobjStateNum(mo.mobj_state.nextstate);
            }
        }
    }

    /** One tic of a player: the use and attack edges, a weapon change request, the view sprites. */
    public void PlayerThink(player_t p) {
        int b = p.cmd.buttons;
        p.usedown = (b & doom.ticcmd_t.BT_USE) != 0;
        p.attackdown = (b & doom.ticcmd_t.BT_ATTACK) != 0;
        if ((b & doom.ticcmd_t.BT_CHANGE) != 0) {
            int w = (b & doom.ticcmd_t.BT_WEAPONMASK) >> doom.ticcmd_t.BT_WEAPONSHIFT;
            if (w < p.weaponowned.length && p.weaponowned[w] && w != p.readyweapon.ordinal()) {
                p.pendingweapon = doom.weapontype_t.values()[w];
            }
        }
        p.MovePsprites();
    }
}
