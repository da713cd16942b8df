// Stand-in for the game's StatusEffectInstance (Minecraft 1.20.1, intermediary name class_1293).
package net.minecraft;

public class class_1293 {
    protected class_1293() {}
    public class_1293(class_1291 arg0) {}
    public class_1293(class_1291 arg0, int arg1) {}
    public class_1293(class_1291 arg0, int arg1, int arg2) {}
    public class_1293(class_1291 arg0, int arg1, int arg2, boolean arg3, boolean arg4) {}
    public class_1293(class_1291 arg0, int arg1, int arg2, boolean arg3, boolean arg4, boolean arg5) {}
    public class_1293(class_1291 arg0, int arg1, int arg2, boolean arg3, boolean arg4, boolean arg5, class_1293 arg6, java.util.Optional arg7) {}
    public class_1293(class_1293 arg0) {}
    public int method_5578() { return 0; }
    public class_1291 method_5579() { return null; }
    public int method_5584() { return 0; }
}
