/*
 * Appends extra feature layers to every player renderer once it has been built: grabbed-block
 * hands, starlight hand glow, blood tendrils, head glow and an optional blood pose debug overlay.
 * Feature renderers draw in the order they were added, so these layers run after the renderer's
 * own ones, in the order listed here.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.blood.BloodPoseDebugFeatureRenderer;
import lorvalin.compoundv.client.blood.BloodTendrilFeatureRenderer;
import lorvalin.compoundv.client.render.HeadGlowFeatureRenderer;
import lorvalin.compoundv.client.starlight.StarlightHandGlowFeatureRenderer;
import lorvalin.compoundv.client.strength.GrabbedBlockHandFeatureRenderer;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_3883;
import net.minecraft.class_5617;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class StarlightHandGlowFeatureMixin extends class_922<class_742, class_591<class_742>> {
    /**
     * Exists only so the class can extend the renderer superclass and call its protected methods.
     * It is never invoked, because the mixin body is merged into the target.
     */
    private StarlightHandGlowFeatureMixin(class_5617.class_5618 context, class_591<class_742> model,
            float shadowRadius) {
        super(context, model, shadowRadius);
    }

    /**
     * TAIL runs after the target constructor has registered its own features, so these are added
     * after them.
     */
    @Inject(method = "<init>", at = @At("TAIL"))
    private void compoundv$addStarlightHandGlow(class_5617.class_5618 context, boolean slim, CallbackInfo callbackInfo) {
        // The slim flag is passed through so the hand renderer can match the arm width of the
        // model.
        method_4046(new GrabbedBlockHandFeatureRenderer(this, context.method_43338(), slim));
        // The cast is valid at runtime because the merged target is the player renderer, which is
        // the feature context these renderers expect.
        method_4046(new StarlightHandGlowFeatureRenderer((class_3883<class_742, class_591<class_742>>) this));
        method_4046(new BloodTendrilFeatureRenderer((class_3883<class_742, class_591<class_742>>) this));
        method_4046(new HeadGlowFeatureRenderer((class_3883<class_742, class_591<class_742>>) this));
        // Checked once, when the renderer is constructed, so enabling debug later does not reach
        // renderers that already exist.
        if (BloodPoseDebugFeatureRenderer.isEnabled()) {
            method_4046(new BloodPoseDebugFeatureRenderer(
                    (class_3883<class_742, class_591<class_742>>) this));
        }
    }
}
