// Stand-in for the game's GameOptions (Minecraft 1.20.1, intermediary name class_315).
package net.minecraft;

public class class_315 {
    public class_304 field_1831;
    public class_304 field_1832;
    public boolean field_1842;
    public class_304 field_1849;
    public class_304[] field_1852;
    public class_304 field_1867;
    public class_304 field_1871;
    public class_304 field_1881;
    public class_304 field_1886;
    public class_304 field_1894;
    public class_304 field_1903;
    public class_304 field_1904;
    public class_304 field_1913;
    protected class_315() {}
    public class_315(class_310 arg0, java.io.File arg1) {}
    public void method_1640() {  }
    public class_5498 method_31044() { return null; }
    public class_7172 method_41808() { return null; }
    public class_7172 method_42503() { return null; }
}
