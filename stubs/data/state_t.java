package data;

import p.ActiveStates;

/** Stand-in for the Doom engine's state (frame) entry. */
public final class state_t {

    public int sprite;
    public int frame;
    /** -1 stays forever. */
    public int tics = -1;
    public ActiveStates action = ActiveStates.NOP;
    public int nextstate;
    public int misc1, misc2;
}
