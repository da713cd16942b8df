// Stand-in for the game's ScreenHandlerType (Minecraft 1.20.1, intermediary name class_3917).
package net.minecraft;

public class class_3917<T> {
    protected class_3917() {}
}
