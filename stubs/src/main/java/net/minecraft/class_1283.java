// Stand-in for the game's DamageTracker (Minecraft 1.20.1, intermediary name class_1283).
package net.minecraft;

public class class_1283 {
    public final class_1309 field_5877;
    private class_1282 lastSource;
    private int lastDamageTime;

    public class_1283(class_1309 entity) {
        this.field_5877 = entity;
    }

    public void method_5547(class_1282 source, float damage) {
        this.lastSource = source;
        this.lastDamageTime = field_5877.field_6012;
    }

    public class_2561 method_5548() {
        if (lastSource == null) return class_2561.method_43469("death.attack.generic", new Object[]{field_5877.method_5476()});
        return lastSource.method_5506(field_5877);
    }

    public void method_5539() {
        // The game also forgets the last damage once the entity is dead, which this stub never
        // does.
        if (lastSource != null && field_5877.field_6012 - lastDamageTime > 100 && field_5877.method_5805()) lastSource = null;
    }
}
