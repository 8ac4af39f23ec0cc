package doom;

import defines.ammotype_t;

/** Stand-in for the Doom engine's weapon entry: the ammunition it spends. */
public final class weaponinfo_t {

    public final ammotype_t ammo;

    public weaponinfo_t(ammotype_t ammo) {
        this.ammo = ammo;
    }
}
