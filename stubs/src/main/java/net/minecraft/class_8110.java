// Stand-in for the game's DamageType (Minecraft 1.20.1, intermediary name class_8110).
package net.minecraft;

public class class_8110 {
    protected class_8110() {}
    public class_8110(String arg0, class_8108 arg1, float arg2) {}
    public class_8110(String arg0, class_8108 arg1, float arg2, class_8107 arg3) {}
    public class_8110(String arg0, float arg1) {}
    public class_8110(String arg0, float arg1, class_8107 arg2) {}
}
