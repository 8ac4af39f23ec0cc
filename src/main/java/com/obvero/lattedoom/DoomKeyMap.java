/*
 * Translates GLFW key codes into Doom ScanCodes through one static map filled once when the class
 * initializes. get looks a GLFW code up directly, while forChar first turns a lowercase letter or
 * digit into its GLFW code by offset arithmetic and then uses the same map. Any key or character
 * without an entry comes back as null, so callers must handle null.
 */
package com.obvero.lattedoom;

import g.Signals.ScanCode;

import java.util.HashMap;
import java.util.Map;

import static org.lwjgl.glfw.GLFW.*;

/**
 * GLFW key → {@link ScanCode} translation for the client's keyboard
 * handler. Anything not found returns null.
 */
public final class DoomKeyMap {

    /**
     * Written only during class initialization, which the JVM finishes before get or forChar can
     * run, so after that it is only read.
     */
    private static final Map<Integer, ScanCode> MAP = new HashMap<>();

    static {
        // Each GLFW code appears once below; a second put for the same code would silently replace
        // the earlier scancode.
        put(GLFW_KEY_ESCAPE, ScanCode.SC_ESCAPE);
        put(GLFW_KEY_1, ScanCode.SC_1);
        put(GLFW_KEY_2, ScanCode.SC_2);
        put(GLFW_KEY_3, ScanCode.SC_3);
        put(GLFW_KEY_4, ScanCode.SC_4);
        put(GLFW_KEY_5, ScanCode.SC_5);
        put(GLFW_KEY_6, ScanCode.SC_6);
        put(GLFW_KEY_7, ScanCode.SC_7);
        put(GLFW_KEY_8, ScanCode.SC_8);
        put(GLFW_KEY_9, ScanCode.SC_9);
        put(GLFW_KEY_0, ScanCode.SC_0);
        put(GLFW_KEY_MINUS, ScanCode.SC_MINUS);
        put(GLFW_KEY_EQUAL, ScanCode.SC_EQUALS);
        put(GLFW_KEY_BACKSPACE, ScanCode.SC_BACKSPACE);
        put(GLFW_KEY_TAB, ScanCode.SC_TAB);

        put(GLFW_KEY_Q, ScanCode.SC_Q);
        put(GLFW_KEY_W, ScanCode.SC_W);
        put(GLFW_KEY_E, ScanCode.SC_E);
        put(GLFW_KEY_R, ScanCode.SC_R);
        put(GLFW_KEY_T, ScanCode.SC_T);
        put(GLFW_KEY_Y, ScanCode.SC_Y);
        put(GLFW_KEY_U, ScanCode.SC_U);
        put(GLFW_KEY_I, ScanCode.SC_I);
        put(GLFW_KEY_O, ScanCode.SC_O);
        put(GLFW_KEY_P, ScanCode.SC_P);
        put(GLFW_KEY_LEFT_BRACKET, ScanCode.SC_LBRACE);
        put(GLFW_KEY_RIGHT_BRACKET, ScanCode.SC_RBRACE);

        put(GLFW_KEY_ENTER, ScanCode.SC_ENTER);
        put(GLFW_KEY_LEFT_CONTROL, ScanCode.SC_LCTRL);

        put(GLFW_KEY_A, ScanCode.SC_A);
        put(GLFW_KEY_S, ScanCode.SC_S);
        put(GLFW_KEY_D, ScanCode.SC_D);
        put(GLFW_KEY_F, ScanCode.SC_F);
        put(GLFW_KEY_G, ScanCode.SC_G);
        put(GLFW_KEY_H, ScanCode.SC_H);
        put(GLFW_KEY_J, ScanCode.SC_J);
        put(GLFW_KEY_K, ScanCode.SC_K);
        put(GLFW_KEY_L, ScanCode.SC_L);
        put(GLFW_KEY_SEMICOLON, ScanCode.SC_SEMICOLON);
        put(GLFW_KEY_APOSTROPHE, ScanCode.SC_QUOTE);

        put(GLFW_KEY_LEFT_SHIFT, ScanCode.SC_LSHIFT);
        put(GLFW_KEY_BACKSLASH, ScanCode.SC_BACKSLASH);
        put(GLFW_KEY_Z, ScanCode.SC_Z);
        put(GLFW_KEY_X, ScanCode.SC_X);
        put(GLFW_KEY_C, ScanCode.SC_C);
        put(GLFW_KEY_V, ScanCode.SC_V);
        put(GLFW_KEY_B, ScanCode.SC_B);
        put(GLFW_KEY_N, ScanCode.SC_N);
        put(GLFW_KEY_M, ScanCode.SC_M);
        put(GLFW_KEY_COMMA, ScanCode.SC_COMMA);
        put(GLFW_KEY_PERIOD, ScanCode.SC_PERIOD);
        put(GLFW_KEY_SLASH, ScanCode.SC_SLASH);
        put(GLFW_KEY_RIGHT_SHIFT, ScanCode.SC_RSHIFT);

        put(GLFW_KEY_LEFT_ALT, ScanCode.SC_LALT);
        put(GLFW_KEY_SPACE, ScanCode.SC_SPACE);
        put(GLFW_KEY_CAPS_LOCK, ScanCode.SC_CAPSLK);

        put(GLFW_KEY_F1, ScanCode.SC_F1);
        put(GLFW_KEY_F2, ScanCode.SC_F2);
        put(GLFW_KEY_F3, ScanCode.SC_F3);
        put(GLFW_KEY_F4, ScanCode.SC_F4);
        put(GLFW_KEY_F5, ScanCode.SC_F5);
        put(GLFW_KEY_F6, ScanCode.SC_F6);
        put(GLFW_KEY_F7, ScanCode.SC_F7);
        put(GLFW_KEY_F8, ScanCode.SC_F8);
        put(GLFW_KEY_F9, ScanCode.SC_F9);
        put(GLFW_KEY_F10, ScanCode.SC_F10);
        put(GLFW_KEY_F11, ScanCode.SC_F11);
        put(GLFW_KEY_F12, ScanCode.SC_F12);

        put(GLFW_KEY_NUM_LOCK, ScanCode.SC_NUMLK);
        put(GLFW_KEY_SCROLL_LOCK, ScanCode.SC_SCROLLLK);
        put(GLFW_KEY_PRINT_SCREEN, ScanCode.SC_PRTSCRN);
        put(GLFW_KEY_PAUSE, ScanCode.SC_PAUSE);

        // Keypad keys map to their own numpad scancodes, not to the top-row digits, and forChar
        // never reaches them because it only offsets from GLFW_KEY_0.
        put(GLFW_KEY_KP_7, ScanCode.SC_NUMKEY7);
        put(GLFW_KEY_KP_8, ScanCode.SC_NUMKEY8);
        put(GLFW_KEY_KP_9, ScanCode.SC_NUMKEY9);
        put(GLFW_KEY_KP_SUBTRACT, ScanCode.SC_NPMINUS);
        put(GLFW_KEY_KP_4, ScanCode.SC_NUMKEY4);
        put(GLFW_KEY_KP_5, ScanCode.SC_NUMKEY5);
        put(GLFW_KEY_KP_6, ScanCode.SC_NUMKEY6);
        put(GLFW_KEY_KP_ADD, ScanCode.SC_NPPLUS);
        put(GLFW_KEY_KP_1, ScanCode.SC_NUMKEY1);
        put(GLFW_KEY_KP_2, ScanCode.SC_NUMKEY2);
        put(GLFW_KEY_KP_3, ScanCode.SC_NUMKEY3);
        put(GLFW_KEY_KP_0, ScanCode.SC_NUMKEY0);
        put(GLFW_KEY_KP_DECIMAL, ScanCode.SC_NPDOT);
        put(GLFW_KEY_KP_ENTER, ScanCode.SC_NPENTER);
        put(GLFW_KEY_KP_DIVIDE, ScanCode.SC_NPSLASH);
        put(GLFW_KEY_KP_MULTIPLY, ScanCode.SC_NPMULTIPLY);

        put(GLFW_KEY_HOME, ScanCode.SC_HOME);
        put(GLFW_KEY_UP, ScanCode.SC_UP);
        put(GLFW_KEY_PAGE_UP, ScanCode.SC_PGUP);
        put(GLFW_KEY_LEFT, ScanCode.SC_LEFT);
        put(GLFW_KEY_RIGHT, ScanCode.SC_RIGHT);
        put(GLFW_KEY_END, ScanCode.SC_END);
        put(GLFW_KEY_DOWN, ScanCode.SC_DOWN);
        put(GLFW_KEY_PAGE_DOWN, ScanCode.SC_PGDOWN);
        put(GLFW_KEY_INSERT, ScanCode.SC_INSERT);
        put(GLFW_KEY_DELETE, ScanCode.SC_DELETE);

        // Right Control and right Alt get scancodes distinct from the left-hand keys, so bindings
        // can tell the two sides apart.
        put(GLFW_KEY_RIGHT_CONTROL, ScanCode.SC_RCTRL);
        put(GLFW_KEY_RIGHT_ALT, ScanCode.SC_RALT);
    }

    /**
     * Boxes the int key for the HashMap.
     */
    private static void put(int glfwKey, ScanCode scanCode) {
        MAP.put(glfwKey, scanCode);
    }

    /**
     * Translate a GLFW key code into a Doom {@link ScanCode} if known.
     */
    public static ScanCode get(int glfwKey) {
        // Returns null for any code not put above, for example a GLFW key with no entry in the
        // table.
        return MAP.get(glfwKey);
    }

    /**
     * Map a typed lowercase letter or digit to its Doom scancode;
     * any other character gives null.
     */
    public static ScanCode forChar(char c) {
        // GLFW letter codes run consecutively from GLFW_KEY_A, so 'c' gives GLFW_KEY_A + 2, which
        // is GLFW_KEY_C, looked up as SC_C; uppercase letters fall through to null.
        if (c >= 'a' && c <= 'z') {
            return MAP.get(GLFW_KEY_A + (c - 'a'));
        }
        if (c >= '0' && c <= '9') {
            // Digits work the same way: '7' gives GLFW_KEY_0 + 7, which is GLFW_KEY_7 and maps to
            // SC_7.
            return MAP.get(GLFW_KEY_0 + (c - '0'));
        }
        return null;
    }

    private DoomKeyMap() {}
}
