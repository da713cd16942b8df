/*
 * Draws a tinted copy of the player model, slightly enlarged, over the player whenever the
 * client-side aerodynamic intensity is high enough. Intensity and travel direction come from
 * FlightAerodynamicsClient. The intensity is scaled by the visual-effects multiplier, and nothing
 * is drawn if the effect level is OFF, the scaled intensity is below 0.12, or player.method_5767()
 * is true. Colour shifts from red toward yellow-white as intensity grows. Each part's alpha is
 * weighted by how the travel direction relates to the look vector and to the vertical.
 */
package lorvalin.compoundv.client.flight;

import lorvalin.compoundv.client.config.VisualEffectsConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class ReentryLeadingEdgeFeatureRenderer
        extends class_3887<class_742, class_591<class_742>> {

    public ReentryLeadingEdgeFeatureRenderer(
            class_3883<class_742, class_591<class_742>> context
    ) {
        super(context);
    }

    @Override
    public void method_4199(
            class_4587 matrices, class_4597 consumers, int light,
            class_742 player, float limbAngle, float limbDistance,
            float tickDelta, float animationProgress, float headYaw, float headPitch
    ) {
        float intensity = FlightAerodynamicsClient.intensity(player);
        VisualEffectsConfig.Level quality = VisualEffectsConfig.get().aerodynamicVfx;
        if (quality == VisualEffectsConfig.Level.OFF) return;
        intensity *= VisualEffectsConfig.get().aerodynamicVfxMultiplier();
        // The 0.12 cut-off is checked after the multiplier, so a raw intensity of 0.2 with a
        // multiplier of 0.5 gives 0.1 and is skipped.
        if (intensity < 0.12f || player.method_5767()) return;

        class_243 velocity = FlightAerodynamicsClient.direction(player);
        class_243 look = player.method_5828(tickDelta);
        // If method_1027 of the direction is below 1.0e-8, alignment falls back to 1 and exposure
        // to 0. That gives every part its largest weight, and no small direction is passed through
        // method_1029.
        double forwardAlignment = velocity.method_1027() < 1.0e-8D
                ? 1.0D
                : Math.abs(velocity.method_1029().method_1026(look));
        double verticalExposure = velocity.method_1027() < 1.0e-8D
                ? 0.0D
                : Math.abs(velocity.method_1029().field_1351);
        // Flare only starts above intensity 0.55: 0.55 gives 0, 0.775 gives 0.5, and 1.0 or more
        // gives 1. It adds to blue alone, while green rises linearly (0.57 at intensity 0.5).
        float flare = class_3532.method_15363((intensity - 0.55f) / 0.45f, 0.0f, 1.0f);
        float red = 1.0f;
        float green = 0.22f + intensity * 0.70f;
        float blue = 0.03f + flare * 0.72f;
        class_4588 overlay = consumers.getBuffer(
                class_1921.method_42600(player.method_3117())
        );
        class_591<class_742> model = method_17165();

        // Slightly inflated shell drawn over the player's own skin.
        matrices.method_22903();
        matrices.method_22905(1.012f, 1.012f, 1.012f);
        // Worked case at intensity 1 and alignment 1: head alpha 0.8, arms 0.86 (clamped later to
        // 0.82), body 0.58 when exposure is 0.
        renderPart(model.field_3398, matrices, overlay, red, green, blue,
                intensity * (float) (0.42D + forwardAlignment * 0.38D));
        renderPart(model.field_3391, matrices, overlay, red, green, blue,
                intensity * (float) (0.24D + (1.0D - verticalExposure) * 0.34D));
        renderPart(model.field_3401, matrices, overlay, red, green, blue,
                intensity * (float) (0.48D + forwardAlignment * 0.38D));
        renderPart(model.field_27433, matrices, overlay, red, green, blue,
                intensity * (float) (0.48D + forwardAlignment * 0.38D));
        // Pairs with the push before the scale, so the 1.012 scale does not carry over to anything
        // drawn after this renderer.
        matrices.method_22909();
    }

    /**
     * Alpha is clamped to 0..0.82, so no part is ever drawn fully opaque however large the
     * weighted intensity gets.
     */
    private static void renderPart(
            class_630 part, class_4587 matrices, class_4588 consumer,
            float red, float green, float blue, float alpha
    ) {
        // Rendered at full brightness regardless of world light.
        part.method_22699(matrices, consumer, 15728880,
                class_4608.field_21444, red, green, blue, class_3532.method_15363(alpha, 0.0f, 0.82f));
    }
}
