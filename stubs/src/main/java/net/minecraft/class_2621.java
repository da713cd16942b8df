// Stand-in for the game's LootableContainerBlockEntity (Minecraft 1.20.1, intermediary name class_2621).
package net.minecraft;

public abstract class class_2621 extends class_2586 implements class_1263 {
    protected class_2621() {}
    public void method_11289(class_1657 arg0) {  }
}
