// Stand-in for the game's BedBlock (Minecraft 1.20.1, intermediary name class_2244).
package net.minecraft;

public class class_2244 extends class_2248 {
    public class_2244(class_1767 color, class_4970.class_2251 settings) { super(settings); }
}
