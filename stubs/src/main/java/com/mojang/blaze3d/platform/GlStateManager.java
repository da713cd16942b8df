// Stand-in for the game's GlStateManager (Minecraft 1.20.1, com.mojang.blaze3d): the blend factors and GL state queries, with no GL context.
package com.mojang.blaze3d.platform;

public class GlStateManager {
    private GlStateManager() {}

    /** Destination blend factors (DstFactor), with their GL values. */
    public static enum class_4534 {
        ONE(1), ONE_MINUS_SRC_ALPHA(771);

        public final int value;

        class_4534(int value) {
            this.value = value;
        }
    }

    /** Source blend factors (SrcFactor), with their GL values. */
    public static enum class_4535 {
        ONE(1), SRC_ALPHA(770), ZERO(0);

        public final int value;

        class_4535(int value) {
            this.value = value;
        }
    }

    /** No GL context: every queried value reads as 0. */
    public static int _getInteger(int pname) {
        return 0;
    }

    public static void _glBindFramebuffer(int target, int framebuffer) {}
}
