/*
 * Draws the fiery aura body and the flight-booster flames on top of a living entity's model. Both
 * effects are driven by progress values that GoldenBoyClient keeps for the entity that
 * NaqibBloom.owner resolves. The aura body takes one of two draw paths, chosen by whether a shader
 * pack is in use. The booster is drawn only for biped models.
 */
package lorvalin.compoundv.client.goldenboy;

import lorvalin.compoundv.client.naqib.NaqibBloom;
import lorvalin.compoundv.client.render.ShaderPackCompatibility;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_572;
import net.minecraft.class_583;

@Environment(EnvType.CLIENT)
public final class GoldenBoyAuraFeature<T extends class_1309, M extends class_583<T>> extends class_3887<T, M> {
    public GoldenBoyAuraFeature(class_3883<T, M> renderer) {
        super(renderer);
    }

    @Override
    public void method_4199(class_4587 matrices, class_4597 consumers, int light,
                            T entity, float limbAngle, float limbDistance, float tickDelta,
                            float animationProgress, float headYaw, float headPitch) {
        // Progress is looked up for the resolved owner, not for the rendered entity, so the aura
        // follows whatever entity NaqibBloom.owner maps this one to.
        float auraProgress = GoldenBoyClient.visualProgress(NaqibBloom.owner(entity), tickDelta);
        class_1309 owner = NaqibBloom.owner(entity);
        float flightProgress = GoldenBoyClient.flightFlameProgress(owner, tickDelta);
        // 0.001 is the cut-off used throughout for fully faded. When neither effect is visible,
        // both draws are skipped.
        if (auraProgress <= 0.001F && flightProgress <= 0.001F) return;
        if (auraProgress > 0.001F) {
            if (ShaderPackCompatibility.isShaderPackInUse()) {
                GoldenBoyFire.renderShaderPackBody(entity, method_17165(), method_23194(entity), matrices, consumers, auraProgress);
            } else if (consumers instanceof class_4597.class_4598) {
                GoldenBoyFire.captureBody(entity, method_17165(), method_23194(entity), matrices, auraProgress, flightProgress);
            }
        }
        // The booster needs a class_572 model to attach to, so any other model type shows no
        // flight flames.
        if (flightProgress > 0.001F && method_17165() instanceof class_572<?> biped) {
            GoldenBoyFlightBooster.render(entity, owner, biped, matrices, consumers, tickDelta, flightProgress, GoldenBoyClient.flightFlameMode(owner));
        }
    }
}
