// Stand-in for the game's StatusEffect (Minecraft 1.20.1, intermediary name class_1291).
package net.minecraft;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

public class class_1291 {
    private final class_4081 category;
    private final int color;
    private final Map<class_1320, class_1322> attributeModifiers = new LinkedHashMap<>();

    protected class_1291(class_4081 category, int color) {
        this.category = category;
        this.color = color;
    }

    public class_4081 method_18792() { return category; }
    public int method_5556() { return color; }
    public boolean method_5573() { return category == class_4081.field_18271; }
    public boolean method_5561() { return false; }

    /** Whether the effect acts this tick, for the effects that act every few ticks. */
    public boolean method_5552(int duration, int amplifier) {
        int interval;
        if (this == class_1294.field_5924) interval = 50 >> amplifier;
        else if (this == class_1294.field_5899) interval = 25 >> amplifier;
        else if (this == class_1294.field_5920) interval = 40 >> amplifier;
        else return this == class_1294.field_5903;
        return interval <= 0 || duration % interval == 0;
    }

    public void method_5572(class_1309 entity, int amplifier) {
        if (this == class_1294.field_5924) {
            if (entity.method_6032() < entity.method_6063()) entity.method_6025(1.0F);
        } else if (this == class_1294.field_5899) {
            if (entity.method_6032() > 1.0F) entity.method_5643(entity.method_48923().method_48831(), 1.0F);
        } else if (this == class_1294.field_5920) {
            entity.method_5643(entity.method_48923().method_48825(), 1.0F);
        } else if (this == class_1294.field_5903 && entity instanceof class_1657 player) {
            // The game calls the player's own exhaustion method, which adds nothing on the client
            // or for an invulnerable player; this stub goes straight to the hunger manager.
            player.method_7344().method_7583(0.005F * (amplifier + 1));
        }
    }

    public class_1291 method_5566(class_1320 attribute, String uuid, double amount, class_1322.class_1323 operation) {
        attributeModifiers.put(attribute, new class_1322(UUID.fromString(uuid), this::method_5567, amount, operation));
        return this;
    }

    public void method_5555(class_1309 entity, int amplifier) {
        for (Map.Entry<class_1320, class_1322> entry : attributeModifiers.entrySet()) {
            class_1324 instance = entity.method_5996(entry.getKey());
            if (instance == null) continue;
            class_1322 template = entry.getValue();
            instance.method_6200(template.method_6189());
            instance.method_26837(new class_1322(template.method_6189(), template.method_6185(),
                    template.method_6186() * (amplifier + 1), template.method_6182()));
        }
    }

    public void method_5562(class_1309 entity, int amplifier) {
        for (Map.Entry<class_1320, class_1322> entry : attributeModifiers.entrySet()) {
            class_1324 instance = entity.method_5996(entry.getKey());
            if (instance != null) instance.method_6200(entry.getValue().method_6189());
        }
    }

    public String method_5567() {
        class_2960 id = class_7923.field_41174.method_10221(this);
        // The game's key for an unregistered effect is "effect.unregistered_sadface", and it turns
        // each slash in the path into a dot.
        return id == null ? "effect.unregistered" : "effect." + id.method_12836() + "." + id.method_12832();
    }

    public class_2561 method_5560() { return class_2561.method_43471(this.method_5567()); }

    @Override
    public String toString() { return this.method_5567(); }
}
