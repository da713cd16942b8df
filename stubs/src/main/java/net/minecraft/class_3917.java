// Stand-in for the game's ScreenHandlerType (Minecraft 1.20.1, intermediary name class_3917).
package net.minecraft;

public class class_3917<T extends class_1703> {
    public static final class_3917<class_1707> field_17326 = new class_3917<>(3);

    private final int rows;

    private class_3917(int rows) {
        this.rows = rows;
    }
}
