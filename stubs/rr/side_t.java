package rr;

/** Stand-in for the Doom engine's sidedef: the sector it faces. */
public final class side_t {

    public sector_t sector;
}
