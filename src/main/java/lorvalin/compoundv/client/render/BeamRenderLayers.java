/*
 * Builds the beam and blood layers from the shared colour program and main-target phase taken from
 * AbilityRenderLayers. The four beam layers differ only in name, size argument, the phase passed
 * to method_23615 and, for the dark core, the one passed to method_23616. The blood decal is built
 * with this class's own constructor: its start and end callbacks apply a fixed phase array, which
 * also contains the main-target phase. Several accessors return the same instance.
 */
package lorvalin.compoundv.client.render;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1921;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_4668;

/** Beam and blood material layers drawn through the explicit main target. */
@Environment(EnvType.CLIENT)
public final class BeamRenderLayers extends class_1921 {
	/**
	 * Differs from FISK_BEAM_HOT_CORE only in name and its larger size argument.
	 */
	private static final class_1921 FISK_BEAM_BLOOM = class_1921.method_24049("compoundv_fisk_beam_bloom", class_290.field_1576, class_293.class_5596.field_27382, 8_192, false, true,
			class_1921.class_4688.method_23598().method_34578(AbilityRenderLayers.abilityColorProgram()).method_23615(field_21367)
					.method_23603(field_21345).method_23616(field_21350).method_23610(AbilityRenderLayers.explicitMainTarget()).method_23617(false));

	private static final class_1921 FISK_BEAM_BODY = class_1921.method_24049("compoundv_fisk_beam_body", class_290.field_1576, class_293.class_5596.field_27382, 4_096, false, true,
			class_1921.class_4688.method_23598().method_34578(AbilityRenderLayers.abilityColorProgram()).method_23615(field_21370)
					.method_23603(field_21345).method_23616(field_21350).method_23610(AbilityRenderLayers.explicitMainTarget()).method_23617(false));

	private static final class_1921 FISK_BEAM_HOT_CORE = class_1921.method_24049("compoundv_fisk_beam_hot_core", class_290.field_1576, class_293.class_5596.field_27382, 4_096, false, true,
			class_1921.class_4688.method_23598().method_34578(AbilityRenderLayers.abilityColorProgram()).method_23615(field_21367)
					.method_23603(field_21345).method_23616(field_21350).method_23610(AbilityRenderLayers.explicitMainTarget()).method_23617(false));

	/**
	 * Same as FISK_BEAM_BODY except field_21349 in place of field_21350 for method_23616.
	 */
	private static final class_1921 FISK_BEAM_DARK_CORE = class_1921.method_24049("compoundv_fisk_beam_dark_core", class_290.field_1576, class_293.class_5596.field_27382, 4_096, false, true,
			class_1921.class_4688.method_23598().method_34578(AbilityRenderLayers.abilityColorProgram()).method_23615(field_21370)
					.method_23603(field_21345).method_23616(field_21349).method_23610(AbilityRenderLayers.explicitMainTarget()).method_23617(false));

	/**
	 * Order matters: setBloodDecalPhases runs these from first to last on start and from last to
	 * first on end, so moving an entry changes both orders.
	 */
	private static final class_4668[] BLOOD_DECAL_PHASES = {
		field_29441, field_21377, field_21370, field_21348, field_21345, field_21383,
		field_21379, AbilityRenderLayers.explicitMainTarget(), field_21350
	};
	/**
	 * Uses field_20888 as its format, and its last flag is false, unlike the builder-made layers.
	 */
	private static final class_1921 BLOOD_DECAL = new BeamRenderLayers("compoundv_blood_decal",
			class_290.field_20888, class_293.class_5596.field_27382, 2_048, false, false,
			() -> setBloodDecalPhases(true), () -> setBloodDecalPhases(false));

	/**
	 * Private, so the only instance is BLOOD_DECAL; the two Runnables are passed straight through
	 * as the layer's start and end callbacks.
	 */
	private BeamRenderLayers(String name, class_293 format, class_293.class_5596 mode, int expectedBuffer,
							 boolean crumbling, boolean sorting, Runnable start, Runnable end) {
		super(name, format, mode, expectedBuffer, crumbling, sorting, start, end);
	}

	/**
	 * Returns the same instance as fiskBeamDarkCore.
	 */
	public static class_1921 darkCore() {
		return FISK_BEAM_DARK_CORE;
	}

	public static class_1921 fiskBeamBloom() {
		return FISK_BEAM_BLOOM;
	}

	/** Blood shares the beam body material. */
	public static class_1921 bloodMaterial() {
		// Callers that change one material change the other, because both accessors return
		// FISK_BEAM_BODY.
		return FISK_BEAM_BODY;
	}

	public static class_1921 bloodDecal() {
		return BLOOD_DECAL;
	}

	// Phases are set up in order and torn down in reverse.
	private static void setBloodDecalPhases(boolean start) {
		if (start) for (class_4668 phase : BLOOD_DECAL_PHASES) phase.method_23516();
		else for (int phase = BLOOD_DECAL_PHASES.length - 1; phase >= 0; phase--) BLOOD_DECAL_PHASES[phase].method_23518();
	}

	public static class_1921 fiskBeamBody() {
		return FISK_BEAM_BODY;
	}

	public static class_1921 fiskBeamHotCore() {
		return FISK_BEAM_HOT_CORE;
	}

	public static class_1921 fiskBeamDarkCore() {
		return FISK_BEAM_DARK_CORE;
	}
}
