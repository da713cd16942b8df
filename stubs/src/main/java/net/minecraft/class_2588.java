// Stand-in for the game's TranslatableTextContent (Minecraft 1.20.1, intermediary name class_2588).
package net.minecraft;

public class class_2588 implements class_7417 {
    protected class_2588() {}
    public class_2588(String arg0, String arg1, Object[] arg2) {}
    public String method_11022() { return null; }
    public Object[] method_11023() { return null; }
    public String method_48323() { return null; }
}
