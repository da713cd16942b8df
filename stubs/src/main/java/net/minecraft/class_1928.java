// Stand-in for the game's GameRules (Minecraft 1.20.1, intermediary name class_1928).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

/** The boolean game rules the mod reads, each with the game's default. */
public class class_1928 {
    public static final class_1928.class_4313<class_1928.class_4310> field_19388 = new class_4313<>("mobGriefing", true);
    public static final class_1928.class_4313<class_1928.class_4310> field_40881 = new class_4313<>("mobExplosionDropDecay", true);
    public static final class_1928.class_4313<class_1928.class_4310> field_40882 = new class_4313<>("tntExplosionDropDecay", false);
    private final Map<class_1928.class_4313<?>, class_1928.class_4310> rules = new HashMap<>();

    public class_1928() {}

    @SuppressWarnings("unchecked")
    public <T> T method_20746(class_1928.class_4313<T> key) {
        return (T) rules.computeIfAbsent(key, k -> new class_4310(k.defaultValue));
    }
    public boolean method_8355(class_1928.class_4313<class_1928.class_4310> key) { return method_20746(key).method_20753(); }

    public static class class_4310 {
        private boolean value;

        class_4310(boolean value) { this.value = value; }

        public boolean method_20753() { return value; }
        /**
         * The game also runs the rule's change callback with the server; here the server is
         * ignored.
         */
        public void method_20758(boolean value, net.minecraft.server.MinecraftServer server) { this.value = value; }
    }

    public static final class class_4313<T> {
        private final String name;
        private final boolean defaultValue;

        class_4313(String name, boolean defaultValue) { this.name = name; this.defaultValue = defaultValue; }

        @Override public String toString() { return name; }
    }
}
