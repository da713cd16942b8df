// Stand-in for the game's ItemUsageContext (Minecraft 1.20.1, intermediary name class_1838).
package net.minecraft;

public class class_1838 {
    protected class_1838() {}
    public class_1657 method_8036() { return null; }
    public class_2338 method_8037() { return null; }
    public class_2350 method_8042() { return null; }
}
