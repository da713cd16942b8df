// Stand-in for Fabric API's WorldRenderContext: what a world render event sees of the frame being drawn.
package net.fabricmc.fabric.api.client.rendering.v1;

import org.joml.Matrix4f;

import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_638;

public interface WorldRenderContext {
    class_4587 matrixStack();

    float tickDelta();

    class_4184 camera();

    Matrix4f projectionMatrix();

    class_638 world();

    /** May be null where the game draws without buffered consumers. */
    class_4597 consumers();

    class_4604 frustum();
}
