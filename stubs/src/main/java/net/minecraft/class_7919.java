// Stand-in for the game's Tooltip (Minecraft 1.20.1, intermediary name class_7919).
package net.minecraft;

public class class_7919 {
    private final class_2561 content;
    private final class_2561 narration;

    private class_7919(class_2561 content, class_2561 narration) {
        this.content = content;
        this.narration = narration;
    }

    public static class_7919 method_47407(class_2561 content) {
        return new class_7919(content, content);
    }
}
