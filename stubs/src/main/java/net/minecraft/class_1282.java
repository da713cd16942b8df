// Stand-in for the game's DamageSource (Minecraft 1.20.1, intermediary name class_1282).
package net.minecraft;

public class class_1282 {
    protected class_1282() {}
    public class_1282(class_6880 arg0) {}
    public class_1282(class_6880 arg0, class_1297 arg1) {}
    public class_1282(class_6880 arg0, class_1297 arg1, class_1297 arg2) {}
    public class_1282(class_6880 arg0, class_1297 arg1, class_1297 arg2, class_243 arg3) {}
    public class_1282(class_6880 arg0, class_243 arg1) {}
    public boolean method_48789(class_6862 arg0) { return false; }
    public class_6880 method_48793() { return null; }
    public boolean method_49708(class_5321 arg0) { return false; }
    public class_1297 method_5526() { return null; }
    public class_1297 method_5529() { return null; }
}
