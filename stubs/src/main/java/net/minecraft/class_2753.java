// Stand-in for the game's DirectionProperty (Minecraft 1.20.1, intermediary name class_2753).
package net.minecraft;

public class class_2753 extends class_2754<class_2350> {
    protected class_2753() {}
    public class_2753(String arg0, java.util.Collection arg1) {}
}
