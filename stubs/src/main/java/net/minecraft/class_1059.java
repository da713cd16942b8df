// Stand-in for the game's SpriteAtlasTexture (Minecraft 1.20.1, intermediary name class_1059): no images are stitched, so each sprite spans the atlas.
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class class_1059 extends class_1044 {
    public static final class_2960 field_5275 = new class_2960("textures/atlas/blocks.png");
    private final class_2960 id;
    private final Map<class_2960, class_1058> sprites = new ConcurrentHashMap<>();

    public class_1059(class_2960 id) {
        this.id = id;
    }

    public class_1058 method_4608(class_2960 sprite) {
        return sprites.computeIfAbsent(sprite, key -> new class_1058(id, new class_7764(key, 16, 16), 16, 16, 0, 0));
    }
}
