// Stand-in for the game's ActionResult (Minecraft 1.20.1, intermediary name class_1269).
package net.minecraft;

public enum class_1269 {
    ;
    public static class_1269 field_21466;
    public static class_1269 field_5811;
    public static class_1269 field_5812;
    public static class_1269 field_5814;
    public boolean method_23665() { return false; }
    public static class_1269 method_29236(boolean arg0) { return null; }
}
