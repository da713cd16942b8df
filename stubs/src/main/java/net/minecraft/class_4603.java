// Stand-in for the game's InGameOverlayRenderer (Minecraft 1.20.1, intermediary name class_4603).
package net.minecraft;

public class class_4603 {
    protected class_4603() {}
}
