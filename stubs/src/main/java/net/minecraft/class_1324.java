// Stand-in for the game's EntityAttributeInstance (Minecraft 1.20.1, intermediary name class_1324).
package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Consumer;

public class class_1324 {
    private final class_1320 type;
    private final Map<UUID, class_1322> idToModifiers = new LinkedHashMap<>();
    private final Set<class_1322> persistentModifiers = new LinkedHashSet<>();
    private final Consumer<class_1324> updateCallback;
    private double baseValue;

    public class_1324(class_1320 type, Consumer<class_1324> updateCallback) {
        this.type = type;
        this.updateCallback = updateCallback;
        this.baseValue = type.method_6169();
    }

    public class_1320 method_6198() { return type; }
    public double method_6201() { return baseValue; }
    public void method_6192(double baseValue) {
        if (baseValue != this.baseValue) {
            this.baseValue = baseValue;
            updateCallback.accept(this);
        }
    }

    public Set<class_1322> method_6195() { return Set.copyOf(idToModifiers.values()); }
    public Collection<class_1322> method_6193(class_1322.class_1323 operation) {
        Collection<class_1322> out = new ArrayList<>();
        for (class_1322 modifier : idToModifiers.values()) if (modifier.method_6182() == operation) out.add(modifier);
        return out;
    }
    public class_1322 method_6199(UUID uuid) { return idToModifiers.get(uuid); }
    public boolean method_6196(class_1322 modifier) { return idToModifiers.get(modifier.method_6189()) != null; }

    private void addModifier(class_1322 modifier) {
        if (idToModifiers.putIfAbsent(modifier.method_6189(), modifier) != null) {
            throw new IllegalArgumentException("Modifier is already applied on this attribute!");
        }
        updateCallback.accept(this);
    }
    public void method_26835(class_1322 modifier) { this.addModifier(modifier); }
    public void method_26837(class_1322 modifier) {
        this.addModifier(modifier);
        persistentModifiers.add(modifier);
    }
    public void method_6202(class_1322 modifier) { this.method_6200(modifier.method_6189()); }
    public void method_6200(UUID uuid) {
        class_1322 removed = idToModifiers.remove(uuid);
        if (removed != null) {
            persistentModifiers.remove(removed);
            updateCallback.accept(this);
        }
    }
    public void method_6203() {
        idToModifiers.clear();
        persistentModifiers.clear();
        updateCallback.accept(this);
    }

    /** Base plus additions, times (1 + the base multipliers), times each total multiplier plus one, clamped. */
    public double method_6194() {
        // Recomputed on every call here; the game's instance caches the value until an update
        // marks it dirty, which gives the same number.
        double value = baseValue;
        for (class_1322 m : this.method_6193(class_1322.class_1323.field_6328)) value += m.method_6186();
        double result = value;
        for (class_1322 m : this.method_6193(class_1322.class_1323.field_6330)) result += value * m.method_6186();
        for (class_1322 m : this.method_6193(class_1322.class_1323.field_6331)) result *= 1.0 + m.method_6186();
        return type.method_6165(result);
    }

    public void method_6197(class_1324 other) {
        this.baseValue = other.baseValue;
        idToModifiers.clear();
        idToModifiers.putAll(other.idToModifiers);
        persistentModifiers.clear();
        persistentModifiers.addAll(other.persistentModifiers);
        updateCallback.accept(this);
    }

    /**
     * Saves modifiers in a compound keyed "0", "1" and so on, and writes it even when empty; the
     * game's instance also saves the attribute's "Name" and uses a list, written only when
     * persistent modifiers exist.
     */
    public class_2487 method_26974() {
        class_2487 nbt = new class_2487();
        nbt.method_10549("Base", baseValue);
        class_2487 modifiers = new class_2487();
        int i = 0;
        for (class_1322 modifier : persistentModifiers) modifiers.method_10566(String.valueOf(i++), modifier.method_26860());
        nbt.method_10566("Modifiers", modifiers);
        return nbt;
    }

    public void method_26831(class_2487 nbt) {
        this.baseValue = nbt.method_10574("Base");
        class_2487 modifiers = nbt.method_10562("Modifiers");
        for (String key : modifiers.method_10541()) {
            class_1322 modifier = class_1322.method_26859(modifiers.method_10562(key));
            if (modifier != null && !idToModifiers.containsKey(modifier.method_6189())) {
                idToModifiers.put(modifier.method_6189(), modifier);
                persistentModifiers.add(modifier);
            }
        }
        updateCallback.accept(this);
    }
}
