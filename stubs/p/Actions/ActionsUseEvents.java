package p.Actions;

import p.mobj_t;

import rr.line_t;

/** Stand-in for the Doom engine's use-line events. The stand-in has no line specials. */
public interface ActionsUseEvents extends ActionTrait {

    /** False: no special fires. */
    default boolean UseSpecialLine(mobj_t thing, line_t line, boolean side) {
        return false;
    }
}
