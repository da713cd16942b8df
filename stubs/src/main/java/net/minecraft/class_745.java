// Stand-in for the game's OtherClientPlayerEntity (Minecraft 1.20.1, intermediary name class_745).
package net.minecraft;

public class class_745 extends class_742 {
    protected class_745() {}
}
