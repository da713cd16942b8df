// Stand-in for the game's ClientConnection (Minecraft 1.20.1, intermediary name class_2535).
package net.minecraft;

public class class_2535 {
    protected class_2535() {}
}
