package p;

import data.mobjinfo_t;
import data.mobjtype_t;
import data.state_t;

import doom.mapthing_t;
import doom.player_t;
import doom.thinker_t;

import p.Actions.ActionFunctions;

/** Stand-in for the Doom engine's map object: position and momentum in 16.16, state, links. */
public class mobj_t extends thinker_t {

    public static final long MF_SOLID = 1L << 1;
    public static final long MF_SHOOTABLE = 1L << 2;
    public static final long MF_NOGRAVITY = 1L << 9;
    public static final long MF_COUNTKILL = 1L << 22;

    private final ActionFunctions A;

    public int x, y, z;
    public int momx, momy, momz;
    public int radius, height;
    public long angle;
    public long flags;
    public int health;
    public int tics;
    public int threshold, reactiontime;
    public mobjtype_t type;
    public mobjinfo_t info;
    public state_t mobj_state;
    public mobj_t target;
    public player_t player;
    public mapthing_t spawnpoint;

    public mobj_t(ActionFunctions A) {
        this.A = A;
        thinkerFunction = ActiveStates.P_MobjThinker;
    }

    /**
     * Enters state {@code state}, running its pointer, and goes on through zero-tic states.
     * State 0 removes the mobj. False when it was removed.
     */
    public boolean SetMobjStateNum(int state) {
        do {
            if (state == 0) {
                A.RemoveMobj(this);
                return false;
            }
            state_t st = data.info.states[state];
            // Sprite and frame are not set here; the engine copies both from the state.
            mobj_state = st;
            tics = st.tics;
            st.action.run(A, this);
            state = st.nextstate;
        } while (tics == 0);
        return true;
    }
}
