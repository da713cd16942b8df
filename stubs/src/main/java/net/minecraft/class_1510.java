// Stand-in for the game's EnderDragonEntity (Minecraft 1.20.1, intermediary name class_1510).
package net.minecraft;

public class class_1510 extends class_1308 implements class_1569 {
    public class_1508 field_7017;
    protected class_1510() {}
    public class_2338 method_51854() { return null; }
    public boolean method_6816(class_1508 arg0, class_1282 arg1, float arg2) { return false; }
    public class_1526 method_6831() { return null; }
}
