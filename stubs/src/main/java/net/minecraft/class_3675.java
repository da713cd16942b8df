// Stand-in for the game's InputUtil (Minecraft 1.20.1, intermediary name class_3675): keys and the keyboard state the host sets.
package net.minecraft;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_3675 {
    /** Keyboard key codes held down now; set by the host through the key bindings, read by isKeyPressed. */
    private static final Set<Integer> PRESSED_KEYS = ConcurrentHashMap.newKeySet();
    /** The game's names of the keyboard keys that have no letter or digit (those the mod's screens handle). */
    private static final Map<String, Integer> KEY_NAMES = Map.of("space", 32, "escape", 256, "enter", 257, "tab", 258,
            "backspace", 259, "delete", 261, "right", 262, "left", 263, "down", 264, "up", 265);
    public static final class_3675.class_306 field_16237 = class_307.field_1668.method_1447(-1);

    private class_3675() {}

    public static class_3675.class_306 method_15985(int keyCode, int scanCode) {
        return keyCode == -1 ? class_307.field_1671.method_1447(scanCode) : class_307.field_1668.method_1447(keyCode);
    }

    /** Whether the keyboard key with this code is held; the window handle is not consulted. */
    public static boolean method_15987(long handle, int code) {
        return PRESSED_KEYS.contains(code);
    }

    /** Host input: the keyboard key of this name (key.keyboard.b, key.keyboard.enter), as the game's fromTranslationKey finds it; null if none. */
    public static class_3675.class_306 fromTranslationKey(String translationKey) {
        String name = translationKey.startsWith("key.keyboard.") ? translationKey.substring(13) : "";
        Integer code = name.matches("[a-z0-9]") ? Character.toUpperCase(name.charAt(0)) : KEY_NAMES.get(name);
        return code == null ? null : class_307.field_1668.method_1447(code);
    }

    static void setPressed(class_3675.class_306 key, boolean pressed) {
        if (key.method_1442() == class_307.field_1672 || key.method_1444() == -1) return;
        if (pressed) PRESSED_KEYS.add(key.method_1444());
        else PRESSED_KEYS.remove(key.method_1444());
    }

    /** Key: one physical key or mouse button; one instance per type and code, so keys compare by identity. */
    public static final class class_306 {
        private final String translationKey;
        private final class_3675.class_307 type;
        private final int code;

        class_306(String translationKey, class_3675.class_307 type, int code) {
            this.translationKey = translationKey;
            this.type = type;
            this.code = code;
        }

        public class_3675.class_307 method_1442() {
            return type;
        }

        public int method_1444() {
            return code;
        }

        String translationKey() {
            return translationKey;
        }

        @Override
        public String toString() {
            return translationKey;
        }
    }

    /** Type: KEYSYM, SCANCODE, MOUSE. */
    public static enum class_307 {
        field_1668("key.keyboard"),
        field_1671("scancode"),
        field_1672("key.mouse");

        private final String prefix;
        private final Map<Integer, class_3675.class_306> keys = new ConcurrentHashMap<>();

        class_307(String prefix) {
            this.prefix = prefix;
        }

        public class_3675.class_306 method_1447(int code) {
            return keys.computeIfAbsent(code, c -> new class_306(name(c), this, c));
        }

        private String name(int code) {
            if (this == field_1672) {
                return switch (code) {
                    case 0 -> prefix + ".left";
                    case 1 -> prefix + ".right";
                    case 2 -> prefix + ".middle";
                    default -> prefix + "." + (code + 1);
                };
            }
            if (this == field_1671) return prefix + "." + code;
            if (code == -1) return prefix + ".unknown";
            for (var named : KEY_NAMES.entrySet()) if (named.getValue() == code) return prefix + "." + named.getKey();
            if ((code >= 'A' && code <= 'Z') || (code >= '0' && code <= '9')) return prefix + "." + Character.toLowerCase((char) code);
            return prefix + ".keycode." + code;
        }
    }
}
