// Stand-in for the game's TextContent (Minecraft 1.20.1, intermediary name class_7417).
package net.minecraft;

public interface class_7417 {
    /** The plain string of this content alone (siblings excluded). */
    String asString();
}
