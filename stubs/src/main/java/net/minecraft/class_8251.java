// Stand-in for the game's VertexSorter (Minecraft 1.20.1, intermediary name class_8251).
package net.minecraft;

/** How a translucent batch is ordered; with no renderer only its identity matters. */
public interface class_8251 {
    class_8251 field_43360 = new class_8251() {};
}
