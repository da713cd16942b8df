/*
 * Wraps a vertex consumer provider so requested layers are swapped for translucent variants and,
 * when a target is given, routed through it. With a target, getBuffer first peels wrapper layers
 * through a public unwrap() method, then swaps qualifying layers, then asks the target to map the
 * result. If the target rejects it, the unmapped layer is used. Texture lookup uses reflection
 * resolved once against the runtime mappings; if that resolution fails, layers pass through
 * unchanged.
 */
package lorvalin.compoundv.client.speed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;
import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.MappingResolver;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_2960;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

@Environment(EnvType.CLIENT)
final class TintedVertexConsumerProvider implements class_4597 {
    /**
     * Resolved once when the class initializes; holds all-null members when resolution failed,
     * which makes texture() return empty for every layer.
     */
    private static final LayerTextureAccess LAYER_TEXTURES = LayerTextureAccess.create();
    /**
     * Caches the unwrap lookup per layer class, including misses as Optional.empty(), so the
     * reflective search runs once per class.
     */
    private static final Map<Class<?>, Optional<Method>> UNWRAP_METHODS = new HashMap<>();

    private final class_4597 delegate;
    /**
     * Null when the single-argument constructor is used; layers are then made translucent but
     * never unwrapped or remapped.
     */
    private final SandevistanAfterimageTarget renderTarget;

    TintedVertexConsumerProvider(class_4597 delegate) {
        this(delegate, null);
    }

    TintedVertexConsumerProvider(class_4597 delegate, SandevistanAfterimageTarget renderTarget) {
        this.delegate = delegate;
        this.renderTarget = renderTarget;
    }

    @Override
    public class_4588 getBuffer(class_1921 layer) {
        if (renderTarget == null) {
            return delegate.getBuffer(translucentVersion(layer));
        }

        // Unwrapping comes first so the texture is read from the inner layer, since
        // LayerTextureAccess can only read layers that are instances of the resolved multi-phase
        // class.
        class_1921 translucentLayer = translucentVersion(unwrapForFramebuffer(layer));
        try {
            return delegate.getBuffer(renderTarget.map(translucentLayer));
        } catch (IllegalArgumentException ignored) {
            // Fall back to the plain translucent layer when the target cannot map it.
            return delegate.getBuffer(translucentLayer);
        }
    }

    /**
     * Follows at most four unwrap() hops. It stops early when a class has no public no-argument
     * unwrap returning a class_1921, when the call returns null, a non-layer or the same layer, or
     * when it throws. The last layer reached is returned.
     */
    private static class_1921 unwrapForFramebuffer(class_1921 layer) {
        class_1921 current = layer;
        for (int depth = 0; depth < 4; depth++) {
            Optional<Method> method = UNWRAP_METHODS.computeIfAbsent(current.getClass(), type -> {
                try {
                    Method unwrap = type.getMethod("unwrap");
                    return class_1921.class.isAssignableFrom(unwrap.getReturnType())
                            ? Optional.of(unwrap)
                            : Optional.empty();
                } catch (ReflectiveOperationException exception) {
                    return Optional.<Method>empty();
                }
            });
            if (method.isEmpty()) {
                return current;
            }
            try {
                Object unwrapped = method.get().invoke(current);
                if (!(unwrapped instanceof class_1921 next) || next == current) {
                    return current;
                }
                current = next;
            } catch (ReflectiveOperationException | RuntimeException exception) {
                return current;
            }
        }
        return current;
    }

    private static class_1921 translucentVersion(class_1921 layer) {
        // Layers for which method_24295() is true, or whose vertex format is not
        // class_290.field_1580, are returned as they are.
        if (layer.method_24295() || layer.method_23031() != class_290.field_1580) {
            return layer;
        }

        // The replacement is class_1921.method_23580 applied to the layer's texture id; a layer
        // without a readable texture id is returned unchanged.
        return LAYER_TEXTURES.texture(layer).map(class_1921::method_23580).orElse(layer);
    }

    @Environment(EnvType.CLIENT)
    private record LayerTextureAccess(
            Class<?> multiPhaseClass,
            Field phasesField,
            Field textureField,
            Method getIdMethod
    ) {
        /**
         * Intermediary names go through Fabric's MappingResolver, so the same lookups work under
         * whatever names the runtime uses. The chain is the multi-phase layer's phases field, then
         * its texture field, then the texture's Optional id getter.
         */
        private static LayerTextureAccess create() {
            try {
                MappingResolver mappings = FabricLoader.getInstance().getMappingResolver();
                String multiPhaseName = mappings.mapClassName("intermediary", "net.minecraft.class_1921$class_4687");
                String parametersName = mappings.mapClassName("intermediary", "net.minecraft.class_1921$class_4688");
                String textureName = mappings.mapClassName("intermediary", "net.minecraft.class_4668$class_5939");

                Class<?> multiPhase = Class.forName(multiPhaseName);
                Class<?> parameters = Class.forName(parametersName);
                Class<?> texture = Class.forName(textureName);
                String phasesName = mappings.mapFieldName(
                        "intermediary",
                        "net.minecraft.class_1921$class_4687",
                        "field_21403",
                        "Lnet/minecraft/class_1921$class_4688;"
                );
                String textureFieldName = mappings.mapFieldName(
                        "intermediary",
                        "net.minecraft.class_1921$class_4688",
                        "field_21406",
                        "Lnet/minecraft/class_4668$class_5939;"
                );
                String getIdName = mappings.mapMethodName(
                        "intermediary",
                        "net.minecraft.class_4668$class_5939",
                        "method_23564",
                        "()Ljava/util/Optional;"
                );

                Field phasesField = multiPhase.getDeclaredField(phasesName);
                Field textureField = parameters.getDeclaredField(textureFieldName);
                Method getIdMethod = texture.getDeclaredMethod(getIdName);
                // Lets texture() read these members even when they are not public.
                phasesField.setAccessible(true);
                textureField.setAccessible(true);
                getIdMethod.setAccessible(true);
                return new LayerTextureAccess(multiPhase, phasesField, textureField, getIdMethod);
            } catch (ReflectiveOperationException exception) {
                // Any missing class or member disables the whole lookup instead of failing class
                // initialization.
                return new LayerTextureAccess(null, null, null, null);
            }
        }

        private Optional<class_2960> texture(class_1921 layer) {
            if (multiPhaseClass == null || !multiPhaseClass.isInstance(layer)) {
                return Optional.empty();
            }
            try {
                Object phases = phasesField.get(layer);
                Object texture = textureField.get(phases);
                // The cast is unchecked; the descriptor only guarantees an Optional.
                return (Optional<class_2960>) getIdMethod.invoke(texture);
            } catch (ReflectiveOperationException exception) {
                return Optional.empty();
            }
        }
    }
}
