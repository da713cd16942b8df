// Stand-in for the game's TextureManager (Minecraft 1.20.1, intermediary name class_1060): registers a texture the first time its id is asked for.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1060 implements AutoCloseable {
    private final Map<class_2960, class_1044> textures = new ConcurrentHashMap<>();

    public class_1060() {}

    public class_1044 method_4619(class_2960 id) {
        return textures.computeIfAbsent(id, key -> new class_1044() {});
    }

    @Override
    public void close() {
        textures.values().forEach(class_1044::close);
        textures.clear();
    }
}
