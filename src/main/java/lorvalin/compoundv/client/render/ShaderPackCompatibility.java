/*
 * Reports whether an Iris shader pack is active, deciding once at class load how to ask. Without
 * Iris, or if its API cannot be reached by reflection, the answer is a constant false; otherwise
 * each query invokes the API method again, and a failed call also reads as false.
 */
package lorvalin.compoundv.client.render;

import java.lang.reflect.Method;
import java.util.function.BooleanSupplier;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;

@Environment(EnvType.CLIENT)
public final class ShaderPackCompatibility {
    private static final BooleanSupplier SHADER_PACK_IN_USE = findShaderPackState();

    private ShaderPackCompatibility() {
    }

    public static boolean isShaderPackInUse() {
        return SHADER_PACK_IN_USE.getAsBoolean();
    }

    private static BooleanSupplier findShaderPackState() {
        if (!FabricLoader.getInstance().isModLoaded("iris")) {
            return () -> false;
        }

        try {
            Class<?> apiType = Class.forName("net.irisshaders.iris.api.v0.IrisApi");
            Object api = apiType.getMethod("getInstance").invoke(null);
            Method isShaderPackInUse = apiType.getMethod("isShaderPackInUse");
            return () -> invokeBoolean(api, isShaderPackInUse);
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return () -> false;
        }
    }

    private static boolean invokeBoolean(Object receiver, Method method) {
        try {
            // Any result other than Boolean true, including null, reads as false.
            return Boolean.TRUE.equals(method.invoke(receiver));
        } catch (ReflectiveOperationException | LinkageError ignored) {
            return false;
        }
    }
}
