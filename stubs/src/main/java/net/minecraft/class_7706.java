// Stand-in for the game's ItemGroups (Minecraft 1.20.1, intermediary name class_7706).
package net.minecraft;

public class class_7706 {
    public static class_5321 field_41061;
    protected class_7706() {}
}
