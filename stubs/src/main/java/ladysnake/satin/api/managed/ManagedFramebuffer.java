// Stand-in for Satin's ManagedFramebuffer: a named target of a post-process effect; without a renderer it holds no framebuffer.
package ladysnake.satin.api.managed;

import net.minecraft.class_276;

public final class ManagedFramebuffer {
    ManagedFramebuffer() {
    }

    public class_276 getFramebuffer() {
        return null;
    }

    public void clear() {
    }

    public void copyDepthFrom(class_276 buffer) {
    }
}
