/* Stand-in for Minecraft's InputConstants (cannot be had here): keys of the keyboard and the mouse, known by type and code, and which keyboard keys are held now. */
package com.mojang.blaze3d.platform;

import java.util.HashSet;
import java.util.Set;

public final class InputConstants {
    public static final Key UNKNOWN = new Key(Type.KEYBOARD, -1);
    public static final int KEY_ESCAPE = 256;
    public static final int KEY_F5 = 294;
    private static final Set<Integer> DOWN = new HashSet<>();

    private InputConstants() {}

    /** The key a saved name stands for ("key.keyboard.65", "key.mouse.0"); UNKNOWN for any other name. */
    public static Key getKey(String name) {
        for (Type type : Type.values()) {
            String prefix = type.prefix + ".";
            if (name.startsWith(prefix)) {
                try {
                    return new Key(type, Integer.parseInt(name.substring(prefix.length())));
                } catch (NumberFormatException e) {
                    return UNKNOWN;
                }
            }
        }
        return UNKNOWN;
    }

    /** Whether the keyboard key is held, as the window reports it. */
    public static boolean isKeyDown(int keyCode) { return DOWN.contains(keyCode); }

    /** For KeyboardHandler and the host: the window reports the keyboard key held or let go. */
    public static void setKeyDown(int keyCode, boolean down) {
        if (down) DOWN.add(keyCode);
        else DOWN.remove(keyCode);
    }

    public enum Type {
        KEYBOARD("key.keyboard"), MOUSE("key.mouse");

        private final String prefix;

        Type(String prefix) { this.prefix = prefix; }
    }

    public record Key(Type type, int value) {
        public Type getType() { return type; }
        public int getValue() { return value; }
        /** The name the key is saved by. */
        public String getName() { return value < 0 ? type.prefix + ".unknown" : type.prefix + "." + value; }
        @Override public String toString() { return getName(); }
    }
}
