/*
 * Runs at the end of every living-entity renderer's construction and registers three extra render
 * features on it: the Naqib body layer, the Golden Boy aura and the aerodynamic glow.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.flight.AerodynamicGlowFeature;
import lorvalin.compoundv.client.goldenboy.GoldenBoyAuraFeature;
import lorvalin.compoundv.client.naqib.NaqibBodyFeature;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_5617;
import net.minecraft.class_583;
import net.minecraft.class_922;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_922.class)
public abstract class NaqibLivingFeatureMixin<T extends class_1309, M extends class_583<T>> {
    /**
     * Shadowed renderer method that takes one feature. The constructor hook calls it once per
     * added feature, and its boolean result is ignored.
     */
    @Shadow
    protected abstract boolean method_4046(class_3887<T, M> feature);

    @Inject(method = "<init>", at = @At("TAIL"))
    private void compoundv$naqibFeature(class_5617.class_5618 context, M model, float shadowRadius,
                                        CallbackInfo ci) {
        // Casting through Object lets the mixin pass its target renderer as the feature context,
        // which the compiler could not accept from the mixin's own declared type; features are
        // added in the order written here.
        method_4046(new NaqibBodyFeature<>((class_3883) (Object) this));
        method_4046(new GoldenBoyAuraFeature<>((class_3883) (Object) this));
        method_4046(new AerodynamicGlowFeature<>((class_3883) (Object) this));
    }
}
