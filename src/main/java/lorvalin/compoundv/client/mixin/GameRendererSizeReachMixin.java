/*
 * Adjusts three parts of class_757 according to the camera entity's scale from EntitySizeManager.
 * The projection near-plane constant is multiplied by that scale, clamped to the range 0.02 to 1.
 * The squared 9.0 entity-targeting constant is raised to the square of the interaction reach.
 * After vanilla targeting finishes, cameras scaled above 1 that still have no targeted entity get
 * their own sweep along the look ray. A hit from that sweep overwrites field_1765 and field_1692
 * on the shared client in field_4015, and these are the same fields vanilla filled just before.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.size.EntitySizeManager;

import java.util.Optional;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1533;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_3966;
import net.minecraft.class_757;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Keeps first-person scaled entities from crossing the near plane and raises the crosshair entity clamp to the
 * interaction reach, so giants are not limited by the vanilla fixed 3-block pick fallback.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_757.class)
public abstract class GameRendererSizeReachMixin {
    /**
     * Shadows the client held by the renderer. The TAIL hook reads the camera, world and current
     * targets from it, and also writes new targets to it.
     */
    @Shadow
    private class_310 field_4015;

    @ModifyConstant(method = "getBasicProjectionMatrix", constant = @Constant(floatValue = 0.05F))
    private float compoundv$scaleNearPlaneForTinyCamera(float vanillaNearPlane) {
        class_1297 camera = class_310.method_1551().method_1560();
        // For example, a scale of 0.25 gives 0.05 * 0.25 = 0.0125. A scale of 0.001 clamps to
        // 0.02, giving 0.001. A scale of 3 clamps to 1, so the value stays 0.05.
        float scale = EntitySizeManager.scale(camera);
        // Only shrinks the near plane, and never below 2% of the vanilla value.
        return vanillaNearPlane * Math.max(0.02F, Math.min(1.0F, scale));
    }

    @ModifyConstant(method = "updateTargetedEntity", constant = @Constant(doubleValue = 9.0D))
    private double compoundv$scaleEntityTargetingClamp(double vanillaSquaredReach) {
        class_310 client = class_310.method_1551();
        // Before a player and field_1761 exist there is no reach to read, so the vanilla value is
        // kept.
        if (client.field_1724 == null || client.field_1761 == null) {
            return vanillaSquaredReach;
        }
        double reach = client.field_1761.method_2904();
        // The constant is compared against squared distances, so reach is squared. Reach 6 gives
        // 36, which replaces 9. Reach 2 gives 4, and 9 is kept, because max never lowers the
        // vanilla clamp.
        return Math.max(vanillaSquaredReach, reach * reach);
    }

    /**
     * When a giant camera has no vanilla entity target, picks the nearest unobstructed living entity or item frame
     * along the look direction within reach, using hit boxes widened by a size-dependent margin.
     */
    @Inject(method = "updateTargetedEntity", at = @At("TAIL"))
    private void compoundv$acquireGiantMeleeTarget(float tickDelta, CallbackInfo ci) {
        class_1297 camera = field_4015.method_1560();
        if (camera == null || field_4015.field_1687 == null || field_4015.field_1761 == null
                || field_4015.field_1692 != null
                || EntitySizeManager.scale(camera) <= 1.0001F) {
            return;
        }
        double reach = field_4015.field_1761.method_2904();
        class_243 start = camera.method_5836(tickDelta);
        // Normalizes the look vector so that multiplying it by reach gives a segment exactly reach
        // blocks long.
        class_243 direction = camera.method_5828(1.0F).method_1029();
        class_243 end = start.method_1019(direction.method_1021(reach));
        double maximumSquared = reach * reach;
        if (field_4015.field_1765 != null && field_4015.field_1765.method_17783() != class_239.class_240.field_1333) {
            // A non-field_1333 hit that vanilla already found caps the search distance, so
            // entities behind that block are ignored.
            maximumSquared = Math.min(maximumSquared, start.method_1025(field_4015.field_1765.method_17784()));
        }
        // The margin grows with scale but is capped. For example, a scale of 4 gives 0.6, while a
        // scale of 20 would give 3.0 and is held at 1.5.
        double margin = Math.min(1.5D, 0.15D * EntitySizeManager.scale(camera));
        // Sweeps the camera's box along the full look segment and pads it by 1 plus the margin, so
        // the coarse query covers every widened box the ray can touch.
        class_238 search = camera.method_5829().method_18804(direction.method_1021(reach)).method_1014(1.0D + margin);
        class_3966 hit = null;
        for (class_1297 candidate : field_4015.field_1687.method_8333(camera, search,
                entity -> !entity.method_7325() && entity.method_5863()
                        && (entity instanceof class_1309 || entity instanceof class_1533))) {
            class_238 targetBox = candidate.method_5829().method_1014(margin);
            // When the start point is already inside a widened box, the hit is the start itself at
            // distance zero. Otherwise the segment from start to end is clipped against the box.
            Optional<class_243> intersection = targetBox.method_1006(start) ? Optional.of(start)
                    : targetBox.method_992(start, end);
            if (intersection.isEmpty()) {
                continue;
            }
            // The block ray runs from the eye to the candidate's box center, not to the
            // intersection point. Any non-field_1333 result drops the candidate.
            class_239 obstruction = field_4015.field_1687.method_17742(new class_3959(start,
                    candidate.method_5829().method_1005(), class_3959.class_3960.field_17558,
                    class_3959.class_242.field_1348, camera));
            if (obstruction.method_17783() != class_239.class_240.field_1333) {
                continue;
            }
            double distanceSquared = start.method_1025(intersection.get());
            if (distanceSquared > maximumSquared) {
                continue;
            }
            // Shrinking the limit to each accepted distance leaves the nearest candidate in hit
            // when the loop ends.
            maximumSquared = distanceSquared;
            hit = new class_3966(candidate, intersection.get());
        }
        if (hit == null) {
            return;
        }
        // Sets the hit result and the targeted entity together so the two client fields agree.
        field_4015.field_1765 = hit;
        field_4015.field_1692 = hit.method_17782();
    }
}
