package p;

import data.state_t;

/** Stand-in for the Doom engine's player sprite (view weapon or flash): its state and place. */
public final class pspdef_t {

    public state_t state;
    public int tics;
    public int sy;
}
