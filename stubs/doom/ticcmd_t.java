package doom;

/** Stand-in for the Doom engine's per-tic player command: the buttons the mod sends. */
public final class ticcmd_t {

    public static final int BT_ATTACK = 1;
    public static final int BT_USE = 2;
    /** With BT_CHANGE set, the weapon slot sits in the bits of BT_WEAPONMASK. */
    public static final int BT_CHANGE = 4;
    public static final int BT_WEAPONMASK = 8 | 16 | 32;
    public static final int BT_WEAPONSHIFT = 3;

    public int buttons;

    public void copyFrom(ticcmd_t o) {
        // Only the buttons are copied; Doom's command also carries movement and turning.
        buttons = o.buttons;
    }
}
