/*
 * Saves state in the constructor and writes it all back in restore(), so a pass is bracketed by
 * constructing one before its changes and calling restore() after them. Flags, blend factors and
 * the depth function are read straight from GL; the shader, texture and colour come from
 * RenderSystem.
 */
package lorvalin.compoundv.client.naqib;

import lorvalin.compoundv.client.mixin.NaqibBlendStateAccessor;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_277;
import net.minecraft.class_5944;

import org.lwjgl.opengl.GL11;
import org.lwjgl.opengl.GL14;
import org.lwjgl.opengl.GL30;

/**
 * A snapshot of the render state that the Naqib bloom and Golden Boy fire passes change: bound
 * framebuffer, blend, depth and cull flags and functions, the shader with its first texture and
 * colour, and the cached active GlBlendState (which post chains update behind RenderSystem's
 * back). Projection and model-view are saved by the passes themselves. Taken at construction on
 * the render thread; restore() puts it back.
 */
@Environment(EnvType.CLIENT)
public final class NaqibRenderState {
    private final int framebuffer;
    private final boolean blend;
    private final int blendSourceRgb;
    private final int blendDestinationRgb;
    private final int blendSourceAlpha;
    private final int blendDestinationAlpha;
    private final boolean depthTest;
    private final boolean depthMask;
    private final int depthFunction;
    private final boolean cull;
    private final class_5944 shader;
    private final int shaderTexture;
    /**
     * Copied so that later setShaderColor calls cannot alter the saved values through a shared
     * array.
     */
    private final float[] shaderColor;
    private final class_277 blendState;

    public NaqibRenderState() {
        this.framebuffer = GlStateManager._getInteger(GL30.GL_FRAMEBUFFER_BINDING);
        // Capability queries give 1 or 0, so the != 0 test turns them into the saved flag.
        this.blend = GlStateManager._getInteger(GL11.GL_BLEND) != 0;
        // The four separate factors are kept so restore() can use blendFuncSeparate and bring back
        // RGB and alpha factors that differ.
        this.blendSourceRgb = GlStateManager._getInteger(GL14.GL_BLEND_SRC_RGB);
        this.blendDestinationRgb = GlStateManager._getInteger(GL14.GL_BLEND_DST_RGB);
        this.blendSourceAlpha = GlStateManager._getInteger(GL14.GL_BLEND_SRC_ALPHA);
        this.blendDestinationAlpha = GlStateManager._getInteger(GL14.GL_BLEND_DST_ALPHA);
        this.depthTest = GlStateManager._getInteger(GL11.GL_DEPTH_TEST) != 0;
        this.depthMask = GlStateManager._getInteger(GL11.GL_DEPTH_WRITEMASK) != 0;
        this.depthFunction = GlStateManager._getInteger(GL11.GL_DEPTH_FUNC);
        this.cull = GlStateManager._getInteger(GL11.GL_CULL_FACE) != 0;
        this.shader = RenderSystem.getShader();
        this.shaderTexture = RenderSystem.getShaderTexture(0);
        this.shaderColor = RenderSystem.getShaderColor().clone();
        this.blendState = NaqibBlendStateAccessor.compoundv$getActiveBlendState();
    }

    public void restore() {
        // Binding to GL_FRAMEBUFFER sets both the read and the draw target to the saved id.
        GlStateManager._glBindFramebuffer(GL30.GL_FRAMEBUFFER, framebuffer);
        if (blend) {
            RenderSystem.enableBlend();
        } else {
            RenderSystem.disableBlend();
        }
        // The factors are restored even when blend is off, so a later enableBlend uses the saved
        // ones.
        RenderSystem.blendFuncSeparate(blendSourceRgb, blendDestinationRgb, blendSourceAlpha, blendDestinationAlpha);
        if (depthTest) {
            RenderSystem.enableDepthTest();
        } else {
            RenderSystem.disableDepthTest();
        }
        // Mask and function go back regardless of the depth-test flag, which only toggles whether
        // they apply.
        RenderSystem.depthMask(depthMask);
        RenderSystem.depthFunc(depthFunction);
        if (cull) {
            RenderSystem.enableCull();
        } else {
            RenderSystem.disableCull();
        }
        class_5944 savedShader = shader;
        // setShader takes a supplier, so the saved shader object is wrapped in one.
        RenderSystem.setShader(() -> savedShader);
        RenderSystem.setShaderTexture(0, shaderTexture);
        RenderSystem.setShaderColor(shaderColor[0], shaderColor[1], shaderColor[2], shaderColor[3]);
        // The cached active blend state is held apart from the GL blend settings restored above,
        // so it is written back separately through the accessor.
        NaqibBlendStateAccessor.compoundv$setActiveBlendState(blendState);
    }
}
