/*
 * After the vanilla first-person arm render, passes the arm and sleeve model parts and the current
 * matrix stack to the Naqib bloom capture. The same parts go to the Golden Boy fire capture only
 * when that effect's visual progress is above a small threshold.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.goldenboy.GoldenBoyClient;
import lorvalin.compoundv.client.goldenboy.GoldenBoyFire;
import lorvalin.compoundv.client.naqib.NaqibBloom;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1007;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1007.class)
public abstract class NaqibFirstPersonMixin {
    @Inject(method = "renderArm", at = @At("TAIL"))
    private void compoundv$naqibArm(class_4587 matrices, class_4597 vertexConsumers, int light,
                                    class_742 player, class_630 arm, class_630 sleeve,
                                    CallbackInfo ci) {
        NaqibBloom.captureArm(player, player.method_3117(), matrices, arm, sleeve);
        // Progress is sampled at the client's current partial-tick value for this frame.
        float delta = class_310.method_1551().method_1488();
        float progress = GoldenBoyClient.visualProgress(player, delta);
        // The 0.001 cutoff skips the fire capture while progress is effectively zero.
        if (progress > 0.001F) {
            GoldenBoyFire.captureArm(player, player.method_3117(), matrices, progress, arm, sleeve);
        }
    }
}
