// Stand-in for the game's KeyBinding (Minecraft 1.20.1, intermediary name class_304): pressed state and press count are set by the host.
package net.minecraft;

import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_304 implements Comparable<class_304> {
    private static final Map<String, class_304> KEYS_BY_ID = new HashMap<>();
    private final String translationKey;
    private final String category;
    private class_3675.class_306 field_1655;
    private boolean pressed;
    private int timesPressed;

    public class_304(String translationKey, class_3675.class_307 type, int code, String category) {
        this.translationKey = translationKey;
        this.field_1655 = type.method_1447(code);
        this.category = category;
        synchronized (KEYS_BY_ID) {
            KEYS_BY_ID.put(translationKey, this);
        }
    }

    public class_304(String translationKey, int code, String category) {
        this(translationKey, class_3675.class_307.field_1668, code, category);
    }

    /** Host input: presses the binding with this translation key once and holds it; false if there is none. */
    public static boolean press(String translationKey) {
        class_304 binding = byTranslationKey(translationKey);
        if (binding == null) return false;
        synchronized (binding) {
            binding.timesPressed++;
        }
        binding.method_23481(true);
        class_3675.setPressed(binding.field_1655, true);
        return true;
    }

    /** Host input: lets go of the binding with this translation key. */
    public static void release(String translationKey) {
        class_304 binding = byTranslationKey(translationKey);
        if (binding == null) return;
        binding.method_23481(false);
        class_3675.setPressed(binding.field_1655, false);
    }

    private static class_304 byTranslationKey(String translationKey) {
        synchronized (KEYS_BY_ID) {
            return KEYS_BY_ID.get(translationKey);
        }
    }

    /** Every binding made so far, in the order the controls screen lists them. */
    static List<class_304> all() {
        synchronized (KEYS_BY_ID) {
            return KEYS_BY_ID.values().stream().sorted(Comparator.naturalOrder()).toList();
        }
    }

    /** The game re-indexes bindings by key here; the host presses them by translation key, so there is nothing to index. */
    public static void method_1426() {}

    public boolean method_1434() {
        return pressed;
    }

    public void method_23481(boolean pressed) {
        this.pressed = pressed;
    }

    /** Consumes one queued press. */
    public synchronized boolean method_1436() {
        if (timesPressed == 0) return false;
        timesPressed--;
        return true;
    }

    public void method_1422(class_3675.class_306 boundKey) {
        this.field_1655 = boundKey;
    }

    public boolean method_1417(int keyCode, int scanCode) {
        return keyCode == class_3675.field_16237.method_1444()
                ? field_1655.method_1442() == class_3675.class_307.field_1671 && field_1655.method_1444() == scanCode
                : field_1655.method_1442() == class_3675.class_307.field_1668 && field_1655.method_1444() == keyCode;
    }

    public boolean method_1433(int button) {
        return field_1655.method_1442() == class_3675.class_307.field_1672 && field_1655.method_1444() == button;
    }

    public class_2561 method_16007() {
        return class_2561.method_43471(field_1655.translationKey());
    }

    String translationKey() {
        return translationKey;
    }

    class_3675.class_306 boundKey() {
        return field_1655;
    }

    @Override
    public int compareTo(class_304 other) {
        return category.equals(other.category)
                ? translationKey.compareTo(other.translationKey)
                : category.compareTo(other.category);
    }
}
