/*
 * Adds glow effects to the player's head: paired eye glows for the laser and starlight powers, and
 * a single forehead glow for granite. In the customization menu preview it also draws straight
 * preview beams. method_4199 decides which effects apply for this player, optionally records where
 * the laser eyes are in world space, and then draws every glow into one shared buffer. Each glow
 * or beam pushes the matrix stack, applies the head part's transform, offsets to its point, draws,
 * and pops. A glow is three nested sets of crossed, double-sided quads that get smaller and whiter
 * toward the centre.
 */
package lorvalin.compoundv.client.render;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.controls.CompoundCustomizationClient;
import lorvalin.compoundv.client.controls.CompoundMenuPreviewContext;
import lorvalin.compoundv.client.granite.GraniteBlastClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.customization.BeamCustomization;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.joml.Matrix3f;
import org.joml.Matrix4f;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class HeadGlowFeatureRenderer extends class_3887<class_742, class_591<class_742>> {
	/**
	 * Offsets in head space. EYE_X and EYE_Y are the eye position at the default separation of
	 * 0.18 and vertical offset of −0.06, as eyeX and eyeY show.
	 */
	private static final float EYE_X = 0.115F;
	private static final float EYE_Y = -0.205F;
	private static final float EYE_Z = -0.315F;
	private static final float FOREHEAD_Y = -0.405F;
	private static final float FOREHEAD_Z = -0.325F;

	public HeadGlowFeatureRenderer(
		class_3883<class_742, class_591<class_742>> context
	) {
		super(context);
	}

	@Override
	public void method_4199(
		class_4587 matrices,
		class_4597 vertexConsumers,
		int light,
		class_742 player,
		float limbAngle,
		float limbDistance,
		float tickDelta,
		float animationProgress,
		float headYaw,
		float headPitch
	) {
		// Preview mode needs the menu preview to be active, showing the customization category,
		// and rendering this exact player instance.
		boolean preview = CompoundMenuPreviewContext.isActive()
			&& CompoundMenuPreviewContext.category() == CompoundMenuPreviewContext.Category.CUSTOMIZATION
			&& CompoundMenuPreviewContext.player() == player;
		// Either of the two power ids turns on the laser-eye preview.
		boolean previewHomelander = preview
			&& (TheBoysMod.id("homelander").equals(CompoundMenuPreviewContext.displayedPowerId())
			|| TheBoysMod.id("heat_vision").equals(CompoundMenuPreviewContext.displayedPowerId()));
		boolean previewGranite = preview && TheBoysMod.id("granite_blast").equals(CompoundMenuPreviewContext.displayedPowerId());
		boolean homelander = previewHomelander || LaserVisionClient.shouldRenderEyeGlows(player);
		boolean starlight = StarlightClient.shouldRenderEyeGlows(player);
		boolean granite = previewGranite || GraniteBlastClient.shouldRenderForeheadGlow(player);
		// Capture is suppressed in preview, so anchors are never recorded from a player drawn as a
		// menu preview with customization values.
		boolean captureLaserEyes = !preview && LaserVisionClient.shouldCaptureEyeAnchors(player);
		// Leaves before touching the model when no effect and no capture is needed.
		if (!homelander && !starlight && !granite && !captureLaserEyes) return;

		class_630 head = this.method_17165().field_3398;
		// Preview uses the menu's customization values; otherwise the values come from the
		// player's laser state. They are shared by both the anchor capture and the laser glows.
		double laserSeparation = previewHomelander ? CompoundCustomizationClient.eyeSeparation() : LaserVisionClient.eyeGlowSeparation(player);
		double laserVertical = previewHomelander ? CompoundCustomizationClient.eyeVertical() : LaserVisionClient.eyeGlowVerticalOffset(player, tickDelta);
		if (captureLaserEyes) {
			recordLaserEyeAnchors(matrices, head, player, laserSeparation, laserVertical);
		}
		// Capture alone can bring execution this far; in that case nothing is drawn.
		if (!homelander && !starlight && !granite) return;
		// All glows in this call share this one buffer.
		class_4588 vertices = AbilityBloom.luminous(
			vertexConsumers,
			AbilityRenderLayers.lightning()
		);
		if (homelander) {
			int color = previewHomelander
				? CompoundCustomizationClient.laserRgb()
				: LaserVisionClient.eyeGlowColor(player);
			// Preview uses a fixed 1.65 instead of the animated intensity.
			float intensity = previewHomelander
				? 1.65F
				: LaserVisionClient.eyeGlowIntensity(player, animationProgress);
			renderEyePair(matrices, vertexConsumers, vertices, head, color, intensity, laserSeparation, laserVertical, previewHomelander);
		}
		if (starlight) {
			// Starlight passes the default separation and offset (0.18 and −0.06), so its eyes sit
			// exactly at EYE_X and EYE_Y.
			renderEyePair(matrices, vertexConsumers, vertices, head, StarlightClient.eyeGlowColor(player), StarlightClient.eyeGlowIntensity(player, animationProgress), 0.18D, -0.06D, false);
		}
		if (granite) {
			// The forehead glow sits on the centre line at x=0. Its size always comes from
			// GraniteBlastClient, even in preview.
			renderHeadGlow(matrices, vertices, head, 0.0F, FOREHEAD_Y, FOREHEAD_Z, previewGranite
				? CompoundCustomizationClient.graniteRgb()
				: GraniteBlastClient.foreheadGlowColor(player), previewGranite ? 1.4F : GraniteBlastClient.foreheadGlowIntensity(player, animationProgress), GraniteBlastClient.foreheadGlowSizeScale(player));
			if (previewGranite) {
				renderGranitePreviewBeam(matrices, vertexConsumers, head, 0.0F, FOREHEAD_Y, FOREHEAD_Z, CompoundCustomizationClient.graniteRgb());
			}
		}
	}

	/**
	 * Computes both eye points inside a push/pop, so the head transform does not leak into the
	 * caller's stack, and hands them to LaserVisionClient.
	 */
	private static void recordLaserEyeAnchors(
		class_4587 matrices,
		class_630 head,
		class_742 player,
		double separation,
		double verticalOffset
	) {
		float eyeX = eyeX(separation);
		float eyeY = eyeY(verticalOffset);
		matrices.method_22903();
		head.method_22703(matrices);
		class_243 leftEye = transformedWorldPoint(matrices, eyeX, eyeY, EYE_Z);
		class_243 rightEye = transformedWorldPoint(matrices, -eyeX, eyeY, EYE_Z);
		matrices.method_22909();
		LaserVisionClient.recordRenderedEyeAnchors(player, leftEye, rightEye);
	}

	/**
	 * Transforms the point by the current matrix into camera-relative render space, then undoes
	 * the view rotation with RenderSystem's inverse view rotation. This gives an offset along
	 * world axes, which is added to the camera position from the game renderer.
	 */
	private static class_243 transformedWorldPoint(class_4587 matrices, float x, float y, float z) {
		Vector3f renderedPoint = matrices.method_23760().method_23761().transformPosition(new Vector3f(x, y, z));
		new Matrix3f(RenderSystem.getInverseViewRotationMatrix()).transform(renderedPoint);
		class_243 camera = class_310.method_1551().field_1773.method_19418().method_19326();
		return camera.method_1031(renderedPoint.x, renderedPoint.y, renderedPoint.z);
	}

	/**
	 * Scales linearly from the 0.18 default after clamping; for example, a separation of 0.09
	 * gives 0.115 × 0.09 / 0.18 = 0.0575.
	 */
	private static float eyeX(double separation) {
		return (float) (EYE_X * BeamCustomization.clampEyeSeparation(separation) / 0.18);
	}

	/**
	 * Shifts EYE_Y by how far the clamped offset is from −0.06; for example, an offset of 0.0
	 * gives −0.205 − 0.06 = −0.265.
	 */
	private static float eyeY(double verticalOffset) {
		return (float) (EYE_Y - (BeamCustomization.clampVerticalOffset(verticalOffset) - (-0.06)));
	}

	private static void renderEyePair(
		class_4587 matrices,
		class_4597 consumers,
		class_4588 vertices,
		class_630 head,
		int colorRgb,
		float intensity,
		double separation,
		double verticalOffset,
		boolean previewBeams
	) {
		float eyeX = eyeX(separation);
		float eyeY = eyeY(verticalOffset);
		// The glows are mirrored at ±eyeX with a fixed size scale of 0.72.
		renderHeadGlow(matrices, vertices, head, eyeX, eyeY, EYE_Z, colorRgb, intensity, 0.72F);
		renderHeadGlow(matrices, vertices, head, -eyeX, eyeY, EYE_Z, colorRgb, intensity, 0.72F);
		if (previewBeams) {
			renderHomelanderPreviewBeam(matrices, consumers, head, eyeX, eyeY, EYE_Z, colorRgb);
			renderHomelanderPreviewBeam(matrices, consumers, head, -eyeX, eyeY, EYE_Z, colorRgb);
		}
	}

	/**
	 * The beam starts 0.02 in front of the eye along −Z in head space and runs 5 units further
	 * along −Z.
	 */
	private static void renderHomelanderPreviewBeam(
		class_4587 matrices,
		class_4597 consumers,
		class_630 head,
		float x,
		float y,
		float z,
		int colorRgb
	) {
		matrices.method_22903();
		head.method_22703(matrices);
		class_243 start = new class_243(x, y, z - 0.020F);
		LaserVisionClient.drawCustomizationPreviewBeam(matrices.method_23760().method_23761(), consumers, start, start.method_1031(0.0D, 0.0D, -5.0D), colorRgb);
		matrices.method_22909();
	}

	private static void renderGranitePreviewBeam(
		class_4587 matrices,
		class_4597 consumers,
		class_630 head,
		float x,
		float y,
		float z,
		int colorRgb
	) {
		matrices.method_22903();
		head.method_22703(matrices);
		class_243 start = new class_243(x, y, z - 0.020F);
		GraniteBlastClient.drawCustomizationPreviewBeam(matrices.method_23760().method_23761(), consumers, start, start.method_1031(0.0D, 0.0D, -5.0D), colorRgb);
		matrices.method_22909();
	}

	private static void renderHeadGlow(
		class_4587 matrices,
		class_4588 vertices,
		class_630 head,
		float x,
		float y,
		float z,
		int colorRgb,
		float intensity,
		float sizeScale
	) {
		matrices.method_22903();
		head.method_22703(matrices);
		matrices.method_46416(x, y, z);
		// Negative intensity counts as zero. For example, intensity 1.65 at sizeScale 0.72 gives
		// (0.090 + 0.04125) × 0.72 ≈ 0.0945.
		float radius = (0.090F + (Math.max(0.0F, intensity) * 0.025F)) * sizeScale;
		Matrix4f matrix = matrices.method_23760().method_23761();
		int red = red(colorRgb);
		int green = green(colorRgb);
		int blue = blue(colorRgb);
		// Outer layer: the full color at alpha 0xAA. The middle (0.56 of the radius) and inner
		// (0.27) layers use whitened color at increasing alpha.
		drawGlowPlanes(matrix, vertices, radius, red, green, blue, 0xAA);
		drawGlowPlanes(matrix, vertices, radius * 0.56F, mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), 0xE1);
		drawGlowPlanes(matrix, vertices, radius * 0.27F, mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), 0xFF);
		matrices.method_22909();
	}

	private static void drawGlowPlanes(
		Matrix4f matrix,
		class_4588 vertices,
		float radius,
		int red,
		int green,
		int blue,
		int alpha
	) {
		// Three perpendicular squares lie in the XY, XZ and YZ planes through the glow point, so
		// the glow has area from any viewing angle.
		drawQuad(matrix, vertices, -radius, -radius, 0.0F, radius, -radius, 0.0F, radius, radius, 0.0F, -radius, radius, 0.0F, red, green, blue, alpha);
		drawQuad(matrix, vertices, -radius, 0.0F, -radius, radius, 0.0F, -radius, radius, 0.0F, radius, -radius, 0.0F, radius, red, green, blue, alpha);
		drawQuad(matrix, vertices, 0.0F, -radius, -radius, 0.0F, radius, -radius, 0.0F, radius, radius, 0.0F, -radius, radius, red, green, blue, alpha);
	}

	private static void drawQuad(
		Matrix4f matrix,
		class_4588 vertices,
		float ax,
		float ay,
		float az,
		float bx,
		float by,
		float bz,
		float cx,
		float cy,
		float cz,
		float dx,
		float dy,
		float dz,
		int red,
		int green,
		int blue,
		int alpha
	) {
		vertex(matrix, vertices, ax, ay, az, red, green, blue, alpha);
		vertex(matrix, vertices, bx, by, bz, red, green, blue, alpha);
		vertex(matrix, vertices, cx, cy, cz, red, green, blue, alpha);
		vertex(matrix, vertices, dx, dy, dz, red, green, blue, alpha);
		// The second four vertices repeat the quad in reverse winding, so it shows from both sides
		// when back faces are culled.
		vertex(matrix, vertices, dx, dy, dz, red, green, blue, alpha);
		vertex(matrix, vertices, cx, cy, cz, red, green, blue, alpha);
		vertex(matrix, vertices, bx, by, bz, red, green, blue, alpha);
		vertex(matrix, vertices, ax, ay, az, red, green, blue, alpha);
	}

	private static void vertex(Matrix4f matrix, class_4588 vertices, float x, float y, float z, int red, int green, int blue, int alpha) {
		// Only position and color are written for each vertex.
		vertices.method_22918(matrix, x, y, z).method_1336(red, green, blue, alpha).method_1344();
	}

	private static int red(int colorRgb) {
		return (colorRgb >> 16) & 0xFF;
	}

	private static int green(int colorRgb) {
		return (colorRgb >> 8) & 0xFF;
	}

	private static int blue(int colorRgb) {
		return colorRgb & 0xFF;
	}

	/**
	 * Moves the channel two thirds of the way toward 255: 0 becomes 170, 90 becomes 200, and 255
	 * stays 255.
	 */
	private static int mixWithWhite(int channel) {
		return (channel + 510) / 3;
	}
}
