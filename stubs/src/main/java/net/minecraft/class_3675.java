// Stand-in for the game's InputUtil (Minecraft 1.20.1, intermediary name class_3675): keys and the keyboard state the host sets.
package net.minecraft;

import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class class_3675 {
    /** Keyboard key codes held down now; set by the host through the key bindings, read by isKeyPressed. */
    private static final Set<Integer> PRESSED_KEYS = ConcurrentHashMap.newKeySet();
    public static final class_3675.class_306 field_16237 = class_307.field_1668.method_1447(-1);

    private class_3675() {}

    public static class_3675.class_306 method_15985(int keyCode, int scanCode) {
        return keyCode == -1 ? class_307.field_1671.method_1447(scanCode) : class_307.field_1668.method_1447(keyCode);
    }

    /** Whether the keyboard key with this code is held; the window handle is not consulted. */
    public static boolean method_15987(long handle, int code) {
        return PRESSED_KEYS.contains(code);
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
            if (code == 32) return prefix + ".space";
            if ((code >= 'A' && code <= 'Z') || (code >= '0' && code <= '9')) return prefix + "." + Character.toLowerCase((char) code);
            return prefix + ".keycode." + code;
        }
    }
}
