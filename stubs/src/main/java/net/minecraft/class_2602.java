// Stand-in for the game's ClientPlayPacketListener (Minecraft 1.20.1, intermediary name class_2602).
package net.minecraft;

public interface class_2602 {
}
