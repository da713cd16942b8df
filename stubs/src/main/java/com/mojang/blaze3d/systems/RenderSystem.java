// Stand-in for the game's RenderSystem (Minecraft 1.20.1, com.mojang.blaze3d): keeps the render state callers read back; draws nothing.
package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;
import java.util.function.Supplier;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_5944;
import net.minecraft.class_8251;
import org.joml.Matrix3f;
import org.joml.Matrix4f;

public final class RenderSystem {
    private static Thread renderThread;
    private static final float[] shaderColor = {1.0F, 1.0F, 1.0F, 1.0F};
    private static Supplier<class_5944> shader;
    private static final int[] shaderTextures = new int[12];
    private static Matrix4f projectionMatrix = new Matrix4f();
    private static class_8251 vertexSorting = class_8251.field_43360;
    private static final Matrix4f modelViewMatrix = new Matrix4f();
    private static final class_4587 modelViewStack = new class_4587();
    private static final Matrix3f inverseViewRotationMatrix = new Matrix3f();

    private RenderSystem() {}

    /** Marks the calling thread as the render thread (the game does this before it builds the client). */
    public static void initRenderThread() {
        // If called a second time, this just moves the render thread to the caller. The game's
        // RenderSystem instead throws when the render thread is already set.
        renderThread = Thread.currentThread();
    }

    public static boolean isOnRenderThread() {
        return Thread.currentThread() == renderThread;
    }

    public static void assertOnRenderThread() {
        if (!isOnRenderThread()) {
            throw new IllegalStateException("Rendersystem called from wrong thread");
        }
    }

    /**
     * These GL state calls have empty bodies in this stub, so nothing is set and no thread check
     * runs. The game's RenderSystem asserts the render thread and passes each call on to
     * GlStateManager.
     */
    public static void enableBlend() {}
    public static void disableBlend() {}
    public static void enableDepthTest() {}
    public static void disableDepthTest() {}
    public static void enableCull() {}
    public static void disableCull() {}
    public static void depthMask(boolean mask) {}
    public static void depthFunc(int func) {}
    public static void colorMask(boolean red, boolean green, boolean blue, boolean alpha) {}
    public static void disableScissor() {}
    public static void clear(int mask, boolean getError) {}
    public static void viewport(int x, int y, int width, int height) {}
    public static void blendEquation(int mode) {}
    public static void defaultBlendFunc() {}
    public static void blendFunc(GlStateManager.class_4535 src, GlStateManager.class_4534 dst) {}
    public static void blendFuncSeparate(GlStateManager.class_4535 srcColor, GlStateManager.class_4534 dstColor,
            GlStateManager.class_4535 srcAlpha, GlStateManager.class_4534 dstAlpha) {}
    public static void blendFuncSeparate(int srcColor, int dstColor, int srcAlpha, int dstAlpha) {}

    public static void setShaderColor(float red, float green, float blue, float alpha) {
        shaderColor[0] = red;
        shaderColor[1] = green;
        shaderColor[2] = blue;
        shaderColor[3] = alpha;
    }

    public static float[] getShaderColor() {
        return shaderColor;
    }

    public static void setShader(Supplier<class_5944> program) {
        // Only the supplier is kept, and getShader calls it on every read. The game calls the
        // supplier once at this point and stores the program it returns.
        shader = program;
    }

    public static class_5944 getShader() {
        return shader == null ? null : shader.get();
    }

    /** The texture's id from the client's texture manager, as the game binds it. */
    public static void setShaderTexture(int slot, class_2960 texture) {
        setShaderTexture(slot, class_310.method_1551().method_1531().method_4619(texture).method_4624());
    }

    public static void setShaderTexture(int slot, int glId) {
        if (slot >= 0 && slot < shaderTextures.length) shaderTextures[slot] = glId;
    }

    public static void setProjectionMatrix(Matrix4f matrix, class_8251 sorting) {
        projectionMatrix = new Matrix4f(matrix);
        vertexSorting = sorting;
    }

    public static Matrix4f getProjectionMatrix() {
        return projectionMatrix;
    }

    public static class_8251 getVertexSorting() {
        return vertexSorting;
    }

    public static class_4587 getModelViewStack() {
        return modelViewStack;
    }

    /** Copies the model-view stack's top into the model-view matrix, as the game does before drawing. */
    public static void applyModelViewMatrix() {
        modelViewMatrix.set(modelViewStack.method_23760().method_23761());
    }

    public static Matrix4f getModelViewMatrix() {
        return modelViewMatrix;
    }

    public static void setInverseViewRotationMatrix(Matrix3f matrix) {
        inverseViewRotationMatrix.set(matrix);
    }

    public static Matrix3f getInverseViewRotationMatrix() {
        return inverseViewRotationMatrix;
    }

    public static int getShaderTexture(int slot) {
        return slot >= 0 && slot < shaderTextures.length ? shaderTextures[slot] : 0;
    }
}
