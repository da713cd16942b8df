/*
 * Replaces the sprint particles of class_1297 according to the entity's state. Two HEAD hooks, one
 * by the named method and one by its intermediary name, both delegate to one helper. Each uses
 * require = 0, so a target that does not exist is skipped instead of failing. The helper cancels
 * vanilla for quiet or invisible entities and leaves vanilla untouched at a scale of about 1. For
 * any other scale it cancels vanilla and spawns one scaled block particle itself.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.blacknoir.BlackNoirClient;
import lorvalin.compoundv.client.translucent.TranslucentClient;
import lorvalin.compoundv.size.EntitySizeManager;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_2338;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2464;
import net.minecraft.class_2680;
import net.minecraft.class_310;
import net.minecraft.class_703;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1297.class)
public abstract class InvisibleSprintParticlesMixin {
    @Inject(method = "spawnSprintingParticles", at = @At("HEAD"), cancellable = true, require = 0)
    private void compoundv$hideInvisibleSprintParticlesNamed(CallbackInfo ci) {
        compoundv$hideInvisibleSprintParticles(ci);
    }

    /**
     * remap = false keeps the literal method_5839 name, so this hook applies where the name is not
     * remapped and the named hook finds nothing.
     */
    @Inject(method = "method_5839", at = @At("HEAD"), cancellable = true, require = 0, remap = false)
    private void compoundv$hideInvisibleSprintParticlesIntermediary(CallbackInfo ci) {
        compoundv$hideInvisibleSprintParticles(ci);
    }

    private void compoundv$hideInvisibleSprintParticles(CallbackInfo ci) {
        class_1297 entity = (class_1297) (Object) this;
        if (BlackNoirClient.isQuiet(entity) || TranslucentClient.isInvisible(entity)) {
            ci.cancel();
            return;
        }
        float scale = EntitySizeManager.scale(entity);
        // A tolerance of 0.0001 treats float noise around 1.0 as unscaled, so the vanilla particle
        // runs unchanged.
        if (Math.abs(scale - 1.0F) < 0.0001F) {
            return;
        }
        // Replace the vanilla particle with one whose position, velocity and size follow the entity's scale.
        ci.cancel();
        class_2338 landingPos = entity.method_43260();
        class_2680 surface = entity.method_37908().method_8320(landingPos);
        // A block whose render type is class_2464.field_11455 produces no particle.
        if (surface.method_26217() == class_2464.field_11455) {
            return;
        }
        class_310 client = class_310.method_1551();
        class_243 velocity = entity.method_18798();
        // Offsets the particle by a random value from -0.5 to 0.5 of method_17681. The z offset
        // below does the same.
        double x = entity.method_23317() + (entity.method_37908().field_9229.method_43058() - 0.5D)
                * entity.method_17681();
        double z = entity.method_23321() + (entity.method_37908().field_9229.method_43058() - 0.5D)
                * entity.method_17681();
        // For example, at a scale of 2 the particle starts 0.2 above the entity's y, rises at 3.0
        // and moves horizontally at -8 times the entity's velocity.
        class_703 particle = client.field_1713.method_3056(
                new class_2388(class_2398.field_11217, surface),
                x,
                entity.method_23318() + 0.1D * scale,
                z,
                velocity.field_1352 * -4.0D * scale,
                1.5D * scale,
                velocity.field_1350 * -4.0D * scale
        );
        // method_3056 can return null, so the size change is applied only to a particle that was
        // actually created.
        if (particle != null) {
            particle.method_3087(scale);
        }
    }
}
