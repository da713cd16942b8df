// Stand-in for the game's BlockEntityRendererFactory (Minecraft 1.20.1, intermediary name class_5614).
package net.minecraft;

public interface class_5614<T extends class_2586> {
    public static class class_5615 {
        protected class_5615() {}
        public class_5615(class_824 arg0, class_776 arg1, class_918 arg2, class_898 arg3, class_5599 arg4, class_327 arg5) {}
    }
}
