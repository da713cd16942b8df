// Stand-in for the game's SpecialRecipeSerializer (Minecraft 1.20.1, intermediary name class_1866).
package net.minecraft;

public class class_1866<T extends class_3955> implements class_1865<T> {
    protected class_1866() {}
    public class_1866(class_1866.class_7711 arg0) {}
    public static interface class_7711<T> {
    }
}
