package g;

/** Stand-in for the Doom engine's input signals: the key codes the mod posts to it. */
public final class Signals {

    private Signals() {}

    /** Keys. A letter or digit key names its character as its last letter. */
    public enum ScanCode {
        SC_0, SC_1, SC_2, SC_3, SC_4, SC_5, SC_6, SC_7, SC_8, SC_9, SC_A, SC_B, SC_BACKSLASH,
        SC_BACKSPACE, SC_C, SC_CAPSLK, SC_COMMA, SC_D, SC_DELETE, SC_DOWN, SC_E, SC_END,
        SC_ENTER, SC_EQUALS, SC_ESCAPE, SC_F, SC_F1, SC_F10, SC_F11, SC_F12, SC_F2, SC_F3, SC_F4,
        SC_F5, SC_F6, SC_F7, SC_F8, SC_F9, SC_G, SC_H, SC_HOME, SC_I, SC_INSERT, SC_J, SC_K,
        SC_L, SC_LALT, SC_LBRACE, SC_LCTRL, SC_LEFT, SC_LSHIFT, SC_M, SC_MINUS, SC_N, SC_NPDOT,
        SC_NPENTER, SC_NPMINUS, SC_NPMULTIPLY, SC_NPPLUS, SC_NPSLASH, SC_NUMKEY0, SC_NUMKEY1,
        SC_NUMKEY2, SC_NUMKEY3, SC_NUMKEY4, SC_NUMKEY5, SC_NUMKEY6, SC_NUMKEY7, SC_NUMKEY8,
        SC_NUMKEY9, SC_NUMLK, SC_O, SC_P, SC_PAUSE, SC_PERIOD, SC_PGDOWN, SC_PGUP, SC_PRTSCRN,
        SC_Q, SC_QUOTE, SC_R, SC_RALT, SC_RBRACE, SC_RCTRL, SC_RIGHT, SC_RSHIFT, SC_S,
        SC_SCROLLLK, SC_SEMICOLON, SC_SLASH, SC_SPACE, SC_T, SC_TAB, SC_U, SC_UP, SC_V, SC_W,
        SC_X, SC_Y, SC_Z;

        /** The lower-case letter or digit this key types, or 0. */
        public char typed() {
            String n = name().substring(3);
            return n.length() == 1 ? Character.toLowerCase(n.charAt(0)) : 0;
        }
    }
}
