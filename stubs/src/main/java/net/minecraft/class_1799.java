// Stand-in for the game's ItemStack (Minecraft 1.20.1, intermediary name class_1799).
package net.minecraft;

import com.google.common.collect.Multimap;
import com.google.gson.JsonObject;
import java.util.Objects;
import java.util.function.Consumer;

public final class class_1799 {
    public static final class_1799 field_8037 = new class_1799((class_1792) null, 0);
    private final class_1792 item;
    private int count;
    private class_2487 nbt;

    public class_1799(class_1935 item) { this(item, 1); }
    public class_1799(class_1935 item, int count) {
        // Unlike the game, a new stack of a damageable item gets no "Damage" tag here, so its nbt
        // stays null until it is damaged.
        this.item = item == null ? null : item.method_8389();
        this.count = count;
    }
    public class_1799(class_6880<class_1792> entry) { this(entry.comp_349()); }
    public class_1799(class_6880<class_1792> entry, int count) { this(entry.comp_349(), count); }
    private class_1799(class_2487 nbt) {
        this(class_7923.field_41178.method_10223(new class_2960(nbt.method_10558("id"))), nbt.method_10571("Count"));
        if (nbt.method_10573("tag", 10)) this.nbt = nbt.method_10562("tag").method_10553();
    }

    public static class_1799 method_7915(class_2487 nbt) {
        try {
            return new class_1799(nbt);
        } catch (RuntimeException e) {
            return field_8037;
        }
    }
    /** A stack as a recipe result writes it: {"item": id, "count": n}. */
    static class_1799 fromJson(JsonObject json) {
        class_1792 item = class_7923.field_41178.method_10223(new class_2960(json.get("item").getAsString()));
        return new class_1799(item, json.has("count") ? json.get("count").getAsInt() : 1);
    }

    public boolean method_7960() { return this == field_8037 || item == null || item == class_1802.field_8162 || count <= 0; }
    public class_1792 method_7909() { return method_7960() ? class_1802.field_8162 : item; }
    public boolean method_31574(class_1792 other) { return method_7909() == other; }
    public boolean method_31573(class_6862<class_1792> tag) { return class_2370.isIn(class_7923.field_41178, method_7909(), tag); }
    public int method_7947() { return method_7960() ? 0 : count; }
    public void method_7939(int count) { this.count = count; }
    public void method_7933(int amount) { method_7939(count + amount); }
    public void method_7934(int amount) { method_7933(-amount); }
    public int method_7914() { return method_7909().method_7882(); }
    public boolean method_19267() { return method_7909().method_19263(); }
    public class_1814 method_7932() { return method_7909().method_7862(this); }
    public int method_7935() { return method_7909().method_7881(this); }
    public boolean method_7958() { return method_7909().method_7886(this); }
    public float method_7924(class_2680 state) { return method_7909().method_7865(this, state); }
    public Multimap<class_1320, class_1322> method_7926(class_1304 slot) { return method_7909().method_7844(slot); }
    public class_1271<class_1799> method_7913(class_1937 world, class_1657 user, class_1268 hand) { return method_7909().method_7836(world, user, hand); }
    public class_1269 method_7920(class_1657 user, class_1309 entity, class_1268 hand) { return method_7909().method_7847(this, user, entity, hand); }

    public boolean method_7985() { return !method_7960() && nbt != null && !nbt.method_33133(); }
    public class_2487 method_7969() { return nbt; }
    public class_2487 method_7948() {
        if (nbt == null) nbt = new class_2487();
        return nbt;
    }
    public void method_7980(class_2487 nbt) { this.nbt = nbt; }
    public class_2499 method_7921() { return nbt != null ? nbt.method_10554("Enchantments", 10) : new class_2499(); }
    public boolean method_7942() { return nbt != null && nbt.method_10573("Enchantments", 9) && !nbt.method_10554("Enchantments", 10).isEmpty(); }

    /** Damages the stack if its item can be damaged; when it breaks it shrinks by one and breakCallback runs. */
    public <T extends class_1309> void method_7956(int amount, T entity, Consumer<T> breakCallback) {
        // Unlike the game, this ignores creative mode, the client side and the Unbreaking
        // enchantment, so each call with a positive amount adds all of it to the damage.
        if (!method_7909().method_7846() || amount <= 0) return;
        int damage = method_7948().method_10550("Damage") + amount;
        method_7948().method_10569("Damage", Math.max(0, damage));
        if (damage >= method_7909().method_7841()) {
            breakCallback.accept(entity);
            method_7934(1);
            method_7948().method_10569("Damage", 0);
        }
    }

    public class_1799 method_7972() {
        if (method_7960()) return field_8037;
        class_1799 copy = new class_1799(item, count);
        if (nbt != null) copy.nbt = nbt.method_10553();
        return copy;
    }
    public class_1799 method_46651(int count) {
        if (method_7960()) return field_8037;
        class_1799 copy = method_7972();
        copy.method_7939(count);
        return copy;
    }
    public class_1799 method_7971(int amount) {
        int taken = Math.min(amount, method_7947());
        class_1799 split = method_46651(taken);
        method_7934(taken);
        return split;
    }
    public static boolean method_31577(class_1799 a, class_1799 b) {
        return a.method_31574(b.method_7909()) && (a.method_7960() && b.method_7960() || Objects.equals(a.nbt, b.nbt));
    }

    public class_2487 method_7953(class_2487 out) {
        out.method_10582("id", class_7923.field_41178.method_10221(method_7909()).toString());
        out.method_10567("Count", (byte) method_7947());
        if (nbt != null) out.method_10566("tag", nbt.method_10553());
        return out;
    }

    @Override public String toString() { return method_7947() + " " + method_7909(); }
}
