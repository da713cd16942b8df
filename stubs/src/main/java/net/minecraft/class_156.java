// Stand-in for the game's Util (Minecraft 1.20.1, intermediary name class_156).
package net.minecraft;

public class class_156 {
    protected class_156() {}

    public static long method_658() { return System.nanoTime() / 1_000_000L; }
    public static class_156.class_158 method_668() { return class_158.UNKNOWN; }

    /** The desktop; the stand-in opens no browser and only says which address it was asked to open. */
    public static enum class_158 {
        UNKNOWN;

        public void method_673(java.net.URI uri) { System.out.println("[stand-in] not opening " + uri); }
    }
}
