package doom;

import data.info;
import data.state_t;

import defines.ammotype_t;
import defines.card_t;

import p.mobj_t;
import p.pspdef_t;

/** Stand-in for the Doom engine's player: body, command, inventory fields and view sprites. */
public final class player_t {

    public static final int ps_weapon = 0;
    /** Cheat bit: the player takes no damage. */
    public static final int CF_GODMODE = 2;

    private final DoomMain<?, ?> DOOM;

    public mobj_t mo;
    /** 0 is alive. */
    public int playerstate;
    public final ticcmd_t cmd = new ticcmd_t();
    public final int[] health = {100};
    public final boolean[] cards = new boolean[card_t.values().length];
    public final boolean[] weaponowned = new boolean[weapontype_t.values().length];
    public final int[] ammo = new int[ammotype_t.values().length];
    public weapontype_t readyweapon = weapontype_t.wp_pistol;
    /** Null while no change is pending. */
    public weapontype_t pendingweapon;
    public volatile boolean usedown, attackdown;
    public int refire;
    public int extralight;
    public int cheats;
    public final pspdef_t[] psprites = {new pspdef_t(), new pspdef_t()};

    public player_t(DoomMain<?, ?> DOOM) {
        this.DOOM = DOOM;
        // as a new player enters: fist and pistol, the pistol ready with 50 bullets
        weaponowned[weapontype_t.wp_fist.ordinal()] = true;
        weaponowned[weapontype_t.wp_pistol.ordinal()] = true;
        ammo[ammotype_t.am_clip.ordinal()] = 50;
    }

    /**
     * Puts a view sprite on state {@code stnum}, running its pointer, and goes on through zero-tic
     * states. State 0 clears it.
     */
    public void SetPspriteNum(int position, int stnum) {
        pspdef_t psp = psprites[position];
        do {
            if (stnum == 0) {
                psp.state = null;
                return;
            }
            state_t st = info.states[stnum];
            psp.state = st;
            psp.tics = st.tics;
            st.action.run(DOOM.actions, this, psp);
            // Any new state the action sets ends the chain here. Doom goes on from that state and
            // stops only when the action cleared it.
            if (psp.state != st) return;
            stnum = st.nextstate;
        } while (psp.tics == 0);
    }

    /** One tic of the view sprites: each counts its state's tics down and moves on when they end. */
    public void MovePsprites() {
        for (int i = 0; i < psprites.length; i++) {
            pspdef_t psp = psprites[i];
            if (psp.state != null && psp.tics != -1 && --psp.tics <= 0) SetPspriteNum(i, psp.state.nextstate);
        }
    }
}
