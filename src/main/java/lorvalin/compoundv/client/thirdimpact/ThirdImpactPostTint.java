/*
 * Implements the tint effect by registering the shared world compositor on init and passing it the
 * intensity, bounded to 0 and 1, or 0 on reset.
 */
package lorvalin.compoundv.client.thirdimpact;

import lorvalin.compoundv.client.render.WorldVfxCompositor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_3532;

/** Forwards the tint intensity to the shared world VFX compositor. */
@Environment(EnvType.CLIENT)
final class ThirdImpactPostTint implements ThirdImpactTintEffect {
    @Override public void init()                  { WorldVfxCompositor.register(); }
    @Override public void setIntensity(float v)   { WorldVfxCompositor.setThirdImpact(class_3532.method_15363(v, 0F, 1F)); }
    @Override public void reset()                 { WorldVfxCompositor.setThirdImpact(0F); }
}
