// Stand-in for Satin's ManagedShaderEffect: a post-process effect with named uniforms and targets; the stand-in has no renderer, so drawing does nothing.
package ladysnake.satin.api.managed;

import ladysnake.satin.api.managed.uniform.Uniform1f;
import ladysnake.satin.api.managed.uniform.Uniform2f;
import net.minecraft.class_279;

public final class ManagedShaderEffect {
    ManagedShaderEffect() {
    }

    public Uniform1f findUniform1f(String name) {
        return new Uniform1f();
    }

    public Uniform2f findUniform2f(String name) {
        return new Uniform2f();
    }

    public ManagedFramebuffer getTarget(String name) {
        return new ManagedFramebuffer();
    }

    /** The loaded post-process chain; none is loaded without a renderer. */
    public class_279 getShaderEffect() {
        return null;
    }

    public void render(float tickDelta) {
    }

    public boolean isErrored() {
        return false;
    }
}
