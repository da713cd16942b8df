// Stand-in for the game's Formatting (Minecraft 1.20.1, intermediary name class_124).
package net.minecraft;

/**
 * Only fourteen of the game's formatting codes, in a different order, so ordinal values differ
 * from the game's enum.
 */
public enum class_124 {
    field_1063('8', 0x555555),
    field_1062('3', 0x00AAAA),
    field_1064('5', 0xAA00AA),
    field_1065('6', 0xFFAA00),
    field_1080('7', 0xAAAAAA),
    field_1078('9', 0x5555FF),
    field_1060('a', 0x55FF55),
    field_1075('b', 0x55FFFF),
    field_1061('c', 0xFF5555),
    field_1079('4', 0xAA0000),
    field_1076('d', 0xFF55FF),
    field_1054('e', 0xFFFF55),
    field_1068('f', 0xFFFFFF),
    field_1067('l', null);

    private final char code;
    private final Integer colorValue;

    class_124(char code, Integer colorValue) { this.code = code; this.colorValue = colorValue; }

    public boolean method_543() { return colorValue != null; }
    public Integer method_532() { return colorValue; }
    @Override public String toString() { return "\u00a7" + code; }
}
