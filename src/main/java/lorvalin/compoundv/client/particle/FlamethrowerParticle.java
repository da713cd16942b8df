/*
 * Client-only sprite particle whose frame is chosen from its sprite provider on a 0–100 scale: it
 * starts at frame 0 and setProgress moves it. Each update copies three position fields into their
 * previous-value fields. It ends the particle once field_3866 reaches field_3847, and otherwise
 * calls method_3069 with its three velocity fields. The factory ignores the spawn velocity.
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
public final class FlamethrowerParticle extends class_4003 {
    private final class_4002 spriteProvider;

    private FlamethrowerParticle(class_638 world, double x, double y, double z, class_4002 spriteProvider) {
        super(world, x, y, z);
        this.spriteProvider = spriteProvider;
        method_18141(spriteProvider.method_18138(0, 100));
        this.field_3862 = false;
    }

    public void setProgress(float progress) {
        // Truncates progress to a whole percentage clamped to 0..100. For example, 0.37 picks
        // frame 37, 1.5 picks 100 and -0.2 picks 0.
        int frame = Math.max(0, Math.min(100, (int)(progress * 100.0f)));
        method_18141(spriteProvider.method_18138(frame, 100));
    }

    @Override
    public void method_3070() {
        field_3858 = field_3874;
        field_3838 = field_3854;
        field_3856 = field_3871;

        // The comparison sees the count before the increment, and once that count has reached
        // field_3847 the particle ends without moving.
        if (field_3866++ >= field_3847) {
            method_3085();
            return;
        }
        method_3069(field_3852, field_3869, field_3850);
    }

    @Override
    public class_3999 method_18122() {
        return class_3999.field_17829;
    }

    // Always rendered at full brightness.
    @Override
    public int method_3068(float tint) {
        return 15728880;
    }

    public static class_707<class_2400> factory(class_4002 sprites) {
        return (type, world, x, y, z, velocityX, velocityY, velocityZ) ->
                new FlamethrowerParticle(world, x, y, z, sprites);
    }
}
