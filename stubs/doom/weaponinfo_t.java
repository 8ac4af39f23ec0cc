package doom;

import defines.ammotype_t;

/** Stand-in for the Doom engine's weapon entry: the ammunition it spends and its ready state. */
public final class weaponinfo_t {

    public final ammotype_t ammo;
    /**
     * Doom's entry also names up, down, attack and flash states.
     */
    public final int readystate;

    public weaponinfo_t(ammotype_t ammo, int readystate) {
        this.ammo = ammo;
        this.readystate = readystate;
    }
}
