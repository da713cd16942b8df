// Stand-in for the game's MemoryModuleType (Minecraft 1.20.1, intermediary name class_4140).
package net.minecraft;

import java.util.Optional;

public class class_4140<U> {
    /**
     * These constants are plain instances with an empty codec, not entries registered in the
     * game's memory module registry.
     */
    public static final class_4140<class_1309> field_22355 = new class_4140<>(Optional.empty());
    public static final class_4140<class_1309> field_38108 = new class_4140<>(Optional.empty());
    public static final class_4140<com.mojang.datafixers.util.Unit> field_38856 = new class_4140<>(Optional.empty());
    public static final class_4140<com.mojang.datafixers.util.Unit> field_38857 = new class_4140<>(Optional.empty());
    public static final class_4140<com.mojang.datafixers.util.Unit> field_38858 = new class_4140<>(Optional.empty());

    private final Optional<?> codec;

    public class_4140(Optional<?> codec) {
        this.codec = codec;
    }
}
