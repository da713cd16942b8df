// Stand-in for the game's PlayerAbilities (Minecraft 1.20.1, intermediary name class_1656).
package net.minecraft;

public class class_1656 {
    public boolean field_7477;
    public boolean field_7478;
    public boolean field_7479;
    public boolean field_7480;
    protected class_1656() {}
    public void method_7248(float arg0) {  }
    public float method_7252() { return 0; }
}
