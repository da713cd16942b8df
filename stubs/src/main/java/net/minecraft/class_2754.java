// Stand-in for the game's EnumProperty (Minecraft 1.20.1, intermediary name class_2754).
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.Locale;

public class class_2754<T extends java.lang.Enum<T>> extends class_2769<T> {
    private final List<T> values;

    protected class_2754(String name, Class<T> type, Collection<T> values) {
        super(name, type);
        this.values = List.copyOf(values);
    }
    @SafeVarargs
    public static <T extends Enum<T>> class_2754<T> method_11849(String name, Class<T> type, T... values) { return new class_2754<>(name, type, List.of(values)); }

    @Override public Collection<T> method_11898() { return values; }
    /**
     * Lowercases the constant name, where the game uses the value's own string form, so class_2747
     * values print differently.
     */
    @Override public String method_11901(T value) { return value.name().toLowerCase(Locale.ROOT); }
}
