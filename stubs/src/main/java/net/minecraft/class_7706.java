// Stand-in for the game's ItemGroups (Minecraft 1.20.1, intermediary name class_7706).
package net.minecraft;

public class class_7706 {
    public static final class_5321<class_1761> field_40202 = class_5321.method_29179(class_7923.field_44687.method_30517(), new class_2960("combat"));
    public static final class_5321<class_1761> field_41061 = class_5321.method_29179(class_7923.field_44687.method_30517(), new class_2960("food_and_drink"));
    protected class_7706() {}
}
