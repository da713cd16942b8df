// Stand-in for the game's TargetPredicate (Minecraft 1.20.1, intermediary name class_4051).
package net.minecraft;

public class class_4051 {
    protected class_4051() {}
    public class_4051(boolean arg0) {}
}
