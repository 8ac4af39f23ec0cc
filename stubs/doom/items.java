package doom;

import defines.ammotype_t;

/**
 * Stand-in for the Doom engine's weapon table: one plain entry per weapon, each spending clips,
 * ready on a plain state of its own.
 */
public final class items {

    public static final weaponinfo_t[] weaponinfo = new weaponinfo_t[weapontype_t.values().length];

    static {
        // Unlike Doom, the fist and chainsaw spend clips here too.
        for (int i = 0; i < weaponinfo.length; i++) weaponinfo[i] = new weaponinfo_t(ammotype_t.am_clip, 1 + i);
    }

    private items() {}
}
