/*
 * Replaces the weather pass whenever SandevistanClient reports time fields. It draws precipitation
 * quads in a square of columns around the camera, and each column's texture scroll is driven by
 * that column's own visual time instead of the global tick. The vanilla pass is cancelled first;
 * then render state is set, columns are batched by precipitation type, the open batch is flushed,
 * and the state is undone. The shadowed fields supply the two textures, the client, the tick
 * counter and the per-column offset tables. A redirect also drops rain splash particles in columns
 * where local time does not advance.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.speed.SandevistanClient;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1937;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2394;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_2902;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_5819;
import net.minecraft.class_638;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;

import org.spongepowered.asm.mixin.Final;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.Redirect;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_761.class)
public abstract class SandevistanWeatherMixin {
    /**
     * Texture bound while the batch holds field_9382 columns.
     */
    @Shadow
    @Final
    private static class_2960 field_20797;
    /**
     * Texture bound while the batch holds field_9383 columns.
     */
    @Shadow
    @Final
    private static class_2960 field_20798;
    /**
     * Client instance; its field_1687 world supplies the rain gradient, biomes, heightmap and
     * light.
     */
    @Shadow
    @Final
    private class_310 field_4088;
    /**
     * Tick counter; with tickDelta added, it gives the time used by columns outside any dilated
     * region.
     */
    @Shadow
    private int field_4073;
    /**
     * Table of 32x32 per-column offsets along x; each value is halved to give the quad's
     * half-width.
     */
    @Shadow
    @Final
    private float[] field_20794;
    /**
     * Companion table of per-column offsets along z, read with the same index as field_20794.
     */
    @Shadow
    @Final
    private float[] field_20795;

    // Replaces the vanilla weather pass while time fields exist, animating each column on its local time.
    @Inject(method = "renderWeather", at = @At("HEAD"), cancellable = true)
    private void compoundv$renderSpatiallyDilatedWeather(
            class_765 lightmap,
            float tickDelta,
            double cameraX,
            double cameraY,
            double cameraZ,
            CallbackInfo callbackInfo
    ) {
        // The handler returns without cancelling, so vanilla weather renders normally when there
        // are no time fields.
        if (!SandevistanClient.hasTimeFields()) {
            return;
        }

        // Cancelling comes before the gradient check, so with a zero gradient neither this pass
        // nor the vanilla one draws anything.
        callbackInfo.cancel();
        // The rain gradient scales every alpha below; at 0 or less there is nothing visible to
        // draw.
        float rainGradient = this.field_4088.field_1687.method_8430(tickDelta);
        if (rainGradient <= 0.0F) {
            return;
        }

        // Pairs with method_3315 at the end; both early returns happen before this call, so they
        // leave nothing to undo.
        lightmap.method_3316();
        class_1937 world = this.field_4088.field_1687;
        int centerX = class_3532.method_15357(cameraX);
        int centerY = class_3532.method_15357(cameraY);
        int centerZ = class_3532.method_15357(cameraZ);
        class_289 tessellator = class_289.method_1348();
        class_287 buffer = tessellator.method_1349();
        RenderSystem.disableCull();
        RenderSystem.enableBlend();
        RenderSystem.enableDepthTest();

        // Radius is 10 or 5 depending on method_1517, covering 21x21 = 441 or 11x11 = 121 columns.
        int radius = class_310.method_1517() ? 10 : 5;
        RenderSystem.depthMask(class_310.method_29611());
        // Here -1 means no batch is open, and 0 or 1 names the bound texture; switching type
        // flushes the open batch before the new one begins.
        int precipitationType = -1;
        RenderSystem.setShader(class_757::method_34546);
        class_2338.class_2339 position = new class_2338.class_2339();

        for (int z = centerZ - radius; z <= centerZ + radius; z++) {
            for (int x = centerX - radius; x <= centerX + radius; x++) {
                // Offsets from the camera column are shifted by 16 into a 32-wide table, so the
                // camera column reads index 16*32 + 16 = 528. With a radius of at most 10, both
                // axes stay within 6..26.
                int normalIndex = (z - centerZ + 16) * 32 + (x - centerX) + 16;
                double normalX = this.field_20794[normalIndex] * 0.5;
                double normalZ = this.field_20795[normalIndex] * 0.5;
                position.method_10102(x, cameraY, z);
                // The biome is looked up at camera height for this column.
                class_1959 biome = world.method_23753(position).comp_349();

                if (!biome.method_48163()) {
                    continue;
                }

                // Clamping both ends to the surface keeps quads above the terrain. With centerY 64
                // and radius 10, a surface at 60 gives 60..74, while a surface at 80 gives 80..80
                // and the column is skipped.
                int surfaceY = world.method_8624(class_2902.class_2903.field_13197, x, z);
                int bottomY = Math.max(centerY - radius, surfaceY);
                int topY = Math.max(centerY + radius, surfaceY);
                // Light is sampled at the surface or at camera height, whichever is higher.
                int lightY = Math.max(surfaceY, centerY);
                if (bottomY == topY) {
                    continue;
                }

                // Because ^ binds looser than +, the seed is (x*x*3121 + x*45238971) ^ (z*z*418711
                // + z*13761). It depends only on the column, so its random values repeat every
                // frame; int overflow simply wraps.
                class_5819 random = class_5819.method_43049(x * x * 3121 + x * 45238971 ^ z * z * 418711 + z * 13761);
                position.method_10103(x, bottomY, z);
                class_1959.class_1963 precipitation = biome.method_48162(position);
                // A dilated column samples its visual time at the column centre; other columns use
                // the global tick plus tickDelta. The result is split into a whole tick and a
                // fraction.
                double visualTime = SandevistanClient.isDilatedAt(x + 0.5, z + 0.5)
                        ? SandevistanClient.visualTimeAt(x + 0.5, z + 0.5, tickDelta)
                        : this.field_4073 + tickDelta;
                int wholeVisualTick = class_3532.method_15357(visualTime);
                float visualFraction = (float) (visualTime - wholeVisualTick);

                if (precipitation == class_1959.class_1963.field_9382) {
                    if (precipitationType != 0) {
                        if (precipitationType >= 0) {
                            tessellator.method_1350();
                        }

                        precipitationType = 0;
                        RenderSystem.setShaderTexture(0, field_20797);
                        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1584);
                    }

                    // A per-column hash added to the tick, masked to 0..31, puts neighbouring
                    // columns out of phase. For example, tick 5 plus a hash of 100 gives 105 & 31
                    // = 9.
                    int rainFrame = (wholeVisualTick + x * x * 3121 + x * 45238971 + z * z * 418711 + z * 13761)
                            & 31;
                    // The scroll advances by the fraction between frames, so a slowed visual time
                    // slows the fall. For example, frame 9 with fraction 0.5 and a random factor
                    // of 0 gives -9.5 / 32 * 3 ≈ -0.89.
                    float textureOffset = -((float) rainFrame + visualFraction) / 32.0F * (3.0F + random.method_43057());
                    double relativeX = x + 0.5 - cameraX;
                    double relativeZ = z + 0.5 - cameraZ;
                    // Distance is normalised by the radius, so alpha is the full gradient at the
                    // camera and half of it at d = 1. In the square's corners d reaches √2, where
                    // (1 - 2) * 0.5 + 0.5 = 0.
                    float distance = (float) Math.sqrt(relativeX * relativeX + relativeZ * relativeZ) / radius;
                    float alpha = ((1.0F - distance * distance) * 0.5F + 0.5F) * rainGradient;

                    position.method_10103(x, lightY, z);
                    int light = class_761.method_23794(world, position);
                    // The four vertices run top-left, top-right, bottom-right, bottom-left, each
                    // offset by ±normal. The top vertices take bottomY * 0.25 as V and the bottom
                    // ones take topY, so the texture repeats every 4 blocks of height.
                    buffer.method_22912(x - cameraX - normalX + 0.5, topY - cameraY, z - cameraZ - normalZ + 0.5)
                            .method_22913(0.0F, bottomY * 0.25F + textureOffset)
                            .method_22915(1.0F, 1.0F, 1.0F, alpha)
                            .method_22916(light)
                            .method_1344();
                    buffer.method_22912(x - cameraX + normalX + 0.5, topY - cameraY, z - cameraZ + normalZ + 0.5)
                            .method_22913(1.0F, bottomY * 0.25F + textureOffset)
                            .method_22915(1.0F, 1.0F, 1.0F, alpha)
                            .method_22916(light)
                            .method_1344();
                    buffer.method_22912(x - cameraX + normalX + 0.5, bottomY - cameraY, z - cameraZ + normalZ + 0.5)
                            .method_22913(1.0F, topY * 0.25F + textureOffset)
                            .method_22915(1.0F, 1.0F, 1.0F, alpha)
                            .method_22916(light)
                            .method_1344();
                    buffer.method_22912(x - cameraX - normalX + 0.5, bottomY - cameraY, z - cameraZ - normalZ + 0.5)
                            .method_22913(0.0F, topY * 0.25F + textureOffset)
                            .method_22915(1.0F, 1.0F, 1.0F, alpha)
                            .method_22916(light)
                            .method_1344();
                } else if (precipitation == class_1959.class_1963.field_9383) {
                    if (precipitationType != 1) {
                        if (precipitationType >= 0) {
                            tessellator.method_1350();
                        }

                        precipitationType = 1;
                        RenderSystem.setShaderTexture(0, field_20798);
                        buffer.method_1328(class_293.class_5596.field_27382, class_290.field_1584);
                    }

                    // Masking with 511 makes this scroll cycle every 512 visual ticks. For
                    // example, tick 600 with fraction 0.25 gives -(88 + 0.25) / 512.
                    float verticalOffset = -((wholeVisualTick & 511) + visualFraction) / 512.0F;
                    // Each drift combines a fixed per-column random value with a term that grows
                    // with visual time, so drift slows wherever that time is dilated.
                    float horizontalDrift = (float) (random.method_43058() + visualTime * 0.01 * random.method_43059());
                    float verticalDrift = (float) (random.method_43058() + visualTime * 0.001 * random.method_43059());
                    double relativeX = x + 0.5 - cameraX;
                    double relativeZ = z + 0.5 - cameraZ;
                    float distance = (float) Math.sqrt(relativeX * relativeX + relativeZ * relativeZ) / radius;
                    // A flatter falloff than the other branch: 0.8 of the gradient at the camera,
                    // and 0.5 at d = 1.
                    float alpha = ((1.0F - distance * distance) * 0.3F + 0.5F) * rainGradient;

                    position.method_10103(x, lightY, z);
                    int light = class_761.method_23794(world, position);
                    // The packed light is split into its upper and lower 16 bits, and each is
                    // moved three quarters of the way toward 240. For example, 0 becomes 60 and
                    // 240 stays 240.
                    int skyLight = light >> 16 & 65535;
                    int blockLight = light & 65535;
                    int brightSkyLight = (skyLight * 3 + 240) / 4;
                    int brightBlockLight = (blockLight * 3 + 240) / 4;
                    buffer.method_22912(x - cameraX - normalX + 0.5, topY - cameraY, z - cameraZ - normalZ + 0.5)
                            .method_22913(horizontalDrift, bottomY * 0.25F + verticalOffset + verticalDrift)
                            .method_22915(1.0F, 1.0F, 1.0F, alpha)
                            .method_22921(brightBlockLight, brightSkyLight)
                            .method_1344();
                    buffer.method_22912(x - cameraX + normalX + 0.5, topY - cameraY, z - cameraZ + normalZ + 0.5)
                            .method_22913(1.0F + horizontalDrift, bottomY * 0.25F + verticalOffset + verticalDrift)
                            .method_22915(1.0F, 1.0F, 1.0F, alpha)
                            .method_22921(brightBlockLight, brightSkyLight)
                            .method_1344();
                    buffer.method_22912(x - cameraX + normalX + 0.5, bottomY - cameraY, z - cameraZ + normalZ + 0.5)
                            .method_22913(1.0F + horizontalDrift, topY * 0.25F + verticalOffset + verticalDrift)
                            .method_22915(1.0F, 1.0F, 1.0F, alpha)
                            .method_22921(brightBlockLight, brightSkyLight)
                            .method_1344();
                    buffer.method_22912(x - cameraX - normalX + 0.5, bottomY - cameraY, z - cameraZ - normalZ + 0.5)
                            .method_22913(horizontalDrift, topY * 0.25F + verticalOffset + verticalDrift)
                            .method_22915(1.0F, 1.0F, 1.0F, alpha)
                            .method_22921(brightBlockLight, brightSkyLight)
                            .method_1344();
                }
            }
        }

        // Flushes whichever batch is still open after the last column.
        if (precipitationType >= 0) {
            tessellator.method_1350();
        }

        // Undoes the cull and blend changes and the lightmap enable made before the loop.
        RenderSystem.enableCull();
        RenderSystem.disableBlend();
        lightmap.method_3315();
    }

    // Rain splashes are only emitted where local time advances this tick.
    @Redirect(
            method = "tickRainSplashing",
            at = @At(
                    value = "INVOKE",
                    target = "Lnet/minecraft/client/world/ClientWorld;addParticle(Lnet/minecraft/particle/ParticleEffect;DDDDDD)V"
            )
    )
    private void compoundv$slowRainSplashEmission(
            class_638 world,
            class_2394 parameters,
            double x,
            double y,
            double z,
            double velocityX,
            double velocityY,
            double velocityZ
    ) {
        // Splashes skipped here are dropped, not deferred to a later tick.
        if (SandevistanClient.shouldAdvanceAt(x, z)) {
            world.method_8406(parameters, x, y, z, velocityX, velocityY, velocityZ);
        }
    }
}
