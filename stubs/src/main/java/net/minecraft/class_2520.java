// Stand-in for the game's NbtElement (Minecraft 1.20.1, intermediary name class_2520).
package net.minecraft;

public interface class_2520 {
    /** Type ids as the game numbers them: 1 byte .. 6 double, 8 string, 9 list, 10 compound, 11 int array. */
    byte method_10711();
    String method_10714();
    class_2520 method_10707();
}
