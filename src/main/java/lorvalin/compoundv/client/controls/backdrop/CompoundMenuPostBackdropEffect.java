/*
 * Runs the post-effect resource EFFECT_ID over the frame. It is built lazily on the first render
 * after activate and resized whenever the window size changes. initialize registers a resource
 * reload listener that closes the shader, so the next render rebuilds it from the reloaded
 * resources. render refuses reentry and rebinds the method_1522 target and viewport after each
 * pass. On any failure it resets render state, closes the shader and sets disabled, after which
 * activate is ignored and isAvailable returns false.
 */
package lorvalin.compoundv.client.controls.backdrop;

import lorvalin.compoundv.TheBoysMod;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_279;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;

@Environment(EnvType.CLIENT)
final class CompoundMenuPostBackdropEffect implements CompoundMenuBackdropEffect {
	private static final class_2960 EFFECT_ID = TheBoysMod.id("shaders/post/compound_menu_blur.json");

	private class_279 shader;
	private boolean active;
	private boolean disabled;
	/**
	 * This is true only while render runs, so a nested render call made during shader.method_1258
	 * returns at once instead of recursing.
	 */
	private boolean rendering;
	/**
	 * Keeps initialize idempotent, so repeated calls never add a second reload listener.
	 */
	private boolean reloadRegistered;
	/**
	 * These hold the last size passed to method_1259. closeShader sets them to 0, so a freshly
	 * built shader is always resized on its first ensureShader.
	 */
	private int width;
	private int height;

	@Override
	public void initialize() {
		if (reloadRegistered) {
			return;
		}
		reloadRegistered = true;
		ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
			@Override
			public class_2960 getFabricId() {
				return TheBoysMod.id("compound_menu_blur");
			}

			@Override
			public void method_14491(class_3300 manager) {
				// The shader is only dropped here, not rebuilt, so construction waits until the
				// next render, where ensureShader recreates it from the reloaded resources.
				closeShader();
			}
		});
	}

	@Override
	public void activate() {
		if (!disabled) {
			active = true;
		}
	}

	@Override
	public void render(float tickDelta) {
		if (!active || disabled || rendering) {
			return;
		}

		rendering = true;
		try {
			// ensureShader returns false only after disableAfterRenderFailure has already run, so
			// returning here leaves the effect disabled.
			if (!ensureShader()) {
				return;
			}
			shader.method_1258(tickDelta);
			// Rebinding the method_1522 target and resetting the viewport after each pass means
			// later drawing in the frame starts from that state.
			restoreMainTarget();
		} catch (LinkageError | RuntimeException ignored) {
			disableAfterRenderFailure();
		} finally {
			rendering = false;
		}
	}

	@Override
	public void deactivate() {
		active = false;
		rendering = false;
	}

	@Override
	public boolean isAvailable() {
		return !disabled;
	}

	private boolean ensureShader() {
		class_310 client = class_310.method_1551();
		if (shader == null) {
			try {
				shader = new class_279(client.method_1531(), client.method_1478(), client.method_1522(), EFFECT_ID);
			} catch (Exception exception) {
				disableAfterRenderFailure();
				return false;
			}
		}

		int targetWidth = client.method_22683().method_4489();
		int targetHeight = client.method_22683().method_4506();
		// Example: the window changes from 1920x1080 to 1280x720. The sizes differ, so
		// method_1259(1280, 720) runs once, and later frames skip it until the size changes again.
		if (targetWidth != width || targetHeight != height) {
			shader.method_1259(targetWidth, targetHeight);
			width = targetWidth;
			height = targetHeight;
		}
		return true;
	}

	private void closeShader() {
		if (shader != null) {
			shader.close();
		}
		shader = null;
		width = 0;
		height = 0;
	}

	private void restoreMainTarget() {
		class_310 client = class_310.method_1551();
		client.method_1522().method_1235(true);
		RenderSystem.viewport(0, 0, client.method_22683().method_4489(), client.method_22683().method_4506());
	}

	private void disableAfterRenderFailure() {
		// This is a best-effort reset of render state that a half-finished pass may have changed.
		// Any Throwable is swallowed, so the finally block still runs.
		try {
			class_310 client = class_310.method_1551();
			client.method_1522().method_1235(true);
			RenderSystem.viewport(0, 0, client.method_22683().method_4489(), client.method_22683().method_4506());
			RenderSystem.setShaderColor(1.0F, 1.0F, 1.0F, 1.0F);
			RenderSystem.defaultBlendFunc();
			RenderSystem.disableBlend();
			RenderSystem.enableDepthTest();
			RenderSystem.depthMask(true);
		} catch (Throwable ignored) {
		} finally {
			// This runs even if the reset throws, so the effect always ends closed, disabled and
			// inactive.
			closeShader();
			disabled = true;
			active = false;
		}
	}
}
