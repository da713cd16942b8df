// Stand-in for the game's PhantomEntity (Minecraft 1.20.1, intermediary name class_1593).
package net.minecraft;

public class class_1593 extends class_1307 implements class_1569 {
    protected class_1593() {}
}
