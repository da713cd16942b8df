/*
 * Routes every beam draw through one configurable entry point that either skips all drawing when
 * legacy beam visuals are on or calls EnergyBeamRenderer.drawWorldFiskStyleBeam. The overloads
 * fill in defaults for material, opacity and cross-section axis, and they set the number, strength
 * and spread of bloom passes. World-beam calls write into four private immediate providers, one
 * each for the bloom, body, hot-core and dark-core layers. That geometry is only drawn when flush
 * runs. The overload that takes a provider writes into the caller's provider instead, so flush
 * does not draw it.
 */
package lorvalin.compoundv.client.render;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.laser.BeamCoreProfile;

import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_243;
import net.minecraft.class_287;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

/** Client entry point for the Fisk-style beam layers. */
@Environment(EnvType.CLIENT)
public final class FiskBeamExperiment {
	@Environment(EnvType.CLIENT)
	public enum Material {
		STANDARD,
		NO_BLOOM
	}

	/**
	 * Each layer has its own provider backed by its own buffer. The bloom buffer starts at 0x10000
	 * bytes, the body and hot-core buffers at 0x4000, and the dark-core buffer at 0x2000.
	 */
	private static final class_4597.class_4598 BLOOM_CONSUMERS =
		class_4597.method_22991(new class_287(0x10000));
	private static final class_4597.class_4598 BODY_CONSUMERS =
		class_4597.method_22991(new class_287(0x4000));
	private static final class_4597.class_4598 HOT_CORE_CONSUMERS =
		class_4597.method_22991(new class_287(0x4000));
	private static final class_4597.class_4598 DARK_CORE_CONSUMERS =
		class_4597.method_22991(new class_287(0x2000));

	private FiskBeamExperiment() {
	}

	/**
	 * The config is read on every call, so changing the setting affects the next draw without a
	 * restart.
	 */
	public static boolean isEnabled() {
		return !GeneralConfig.current().legacyBeamVisuals;
	}

	public static void drawWorldBeam(
		Matrix4f matrix,
		class_243 camera,
		class_243 worldStart,
		class_243 worldEnd,
		int colorRgb,
		float outerRadius,
		float coreRadius,
		BeamCoreProfile coreProfile,
		boolean firstPerson
	) {
		// Defaults: STANDARD material, opacity 1.0, and no preferred cross-section axis.
		drawWorldBeam(matrix, camera, worldStart, worldEnd, colorRgb, outerRadius, coreRadius, coreProfile, firstPerson, Material.STANDARD, 1.0F, null);
	}

	public static void drawWorldBeam(
		Matrix4f matrix,
		class_243 camera,
		class_243 worldStart,
		class_243 worldEnd,
		int colorRgb,
		float outerRadius,
		float coreRadius,
		BeamCoreProfile coreProfile,
		boolean firstPerson,
		Material material
	) {
		drawWorldBeam(matrix, camera, worldStart, worldEnd, colorRgb, outerRadius, coreRadius, coreProfile, firstPerson, material, 1.0F, null);
	}

	public static void drawWorldBeam(
		Matrix4f matrix,
		class_243 camera,
		class_243 worldStart,
		class_243 worldEnd,
		int colorRgb,
		float outerRadius,
		float coreRadius,
		BeamCoreProfile coreProfile,
		boolean firstPerson,
		Material material,
		float opacity
	) {
		drawWorldBeam(matrix, camera, worldStart, worldEnd, colorRgb, outerRadius, coreRadius, coreProfile, firstPerson, material, opacity, null);
	}

