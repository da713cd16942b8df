// Stand-in for the game's DamageSources (Minecraft 1.20.1, intermediary name class_8109).
package net.minecraft;

public class class_8109 {
    protected class_8109() {}
    public class_1282 method_48798(class_1297 arg0) { return null; }
    public class_1282 method_48800(class_1297 arg0, class_1309 arg1) { return null; }
    public class_1282 method_48802(class_1657 arg0) { return null; }
    public class_1282 method_48808(class_243 arg0) { return null; }
    public class_1282 method_48812(class_1309 arg0) { return null; }
    public class_1282 method_48813() { return null; }
    public class_1282 method_48824() { return null; }
    public class_1282 method_48830() { return null; }
    public class_1282 method_48831() { return null; }
    public class_1282 method_51847() { return null; }
}
