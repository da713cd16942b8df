// Stand-in for the game's BlockModels (Minecraft 1.20.1, intermediary name class_773): no models are loaded, so every block shows the missing sprite.
package net.minecraft;

public class class_773 {
    private static final class_2960 MISSING = new class_2960("missingno");
    private final class_1092 modelManager;

    public class_773(class_1092 modelManager) {
        this.modelManager = modelManager;
    }

    public class_1058 method_3339(class_2680 state) {
        return modelManager.method_24153(class_1059.field_5275).method_4608(MISSING);
    }
}
