// Stand-in for the game's FireworksSparkParticle (Minecraft 1.20.1, intermediary name class_677).
package net.minecraft;

public class class_677 {
    protected class_677() {}
    public static class class_681 extends class_703 {
        protected class_681() {}
        public class_681(class_638 arg0, double arg1, double arg2, double arg3, double arg4, double arg5, double arg6, class_702 arg7, class_2487 arg8) {}
    }
}
