// Stand-in for Minecraft 1.21.1's com.mojang.blaze3d.platform.InputConstants (not the game): key kinds, cached keys and the GLFW key codes the stand-in uses.
package com.mojang.blaze3d.platform;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class InputConstants {
    public static final int KEY_SPACE = 32, KEY_A = 65, KEY_C = 67, KEY_V = 86, KEY_X = 88;
    public static final int KEY_ESCAPE = 256, KEY_RETURN = 257, KEY_TAB = 258, KEY_BACKSPACE = 259, KEY_DELETE = 261;
    public static final int KEY_RIGHT = 262, KEY_LEFT = 263, KEY_HOME = 268, KEY_END = 269, KEY_NUMPADENTER = 335;
    public static final int MOD_SHIFT = 1, MOD_CONTROL = 2;
    public static final int PRESS = 1, RELEASE = 0;
    public static final Key UNKNOWN = Type.KEYSYM.getOrCreate(-1);

    public static Key getKey(int keyCode, int scanCode) {
        return keyCode == -1 ? Type.SCANCODE.getOrCreate(scanCode) : Type.KEYSYM.getOrCreate(keyCode);
    }

    public enum Type {
        KEYSYM("key.keyboard"), SCANCODE("scancode"), MOUSE("key.mouse");

        private final String prefix;
        private final Map<Integer, Key> keys = new HashMap<>();

        Type(String prefix) { this.prefix = prefix; }

        public Key getOrCreate(int value) {
            synchronized (keys) {
                return keys.computeIfAbsent(value, v -> new Key(prefix + "." + keyName(this, v), this, v));
            }
        }

        /**
         * Names come only from the code. Codes 32 to 96 become their lowercased character and
         * other codes their number, so escape is key.keyboard.256 and the left mouse button
         * key.mouse.1. The game uses names such as key.keyboard.escape and key.mouse.left.
         */
        private static String keyName(Type type, int v) {
            if (v == -1) return "unknown";
            if (type == KEYSYM && v >= 32 && v < 97) return String.valueOf((char) v).toLowerCase(Locale.ROOT);
            return Integer.toString(type == MOUSE ? v + 1 : v);
        }
    }

    /** One key of one kind; keys are cached, so the same kind and code give the same object. */
    public static final class Key {
        private final String name;
        private final Type type;
        private final int value;

        private Key(String name, Type type, int value) { this.name = name; this.type = type; this.value = value; }

        public Type getType() { return type; }
        public int getValue() { return value; }
        public String getName() { return name; }
        @Override public String toString() { return name; }
    }
}
