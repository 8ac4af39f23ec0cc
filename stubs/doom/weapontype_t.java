package doom;

/** Stand-in for the Doom engine's weapon list; a weapon slot number is its ordinal. */
public enum weapontype_t {
    /**
     * Doom's wp_nochange is absent; player_t marks no pending change with null.
     */
    wp_fist, wp_pistol, wp_shotgun, wp_chaingun, wp_missile, wp_plasma, wp_bfg, wp_chainsaw,
    wp_supershotgun
}
