package p.Actions;

import p.mobj_t;

import rr.line_t;
import rr.sector_t;

/** Stand-in for the Doom engine's sector actions: the aiming context the mod's code reads. */
public interface ActionsSectors extends ActionTrait {

    /** What the last aim found. */
    final class Spawn {
        public mobj_t linetarget;
    }

    ContextKey<Spawn> KEY_SPAWN = new ContextKey<>(Spawn::new);

    /** The sector on the line's other side from {@code sec}. */
    default sector_t getNextSector(line_t line, sector_t sec) {
        // The two-sided flag is not checked here; the engine checks it first and gives null
        // without it.
        return line.frontsector == sec ? line.backsector : line.frontsector;
    }
}
