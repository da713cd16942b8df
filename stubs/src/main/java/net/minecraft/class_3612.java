// Stand-in for the game's Fluids (Minecraft 1.20.1, intermediary name class_3612).
package net.minecraft;

import java.util.List;

/**
 * Only empty, water and lava are registered here, with no flowing variants, unlike the game's
 * Fluids, which also has flowing water and flowing lava.
 */
public class class_3612 {
    public static final class_3611 field_15906 = register("empty", new class_3611() {});
    public static final class_3609 field_15910 = register("water", new class_3609() {});
    public static final class_3609 field_15908 = register("lava", new class_3609() {});

    static {
        ((class_2370<class_3611>) class_7923.field_41173).putTag(new class_2960("water"), List.of("minecraft:water"), true);
        ((class_2370<class_3611>) class_7923.field_41173).putTag(new class_2960("lava"), List.of("minecraft:lava"), true);
    }

    private static <T extends class_3611> T register(String id, T fluid) { return class_2378.method_10230(class_7923.field_41173, new class_2960(id), fluid); }
}
