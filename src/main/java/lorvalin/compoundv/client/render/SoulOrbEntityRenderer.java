/*
 * Draws the soul orb entity as the shared spinning orb model, floating above its position with a
 * gentle bob.
 */
package lorvalin.compoundv.client.render;

import lorvalin.compoundv.entity.SoulOrbEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_5617;
import net.minecraft.class_897;

@Environment(EnvType.CLIENT)
public class SoulOrbEntityRenderer extends class_897<SoulOrbEntity> {
    private final SoulOrbRenderModel model = new SoulOrbRenderModel();

    public SoulOrbEntityRenderer(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.15f;
        this.field_4672 = 0.75f;
    }

    @Override
    public void method_3936(SoulOrbEntity entity, float yaw, float tickDelta, class_4587 matrices, class_4597 vertexConsumers, int light) {
        matrices.method_22903();
        // Adding the partial tick keeps the bob and spin smooth between game ticks.
        float age = entity.field_6012 + tickDelta;
        // A sine bob of 0.1 up and down, repeating about every 63 ticks.
        float bob = class_3532.method_15374(age * 0.1f) * 0.1f;
        matrices.method_46416(0.0f, 0.25f + bob, 0.0f);
        model.render(matrices, vertexConsumers, age);
        // The pop comes before the super call, so the base rendering sees the untranslated matrix.
        matrices.method_22909();
        super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    @Override
    public class_2960 method_3931(SoulOrbEntity entity) {
        return SoulOrbRenderModel.TEXTURE;
    }
}
