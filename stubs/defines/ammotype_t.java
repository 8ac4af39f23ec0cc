package defines;

/** Stand-in for the Doom engine's ammunition kinds; a player's ammo array has one slot each. */
public enum ammotype_t {
    /**
     * Only am_clip here; Doom also has shells, cells and rockets.
     */
    am_clip
}
