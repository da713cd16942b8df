// Stand-in for Satin's ManagedShaderEffect: a post-process effect with named uniforms and targets, its chain loaded by the game's loader on first use; the stand-in has no renderer, so drawing does nothing.
package ladysnake.satin.api.managed;

import ladysnake.satin.api.managed.uniform.Uniform1f;
import ladysnake.satin.api.managed.uniform.Uniform2f;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import org.slf4j.LoggerFactory;

public final class ManagedShaderEffect {
    private final class_2960 location;
    private class_279 shader;
    private boolean errored;

    ManagedShaderEffect(class_2960 location) {
        this.location = location;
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

    /** The post-process chain, loaded on first use as Satin does; a chain that fails to load is logged and stays null. */
    public class_279 getShaderEffect() {
        if (shader == null && !errored) {
            class_310 client = class_310.method_1551();
            try {
                shader = new class_279(client.method_1531(), client.method_1478(), client.method_1522(), location);
                shader.method_1259(client.method_22683().method_4489(), client.method_22683().method_4506());
            } catch (Exception e) {
                errored = true;
                LoggerFactory.getLogger("Satin").error("Could not create screen shader {}", location, e);
            }
        }
        return shader;
    }

    public void render(float tickDelta) {
        class_279 chain = getShaderEffect();
        if (chain != null) chain.method_1258(tickDelta);
    }

    public boolean isErrored() {
        return errored;
    }
}
