// Stand-in for the game's TameableEntity (Minecraft 1.20.1, intermediary name class_1321).
package net.minecraft;

public abstract class class_1321 extends class_1429 implements class_8046 {
    protected class_1321() {}
    public boolean method_24345() { return false; }
    public void method_24346(boolean arg0) {  }
    public boolean method_6171(class_1309 arg0) { return false; }
    public boolean method_6172() { return false; }
    public void method_6179(boolean arg0) {  }
}
