/*
 * Client-only sprite particle that stays in place for 12 updates with fixed color values. After
 * the superclass step, each update grows and fades it by the ratio of field_3866 to that lifetime.
 * The constructor zeroes the velocity fields and the factory drops the spawn velocity.
 */
package lorvalin.compoundv.client.particle;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2400;
import net.minecraft.class_3999;
import net.minecraft.class_4002;
import net.minecraft.class_4003;
import net.minecraft.class_638;
import net.minecraft.class_707;

@Environment(EnvType.CLIENT)
public final class YellowFlashParticle extends class_4003 {
    private static final int LIFETIME_TICKS = 12;

    private final float baseScale;

    private YellowFlashParticle(class_638 world, double x, double y, double z, class_4002 spriteProvider) {
        super(world, x, y, z);
        method_18140(spriteProvider);
        method_3084(1.0f, 0.82f, 0.12f);
        method_3083(0.95f);
        field_3847 = LIFETIME_TICKS;
        baseScale = 4.2f;
        field_17867 = baseScale;
        field_3852 = 0.0;
        field_3869 = 0.0;
        field_3850 = 0.0;
        field_3862 = false;
    }

    @Override
    public void method_3070() {
        super.method_3070();
        // Clamped to 1 so scale and fade stop at their end values. At field_3866 6, progress 0.5
        // gives scale 4.2 × 1.175 = 4.935 and a method_3083 value of 0.95 × 0.75 = 0.7125. At
        // progress 1 these reach 5.67 and 0.
        float progress = Math.min(1.0f, (float)field_3866 / (float)field_3847);
        field_17867 = baseScale * (1.0f + progress * 0.35f);
        method_3083(0.95f * (1.0f - progress * progress));
    }

    @Override
    public class_3999 method_18122() {
        return class_3999.field_17829;
    }

    public static class_707<class_2400> factory(class_4002 sprites) {
        return (type, world, x, y, z, velocityX, velocityY, velocityZ) ->
                new YellowFlashParticle(world, x, y, z, sprites);
    }
}
