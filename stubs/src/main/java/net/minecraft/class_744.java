// Stand-in for the game's Input (Minecraft 1.20.1, intermediary name class_744).
package net.minecraft;

public class class_744 {
    public boolean field_3903;
    public boolean field_3904;
    public float field_3905;
    public boolean field_3906;
    public float field_3907;
    public boolean field_3908;
    public boolean field_3909;
    public boolean field_3910;
    protected class_744() {}
    public boolean method_20622() { return false; }
}
