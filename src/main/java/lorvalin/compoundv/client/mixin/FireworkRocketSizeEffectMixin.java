package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.size.ScaledFireworkContext;
import lorvalin.compoundv.size.EntitySizeManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1671;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Arms {@link ScaledFireworkContext} with the rocket's own scale for the whole {@code handleStatus} call, so every
 * spark particle created while handling the status picks up that scale.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_1671.class)
public abstract class FireworkRocketSizeEffectMixin {
    /**
     * Armed for every status byte, not only one kind. A status that creates no sparks simply never
     * reads the scale. The begin must stay paired with the end at RETURN.
     */
    @Inject(method = "handleStatus", at = @At("HEAD"))
    private void compoundv$beginScaledFirework(byte status, CallbackInfo ci) {
        class_1671 firework = (class_1671) (Object) this;
        ScaledFireworkContext.begin(EntitySizeManager.scale(firework));
    }

    @Inject(method = "handleStatus", at = @At("RETURN"))
    private void compoundv$endScaledFirework(byte status, CallbackInfo ci) {
        ScaledFireworkContext.end();
    }
}
