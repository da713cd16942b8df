// Stand-in for the game's Util (Minecraft 1.20.1, intermediary name class_156).
package net.minecraft;

public class class_156 {
    protected class_156() {}
    public static long method_658() { return 0; }
    public static class_156.class_158 method_668() { return null; }
    public static enum class_158 {
        ;
        public void method_673(java.net.URI arg0) {  }
    }
}
