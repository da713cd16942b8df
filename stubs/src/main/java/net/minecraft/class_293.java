// Stand-in for the game's VertexFormat (Minecraft 1.20.1, intermediary name class_293).
package net.minecraft;

public class class_293 {
    protected class_293() {}
    public class_293(com.google.common.collect.ImmutableMap arg0) {}
    public static enum class_5596 {
        field_27379, field_27380, field_27382;
    }
}
