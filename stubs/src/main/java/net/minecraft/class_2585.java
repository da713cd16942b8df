// Stand-in for the game's LiteralTextContent (Minecraft 1.20.1, intermediary name class_2585).
package net.minecraft;

public record class_2585(String comp_737) implements class_7417 {
    @Override public String asString() { return comp_737; }
}
