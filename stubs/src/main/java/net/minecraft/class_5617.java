// Stand-in for the game's EntityRendererFactory (Minecraft 1.20.1, intermediary name class_5617).
package net.minecraft;

@FunctionalInterface
public interface class_5617<T extends class_1297> {
    class_897<T> create(class_5617.class_5618 context);

    /** Context: what a renderer is built from. */
    public static class class_5618 {
        private final class_898 renderDispatcher;
        private final class_759 heldItemRenderer;
        private final class_5599 modelLoader;

        /**
         * Keeps only three arguments, while the game's context also gives the item and block
         * renderers, resource manager and text renderer.
         */
        public class_5618(class_898 renderDispatcher, class_918 itemRenderer, class_776 blockRenderManager, class_759 heldItemRenderer,
                class_3300 resourceManager, class_5599 modelLoader, class_327 textRenderer) {
            this.renderDispatcher = renderDispatcher;
            this.heldItemRenderer = heldItemRenderer;
            this.modelLoader = modelLoader;
        }

        class_898 getRenderDispatcher() {
            return renderDispatcher;
        }

        public class_759 method_43338() {
            return heldItemRenderer;
        }

        public class_630 method_32167(class_5601 layer) {
            return modelLoader.getModelPart(layer);
        }
    }
}
