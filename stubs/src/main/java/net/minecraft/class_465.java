// Stand-in for the game's class_465 (Minecraft 1.20.1, intermediary name class_465).
package net.minecraft;

public abstract class class_465<T extends class_1703> extends class_437 {
    public int field_2776;
    public int field_2779;
    public int field_2792;
    public int field_2800;
    protected class_465() {}
}
