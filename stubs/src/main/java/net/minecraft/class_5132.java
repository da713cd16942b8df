// Stand-in for the game's DefaultAttributeContainer (Minecraft 1.20.1, intermediary name class_5132).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;

public class class_5132 {
    private final Map<class_1320, class_1324> instances;

    public class_5132(Map<class_1320, class_1324> instances) {
        this.instances = Map.copyOf(instances);
    }

    public boolean method_27310(class_1320 attribute) { return instances.containsKey(attribute); }

    public double method_26864(class_1320 attribute) {
        class_1324 instance = instances.get(attribute);
        if (instance == null) throw new IllegalArgumentException("Can't find attribute " + attribute);
        return instance.method_6194();
    }

    /** A fresh instance for each attribute, with the defaults' base values and modifiers, reporting changes to the callback. */
    public Map<class_1320, class_1324> createInstances(java.util.function.Consumer<class_1324> updateCallback) {
        Map<class_1320, class_1324> out = new LinkedHashMap<>();
        for (Map.Entry<class_1320, class_1324> entry : instances.entrySet()) {
            class_1324 copy = new class_1324(entry.getKey(), updateCallback);
            copy.method_6197(entry.getValue());
            out.put(entry.getKey(), copy);
        }
        return out;
    }

    public static class_5132.class_5133 method_26861() { return new class_5132.class_5133(); }

    public static class class_5133 {
        private final Map<class_1320, class_1324> instances = new LinkedHashMap<>();

        public class_5133() {}

        public class_5132.class_5133 method_26867(class_1320 attribute) { return this.method_26868(attribute, attribute.method_6169()); }

        public class_5132.class_5133 method_26868(class_1320 attribute, double baseValue) {
            // Changing a default instance is quietly accepted here, unlike the game's builder,
            // whose callback for each default instance throws UnsupportedOperationException.
            class_1324 instance = new class_1324(attribute, changed -> { });
            instance.method_6192(baseValue);
            instances.put(attribute, instance);
            return this;
        }

        public class_5132 method_26866() { return new class_5132(instances); }
    }
}