	public static void drawWorldBeam(
		Matrix4f matrix,
		class_243 camera,
		class_243 worldStart,
		class_243 worldEnd,
		int colorRgb,
		float outerRadius,
		float coreRadius,
		BeamCoreProfile coreProfile,
		boolean firstPerson,
		Material material,
		float opacity,
		class_243 preferredCrossSectionAxis
	) {
		if (!isEnabled()) return;
		// A null material is treated as STANDARD.
		Material selected = material == null ? Material.STANDARD : material;
		// First-person beams get a lighter bloom (4 passes, strength 0.30, spread 1.15) than other
		// beams (6 passes, 0.42, 1.75).
		int bloomPasses = firstPerson ? 4 : 6;
		float bloomStrength = firstPerson ? 0.30F : 0.42F;
		float bloomSpread = firstPerson ? 1.15F : 1.75F;
		if (selected == Material.NO_BLOOM) {
			bloomPasses = 0;
		}
		int bloomSides = 4;
		EnergyBeamRenderer.drawWorldFiskStyleBeam(
			matrix,
			bloomPasses > 0 ? BLOOM_CONSUMERS.getBuffer(BeamRenderLayers.fiskBeamBloom()) : null,
			BODY_CONSUMERS.getBuffer(BeamRenderLayers.fiskBeamBody()),
			HOT_CORE_CONSUMERS.getBuffer(BeamRenderLayers.fiskBeamHotCore()),
			DARK_CORE_CONSUMERS.getBuffer(BeamRenderLayers.fiskBeamDarkCore()),
			camera,
			worldStart,
			worldEnd,
			colorRgb,
			outerRadius,
			coreRadius,
			coreProfile,
			bloomPasses,
			bloomStrength,
			bloomSpread,
			-1,
			opacity,
			bloomSides,
			preferredCrossSectionAxis
		);
	}

	public static void drawCameraSpaceBeam(
		Matrix4f matrix,
		class_243 start,
		class_243 end,
		int colorRgb,
		float outerRadius,
		float coreRadius,
		BeamCoreProfile coreProfile
	) {
		drawCameraSpaceBeam(matrix, start, end, colorRgb, outerRadius, coreRadius, coreProfile, Material.STANDARD);
	}

	public static void drawCameraSpaceBeam(
		Matrix4f matrix,
		class_243 start,
		class_243 end,
		int colorRgb,
		float outerRadius,
		float coreRadius,
		BeamCoreProfile coreProfile,
		Material material
	) {
		// A zero camera vector means start and end are used as they are, already relative to the
		// camera. firstPerson=false selects the heavier bloom settings.
		drawWorldBeam(matrix, class_243.field_1353, start, end, colorRgb, outerRadius, coreRadius, coreProfile, false, material);
	}

	/**
	 * This overload always uses the 6-pass bloom with strength 0.42 and spread 1.75, opacity 1, 4
	 * bloom sides and no preferred axis. Because it writes to the caller's consumers, the caller
	 * must draw them.
	 */
	public static void drawCameraSpaceBeam(
		Matrix4f matrix,
		class_4597 consumers,
		class_243 start,
		class_243 end,
		int colorRgb,
		float outerRadius,
		float coreRadius,
		BeamCoreProfile coreProfile,
		Material material
	) {
		if (!isEnabled()) return;
		Material selected = material == null ? Material.STANDARD : material;
		int bloomPasses = selected == Material.NO_BLOOM ? 0 : 6;
		EnergyBeamRenderer.drawWorldFiskStyleBeam(
			matrix,
			bloomPasses > 0 ? consumers.getBuffer(BeamRenderLayers.fiskBeamBloom()) : null,
			consumers.getBuffer(BeamRenderLayers.fiskBeamBody()),
			consumers.getBuffer(BeamRenderLayers.fiskBeamHotCore()),
			consumers.getBuffer(BeamRenderLayers.fiskBeamDarkCore()),
			class_243.field_1353,
			start,
			end,
			colorRgb,
			outerRadius,
			coreRadius,
			coreProfile,
			bloomPasses,
			0.42F,
			1.75F,
			-1,
			1.0F,
			4,
			null
		);
	}

	public static void drawWorldPath(
		Matrix4f matrix,
		class_243 camera,
		List<class_243> worldPath,
		int colorRgb,
		float outerRadius,
		float coreRadius,
		BeamCoreProfile coreProfile
	) {
		// A null path, or a path with fewer than two points, draws nothing. N points draw N−1
		// separate segments, each with its own bloom.
		if (!isEnabled() || worldPath == null) return;
		for (int index = 1; index < worldPath.size(); index++) {
			drawWorldBeam(matrix, camera, worldPath.get(index - 1), worldPath.get(index), colorRgb, outerRadius, coreRadius, coreProfile, false, Material.STANDARD);
		}
	}

	/**
	 * Draws the four private providers in the order bloom, body, hot core, dark core. It must run
	 * after the world-beam calls of a frame, or their geometry is never shown.
	 */
	public static void flush() {
		if (!isEnabled()) return;
		BLOOM_CONSUMERS.method_22993();
		BODY_CONSUMERS.method_22993();
		HOT_CORE_CONSUMERS.method_22993();
		DARK_CORE_CONSUMERS.method_22993();
	}
}
