// Stand-in for the game's ServerWorldAccess (Minecraft 1.20.1, intermediary name class_5425).
package net.minecraft;

public interface class_5425 extends class_1936 {
}
