// Stand-in for the game's BlockEntityRendererFactory (Minecraft 1.20.1, intermediary name class_5614).
package net.minecraft;

@FunctionalInterface
public interface class_5614<T extends class_2586> {
    class_827<T> create(class_5614.class_5615 context);

    /** Context: what a block entity renderer is built from. */
    public static class class_5615 {
        public class_5615(class_824 renderDispatcher, class_776 renderManager, class_918 itemRenderer, class_898 entityRenderDispatcher,
                class_5599 layerRenderDispatcher, class_327 textRenderer) {}
    }
}
