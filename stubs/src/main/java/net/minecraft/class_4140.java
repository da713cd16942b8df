// Stand-in for the game's MemoryModuleType (Minecraft 1.20.1, intermediary name class_4140).
package net.minecraft;

public class class_4140<U> {
    public static class_4140 field_22355;
    public static class_4140 field_38108;
    public static class_4140 field_38856;
    public static class_4140 field_38857;
    public static class_4140 field_38858;
    protected class_4140() {}
    public class_4140(java.util.Optional arg0) {}
}
