// Stand-in for the game's IntProperty (Minecraft 1.20.1, intermediary name class_2758).
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.stream.IntStream;

public class class_2758 extends class_2769<java.lang.Integer> {
    private final List<Integer> values;

    protected class_2758(String name, int min, int max) {
        super(name, Integer.class);
        // Unlike the game, accepts a negative min or a max not above min.
        this.values = IntStream.rangeClosed(min, max).boxed().toList();
    }
    public static class_2758 method_11867(String name, int min, int max) { return new class_2758(name, min, max); }

    @Override public Collection<Integer> method_11898() { return values; }
    @Override public String method_11901(Integer value) { return value.toString(); }
}
