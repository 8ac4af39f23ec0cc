package doom;

import p.ActiveStates;

/** Stand-in for the Doom engine's thinker: a link on the level's thinker ring. */
public class thinker_t {

    public thinker_t prev, next;
    public ActiveStates thinkerFunction;
}
