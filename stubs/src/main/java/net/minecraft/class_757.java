// Stand-in for the game's GameRenderer (Minecraft 1.20.1, intermediary name class_757).
package net.minecraft;

public class class_757 {
    public class_310 field_4015;
    protected class_757() {}
    public class_757(class_310 arg0, class_759 arg1, class_3300 arg2, class_4599 arg3) {}
    public class_4184 method_19418() { return null; }
    public float method_32796() { return 0; }
    public class_5944 method_34540() { return null; }
    public class_5944 method_34541() { return null; }
    public static class_5944 method_34542() { return null; }
    public class_5944 method_34546() { return null; }
}
