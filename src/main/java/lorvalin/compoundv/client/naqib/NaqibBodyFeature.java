/*
 * Feature layer that passes a living entity's model, texture and pose matrices to NaqibBloom.
 * Which NaqibBloom path runs depends on whether a shader pack is active.
 */
package lorvalin.compoundv.client.naqib;

import lorvalin.compoundv.client.render.ShaderPackCompatibility;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_583;

@Environment(EnvType.CLIENT)
public final class NaqibBodyFeature<T extends class_1309, M extends class_583<T>> extends class_3887<T, M> {
    public NaqibBodyFeature(class_3883<T, M> context) {
        super(context);
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 consumers, int light, T entity, float limbAngle,
            float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
        // With a shader pack active, the body is drawn directly through the given consumers
        // instead of being captured.
        if (ShaderPackCompatibility.isShaderPackInUse()) {
            NaqibBloom.renderShaderPackBody(entity, method_17165(), method_23194(entity), matrices, consumers);
            return;
        }
        // Capture needs the immediate consumer provider; with any other provider this layer draws
        // nothing.
        if (!(consumers instanceof class_4597.class_4598)) {
            return;
        }
        // Only the model, texture and matrices are forwarded; light and the animation arguments
        // are not used on this path.
        NaqibBloom.captureBody(entity, method_17165(), method_23194(entity), matrices);
    }
}
