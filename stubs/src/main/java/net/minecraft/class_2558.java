// Stand-in for the game's ClickEvent (Minecraft 1.20.1, intermediary name class_2558).
package net.minecraft;

public class class_2558 {
    protected class_2558() {}
    public class_2558(class_2558.class_2559 arg0, String arg1) {}
    public static enum class_2559 {
        field_11749;
    }
}
