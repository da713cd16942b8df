// Stand-in for the game's SlimeEntity (Minecraft 1.20.1, intermediary name class_1621).
package net.minecraft;

public class class_1621 extends class_1308 implements class_1569 {
    protected class_1621() {}
    public int method_7152() { return 0; }
    public void method_7161(int arg0, boolean arg1) {  }
}
