// Stand-in for the game's StructureWorldAccess (Minecraft 1.20.1, intermediary name class_5281).
package net.minecraft;

public interface class_5281 extends class_5425 {
}
