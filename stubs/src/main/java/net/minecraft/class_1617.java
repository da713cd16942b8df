// Stand-in for the game's SpellcastingIllagerEntity (Minecraft 1.20.1, intermediary name class_1617).
package net.minecraft;

public abstract class class_1617 extends class_1588 {
    protected class_1617() {}
}
