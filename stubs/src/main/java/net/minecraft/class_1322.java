// Stand-in for the game's EntityAttributeModifier (Minecraft 1.20.1, intermediary name class_1322).
package net.minecraft;

import java.util.UUID;
import java.util.function.Supplier;

public class class_1322 {
    private final UUID uuid;
    private final Supplier<String> nameGetter;
    private final double value;
    private final class_1322.class_1323 operation;

    public class_1322(String name, double value, class_1322.class_1323 operation) {
        this(UUID.randomUUID(), () -> name, value, operation);
    }
    public class_1322(UUID uuid, String name, double value, class_1322.class_1323 operation) {
        this(uuid, () -> name, value, operation);
    }
    public class_1322(UUID uuid, Supplier<String> nameGetter, double value, class_1322.class_1323 operation) {
        this.uuid = uuid;
        this.nameGetter = nameGetter;
        this.value = value;
        this.operation = operation;
    }

    public UUID method_6189() { return uuid; }
    public String method_6185() { return nameGetter.get(); }
    public class_1322.class_1323 method_6182() { return operation; }
    public double method_6186() { return value; }

    public class_2487 method_26860() {
        class_2487 nbt = new class_2487();
        nbt.method_10582("Name", this.method_6185());
        nbt.method_10549("Amount", value);
        nbt.method_10569("Operation", operation.ordinal());
        nbt.method_25927("UUID", uuid);
        return nbt;
    }

    /**
     * A missing UUID or an operation index outside the enum gives null here with nothing logged;
     * the game's method also returns null in those cases but logs a warning first.
     */
    public static class_1322 method_26859(class_2487 nbt) {
        int operation = nbt.method_10550("Operation");
        if (!nbt.method_25928("UUID") || operation < 0 || operation >= class_1323.values().length) return null;
        return new class_1322(nbt.method_25926("UUID"), nbt.method_10558("Name"), nbt.method_10574("Amount"), class_1323.values()[operation]);
    }

    @Override
    public boolean equals(Object o) { return this == o || o instanceof class_1322 that && uuid.equals(that.uuid); }

    @Override
    public int hashCode() { return uuid.hashCode(); }

    @Override
    public String toString() {
        return "AttributeModifier{amount=" + value + ", operation=" + operation + ", name='" + this.method_6185() + "', id=" + uuid + "}";
    }

    public static enum class_1323 {
        field_6328, field_6330, field_6331;
    }
}
