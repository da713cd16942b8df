// Stand-in for the game's EnderDragonFight (Minecraft 1.20.1, intermediary name class_2881).
package net.minecraft;

public class class_2881 {
    public class_3218 field_13108;
    public java.util.UUID field_13116;
    public class_2338 field_44877;
    protected class_2881() {}
    public class_2881(class_3218 arg0, long arg1, class_2881.class_8576 arg2) {}
    public class_2881(class_3218 arg0, long arg1, class_2881.class_8576 arg2, class_2338 arg3) {}
    public static class class_8576 {
        protected class_8576() {}
    }
}
