/*
 * At the start of onCollision, a lingering Godolkin cloud is released at the hit position with a
 * purple tint, at most once per fireball instance. The fireball's owner is passed as the cloud's
 * source.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.godolkin.GodolkinCloudManager;
import lorvalin.compoundv.godolkin.GodolkinPayload;

import net.minecraft.class_1297;
import net.minecraft.class_1670;
import net.minecraft.class_239;
import net.minecraft.class_3218;
import net.minecraft.class_3966;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1670.class)
public abstract class DragonFireballEntityMixin {
    /**
     * RGB tint handed to detonate for the cloud.
     */
    @Unique private static final int COMPOUNDV$DRAGON_VIRUS_COLOR = 0xA94DFF;
    /**
     * Set just before detonating, so any later collision of the same fireball releases nothing.
     */
    @Unique private boolean compoundv$virusPayloadReleased;

    @Inject(method = "onCollision", at = @At("HEAD"))
    private void compoundv$releasePurpleGodolkinCloud(class_239 hitResult, CallbackInfo callbackInfo) {
        class_1670 fireball = (class_1670) (Object) this;
        class_1297 owner = fireball.method_24921();
        // Skips three cases: the payload has already gone off, the hit entity is the fireball's
        // own owner (so it cannot burst on whoever launched it), or the world is not a class_3218.
        // The pattern binding also supplies the world that detonate needs.
        if (compoundv$virusPayloadReleased
                || hitResult instanceof class_3966 entityHit && entityHit.method_17782() == owner
                || !(fireball.method_37908() instanceof class_3218 world)) {
            return;
        }

        compoundv$virusPayloadReleased = true;
        GodolkinCloudManager.detonate(
                world,
                hitResult.method_17784(),
                owner,
                GodolkinPayload.Mode.LINGERING,
                false,
                1.0F,
                COMPOUNDV$DRAGON_VIRUS_COLOR
        );
    }
}
