// Stand-in for Blaze3D's InputConstants (no window here): the keyboard input types.
package com.mojang.blaze3d.platform;

public final class InputConstants {
    private InputConstants() {}

    /** How a key code is read: KEYSYM = GLFW key codes (K = 75), KEYBOARD = SDL scancodes (K = 14). */
    public enum Type {
        KEYSYM, KEYBOARD
    }
}
