/*
 * Runs at the start of explodeAndRemove on the mixed-in rocket, and only in a server world. If the
 * rocket's stack from method_7495 carries a Godolkin payload, it sets off a cloud at the rocket's
 * position. field_7616 is passed as the source entity, along with the rocket's size scale from
 * EntitySizeManager.
 */
package lorvalin.compoundv.mixin;

import lorvalin.compoundv.godolkin.GodolkinCloudManager;
import lorvalin.compoundv.godolkin.GodolkinPayload;
import lorvalin.compoundv.size.EntitySizeManager;

import net.minecraft.class_1309;
import net.minecraft.class_1671;
import net.minecraft.class_1799;
import net.minecraft.class_3218;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Mixin(class_1671.class)
public abstract class FireworkRocketEntityMixin {
    @Shadow
    private class_1309 field_7616;

    @Shadow
    public abstract class_1799 method_7495();

    @Unique
    private boolean compoundv$godolkinPayloadTriggered;

    @Inject(method = "explodeAndRemove", at = @At("HEAD"))
    private void compoundv$detonateGodolkinPayload(CallbackInfo callback) {
        class_1671 rocket = (class_1671) (Object) this;
        // Client worlds return here, and the pattern binding supplies the server world that
        // detonate needs.
        if (compoundv$godolkinPayloadTriggered
                || !(rocket.method_37908() instanceof class_3218 world)) {
            return;
        }
        GodolkinPayload.read(method_7495()).ifPresent(effect -> {
            // The flag is set only when a payload is read, so rockets without one never mark it.
            compoundv$godolkinPayloadTriggered = true;
            GodolkinCloudManager.detonate(
                    world,
                    rocket.method_19538(),
                    field_7616,
                    effect,
                    false,
                    EntitySizeManager.scale(rocket)
            );
        });
    }
}
