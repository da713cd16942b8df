// Stand-in for the game's GameEvent (Minecraft 1.20.1, intermediary name class_5712).
package net.minecraft;

public class class_5712 {
    protected class_5712() {}
    public class_5712(String arg0, int arg1) {}
    public static class class_7397 {
        protected class_7397() {}
    }
}
