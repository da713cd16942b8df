/*
 * Builds a two-cube orb model, a small core inside a larger shell, and draws it in two styles: a
 * tinted soul orb and a five-times larger fireball. Both methods spin the cubes about all three
 * axes at different rates driven by the animation time, and push and pop their own matrix so the
 * caller's transform is left unchanged.
 */
package lorvalin.compoundv.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_2960;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5603;
import net.minecraft.class_5606;
import net.minecraft.class_5607;
import net.minecraft.class_5609;
import net.minecraft.class_5610;
import net.minecraft.class_630;

import org.joml.Quaternionf;

@Environment(EnvType.CLIENT)
public final class SoulOrbRenderModel {
    public static final class_2960 TEXTURE = new class_2960("textures/block/white_concrete.png");

    private final class_630 core;
    private final class_630 shell;

    public SoulOrbRenderModel() {
        class_5609 modelData = new class_5609();
        class_5610 parts = modelData.method_32111();
        // Cube sizes are in model units of a sixteenth of a block: the core is 2 units across and
        // the shell 4, both centered on the pivot.
        parts.method_32117("core", class_5606.method_32108().method_32101(0, 0).method_32097(-1.0f, -1.0f, -1.0f, 2.0f, 2.0f, 2.0f), class_5603.field_27701);
        parts.method_32117("shell", class_5606.method_32108().method_32101(0, 0).method_32097(-2.0f, -2.0f, -2.0f, 4.0f, 4.0f, 4.0f), class_5603.field_27701);
        // Both cubes map from texture coordinate 0,0 of a 16 by 16 texture, and the color
        // arguments at draw time set their tint.
        class_630 root = class_5607.method_32110(modelData, 16, 16).method_32109();
        this.core = root.method_32086("core");
        this.shell = root.method_32086("shell");
    }

    public void render(class_4587 matrices, class_4597 vertexConsumers, float animationTime) {
        matrices.method_22903();
        // Y turns fastest; at 0.15 a full turn takes about 42 time units.
        matrices.method_22907(new Quaternionf().rotateY(animationTime * 0.15f));
        matrices.method_22907(new Quaternionf().rotateX(animationTime * 0.1f));
        matrices.method_22907(new Quaternionf().rotateZ(animationTime * 0.05f));

        // Full block and sky light
        int light = 15728880;
        class_4588 solid = vertexConsumers.getBuffer(class_1921.method_23572(TEXTURE));
        // The core is drawn untinted and opaque; the shell goes through a separate layer tinted
        // 0.2, 1, 1 at 0.55 alpha.
        core.method_22699(matrices, solid, light, class_4608.field_21444, 1.0f, 1.0f, 1.0f, 1.0f);
        class_4588 translucent = vertexConsumers.getBuffer(class_1921.method_23580(TEXTURE));
        shell.method_22699(matrices, translucent, light, class_4608.field_21444, 0.2f, 1.0f, 1.0f, 0.55f);

        matrices.method_22909();
    }

    public void renderFireball(class_4587 matrices, class_4597 vertexConsumers, float animationTime) {
        matrices.method_22903();
        matrices.method_22907(new Quaternionf().rotateY(animationTime * 0.24f));
        matrices.method_22907(new Quaternionf().rotateX(animationTime * 0.17f));
        matrices.method_22907(new Quaternionf().rotateZ(animationTime * 0.11f));
        // At five times scale the shell spans 1.25 blocks.
        matrices.method_22905(5.0f, 5.0f, 5.0f);

        int light = 15728880;
        class_4588 thermal = vertexConsumers.getBuffer(class_1921.method_42600(TEXTURE));
        core.method_22699(matrices, thermal, light, class_4608.field_21444, 1.0f, 1.0f, 0.94f, 1.0f);
        shell.method_22699(matrices, thermal, light, class_4608.field_21444, 1.0f, 0.34f, 0.02f, 0.66f);

        matrices.method_22903();
        // A nested scale of 1.16 draws a slightly larger outer shell, about 1.45 blocks across,
        // through a third layer at 0.34 alpha.
        matrices.method_22905(1.16f, 1.16f, 1.16f);
        class_4588 radiance = vertexConsumers.getBuffer(class_1921.method_23026(TEXTURE));
        shell.method_22699(matrices, radiance, light, class_4608.field_21444, 1.0f, 0.2f, 0.0f, 0.34f);
        matrices.method_22909();

        matrices.method_22909();
    }
}
