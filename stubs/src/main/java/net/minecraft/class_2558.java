// Stand-in for the game's ClickEvent (Minecraft 1.20.1, intermediary name class_2558).
package net.minecraft;

public class class_2558 {
    private final class_2558.class_2559 action;
    private final String value;

    public class_2558(class_2558.class_2559 action, String value) { this.action = action; this.value = value; }

    public static enum class_2559 {
        field_11749; // OPEN_URL
    }
}
