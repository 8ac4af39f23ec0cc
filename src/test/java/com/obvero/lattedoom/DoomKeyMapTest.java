/*
 * Checks DoomKeyMap's translation of GLFW key codes and of typed characters into engine scan
 * codes.
 */
package com.obvero.lattedoom;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_KP_7;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_RIGHT_SUPER;
import static org.lwjgl.glfw.GLFW.GLFW_KEY_W;

import g.Signals.ScanCode;

import org.junit.jupiter.api.Test;

class DoomKeyMapTest {

    @Test
    void translatesKeysAndTypedCharacters() {
        assertEquals(ScanCode.SC_W, DoomKeyMap.get(GLFW_KEY_W));
        assertEquals(ScanCode.SC_NUMKEY7, DoomKeyMap.get(GLFW_KEY_KP_7));
        // An unmapped key gives null rather than a default scan code.
        assertNull(DoomKeyMap.get(GLFW_KEY_RIGHT_SUPER));
        assertEquals(ScanCode.SC_I, DoomKeyMap.forChar('i'));
        assertEquals(ScanCode.SC_7, DoomKeyMap.forChar('7'));
        // Only the lower-case letter maps, so 'I' and punctuation such as '!' give null.
        assertNull(DoomKeyMap.forChar('I'));
        assertNull(DoomKeyMap.forChar('!'));
    }
}
