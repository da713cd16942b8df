// Stand-in for the game's PacketListener (Minecraft 1.20.1, intermediary name class_2547).
package net.minecraft;

public interface class_2547 {
}
