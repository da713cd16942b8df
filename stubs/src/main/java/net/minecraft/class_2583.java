// Stand-in for the game's Style (Minecraft 1.20.1, intermediary name class_2583).
package net.minecraft;

public class class_2583 {
    public static class_2583 field_24360;
    protected class_2583() {}
    public class_2583(class_5251 arg0, Boolean arg1, Boolean arg2, Boolean arg3, Boolean arg4, Boolean arg5, class_2558 arg6, class_2568 arg7, String arg8, class_2960 arg9) {}
    public class_2583 method_10958(class_2558 arg0) { return null; }
    public class_2583 method_10977(class_124 arg0) { return null; }
    public class_2583 method_10978(Boolean arg0) { return null; }
    public class_2583 method_10982(Boolean arg0) { return null; }
    public class_2583 method_30938(Boolean arg0) { return null; }
    public class_2583 method_36139(int arg0) { return null; }
}
