// Stand-in for the game's NbtList (Minecraft 1.20.1, intermediary name class_2499).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_2499 extends java.util.AbstractList<class_2520> implements class_2520 {
    private final List<class_2520> values = new ArrayList<>();
    private byte elementType;

    public class_2499() {}

    /** The type of the elements (0 while empty). */
    public byte elementType() { return values.isEmpty() ? 0 : elementType; }

    @Override public int size() { return values.size(); }
    @Override public class_2520 get(int index) { return values.get(index); }
    public class_2520 method_10534(int index) { return values.get(index); }
    @Override public class_2520 set(int index, class_2520 element) {
        if (!accepts(element)) throw new UnsupportedOperationException("Trying to add tag of type " + element.method_10711() + " to list of " + elementType);
        return values.set(index, element);
    }
    @Override public void add(int index, class_2520 element) {
        if (!accepts(element)) throw new UnsupportedOperationException("Trying to add tag of type " + element.method_10711() + " to list of " + elementType);
        elementType = element.method_10711();
        values.add(index, element);
    }
    @Override public class_2520 remove(int index) { return values.remove(index); }
    /**
     * In this stub an empty list takes an element of any type, even type 0, while the game's list
     * always refuses type 0, so its add and set throw for it.
     */
    private boolean accepts(class_2520 element) { return values.isEmpty() || element.method_10711() == elementType; }

    public class_2487 method_10602(int index) {
        return index >= 0 && index < values.size() && values.get(index) instanceof class_2487 c ? c : new class_2487();
    }
    public String method_10608(int index) {
        if (index < 0 || index >= values.size()) return "";
        class_2520 e = values.get(index);
        return e.method_10711() == 8 ? e.method_10714() : e.toString();
    }

    @Override public byte method_10711() { return 9; }
    @Override public String method_10714() { return toString(); }
    @Override public class_2499 method_10707() {
        class_2499 copy = new class_2499();
        for (class_2520 e : values) copy.add(e.method_10707());
        return copy;
    }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("[");
        for (int i = 0; i < values.size(); i++) sb.append(i > 0 ? "," : "").append(values.get(i));
        return sb.append(']').toString();
    }
}
