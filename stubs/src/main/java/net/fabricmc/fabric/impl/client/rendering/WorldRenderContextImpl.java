// Stand-in for Fabric API's world render context: the frame values the host hands to WorldRenderEvents.
package net.fabricmc.fabric.impl.client.rendering;

import org.joml.Matrix4f;

import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.minecraft.class_4184;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_638;

public record WorldRenderContextImpl(class_4587 matrixStack, float tickDelta, class_4184 camera, Matrix4f projectionMatrix,
        class_638 world, class_4597 consumers, class_4604 frustum) implements WorldRenderContext {
}
