// Stand-in for the game's EntityRendererFactory (Minecraft 1.20.1, intermediary name class_5617).
package net.minecraft;

public interface class_5617<T extends class_1297> {
    public static class class_5618 {
        protected class_5618() {}
        public class_5618(class_898 arg0, class_918 arg1, class_776 arg2, class_759 arg3, class_3300 arg4, class_5599 arg5, class_327 arg6) {}
        public class_630 method_32167(class_5601 arg0) { return null; }
        public class_759 method_43338() { return null; }
    }
}
