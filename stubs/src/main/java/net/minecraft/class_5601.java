// Stand-in for the game's EntityModelLayer (Minecraft 1.20.1, intermediary name class_5601).
package net.minecraft;

public class class_5601 {
    protected class_5601() {}
    public class_5601(class_2960 arg0, String arg1) {}
}
