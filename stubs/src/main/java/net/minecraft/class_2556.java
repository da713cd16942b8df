// Stand-in for the game's MessageType (Minecraft 1.20.1, intermediary name class_2556).
package net.minecraft;

public class class_2556 {
    protected class_2556() {}
    public static class class_7602 {
        public class_2556 comp_919;
        protected class_7602() {}
        public class_7602(class_2556 arg0, class_2561 arg1) {}
        public class_2556 comp_919() { return null; }
    }
}
