// Stand-in for the game's TallPlantBlock (Minecraft 1.20.1, intermediary name class_2320).
package net.minecraft;

public class class_2320 extends class_2248 {
    public class_2320(class_4970.class_2251 settings) { super(settings); }
}
