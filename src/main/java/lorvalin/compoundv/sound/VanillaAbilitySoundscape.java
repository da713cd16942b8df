/*
 * Maps each ability event to one or two vanilla sounds, or the mod's flight wind, with fixed
 * volume and pitch. Every sound goes through play, which forwards to SpatialAbilityAudio.point
 * under one category. The audible radius grows with volume, so louder cues reach farther. Methods
 * that take an intensity, a progress or a speed scale volume or pitch from it. Nothing here holds
 * state, so callers decide timing and repetition.
 */
package lorvalin.compoundv.sound;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;

/**
 * Server-side spatialization table for the abilities' supporting cues.
 */
public final class VanillaAbilitySoundscape {
	private VanillaAbilitySoundscape() {
	}

	/**
	 * Two layers play at one origin, each as its own point broadcast with its own radius: 0.42
	 * gives 43.12 and 0.62 gives 50.32.
	 */
	public static void laserStart(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_38831, 0.42F, 1.65F);
		play(world, origin, class_3417.field_14891, 0.62F, 1.80F);
	}

	public static void laserSustain(class_3218 world, class_243 origin, int intensity, boolean ambientLayer) {
		// Intensity is divided by 10 and clamped to 0.1..1. An intensity of 5 gives strength 0.5,
		// volume 0.25 and pitch 1.425, zero or less still plays at strength 0.1, and 10 or more
		// saturates.
		float strength = class_3532.method_15363(intensity / 10.0F, 0.1F, 1.0F);
		play(world, origin, class_3417.field_14880, 0.18F + strength * 0.14F, 1.15F + strength * 0.55F);
		if (ambientLayer) {
			play(world, origin, class_3417.field_15045, 0.12F + strength * 0.10F, 1.05F + strength * 0.35F);
		}
	}

	public static void laserStop(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_19198, 0.46F, 1.25F);
		play(world, origin, class_3417.field_19344, 0.42F, 1.55F);
	}

	/**
	 * The acquire cue is split across two positions, a louder layer at the hand and a quiet one at
	 * the target.
	 */
	public static void grabAcquire(class_3218 world, class_243 hand, class_243 target) {
		play(world, hand, class_3417.field_38078, 0.50F, 1.45F);
		play(world, target, class_3417.field_14858, 0.18F, 1.75F);
	}

	public static void grabHoldPulse(class_3218 world, class_243 target) {
		play(world, target, class_3417.field_38068, 0.12F, 1.35F);
	}

	public static void grabDrop(class_3218 world, class_243 target) {
		play(world, target, class_3417.field_19344, 0.20F, 1.70F);
	}

	/**
	 * Both throw layers play at the target: a loud low-pitched hit and a quieter, higher one.
	 */
	public static void grabThrow(class_3218 world, class_243 target) {
		play(world, target, class_3417.field_14999, 0.68F, 0.90F);
		play(world, target, class_3417.field_14649, 0.28F, 1.25F);
	}

	public static void groundPoundWindup(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_38831, 0.32F, 0.72F);
	}

	public static void groundPoundAccent(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_15047.comp_349(), 0.50F, 0.55F);
	}

	public static void clapWindup(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_38831, 0.24F, 1.40F);
	}

	public static void clapAccent(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_14891, 0.42F, 1.75F);
	}

	public static void homingMarkAcquire(class_3218 world, class_243 target) {
		play(world, target, class_3417.field_14891, 0.48F, 1.65F);
		play(world, target, class_3417.field_14967, 0.14F, 1.70F);
	}

	public static void homingMarkCancel(class_3218 world, class_243 target) {
		play(world, target, class_3417.field_19344, 0.24F, 1.55F);
	}

	public static void bloodCompressionStart(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_23116, 0.52F, 0.80F);
		play(world, origin, class_3417.field_38078, 0.24F, 1.20F);
	}

	/**
	 * Progress is clamped to 0..1, which maps volume to 0.10..0.28 and pitch to 0.65..1.40, so 0.5
	 * plays at 0.19 and 1.025.
	 */
	public static void bloodCompressionLoop(class_3218 world, class_243 origin, float progress) {
		float p = class_3532.method_15363(progress, 0.0F, 1.0F);
		play(world, origin, class_3417.field_15045, 0.10F + p * 0.18F, 0.65F + p * 0.75F);
	}

	public static void bloodCompressionMilestone(class_3218 world, class_243 origin, float progress) {
		// Unlike the loop, this method does not clamp progress. At 1 the cue plays at volume 0.53
		// and pitch 1.70, and larger values keep raising both.
		play(world, origin, class_3417.field_14891, 0.35F + progress * 0.18F, 0.80F + progress * 0.90F);
	}

	public static void bloodLowCompressionShatter(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_15081, 0.38F, 1.80F);
	}

	public static void bloodPulseRelease(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_15231, 0.58F, 1.50F);
	}

	public static void bloodBeamRelease(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_38830, 0.42F, 1.35F);
		play(world, origin, class_3417.field_19344, 0.34F, 1.75F);
	}

	public static void bloodBeamSustain(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_14880, 0.18F, 0.72F);
	}

	public static void tendrilReelStart(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_38078, 0.42F, 0.95F);
	}

	public static void tendrilReelLoop(class_3218 world, class_243 origin, float progress) {
		// Progress is clamped to 0..1, so pitch runs from 0.85 at zero progress to 1.50 at full,
		// while volume stays at 0.24.
		play(world, origin, class_3417.field_38078, 0.24F, 0.85F + class_3532.method_15363(progress, 0.0F, 1.0F) * 0.65F);
	}

	public static void tendrilRelease(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_14949, 0.26F, 0.75F);
	}

	public static void tendrilRecallStart(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_38078, 0.44F, 0.72F);
	}

	public static void tendrilRecallEnd(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_19198, 0.32F, 1.30F);
	}

	public static void necromancerSummonStart(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_23116, 0.48F, 0.70F);
		play(world, origin, class_3417.field_14858, 0.20F, 0.80F);
	}

	public static void necromancerSummonExecute(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_14879, 0.42F, 0.75F);
		play(world, origin, class_3417.field_14898, 0.18F, 1.25F);
	}

	public static void necromancerDismissStart(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_38078, 0.36F, 0.65F);
	}

	public static void necromancerDismissExecute(class_3218 world, class_243 origin) {
		// Dismiss reuses the summon execute sound with lower volume and pitch, adding a different
		// second layer.
		play(world, origin, class_3417.field_14879, 0.36F, 0.55F);
		play(world, origin, class_3417.field_19344, 0.30F, 0.80F);
	}

	public static void necromancerConsumeStart(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_43154, 0.40F, 0.75F);
		play(world, origin, class_3417.field_14627, 0.16F, 1.65F);
	}

	public static void necromancerConsumeComplete(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_14891, 0.35F, 1.45F);
	}

	public static void flightStart(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_14869, 0.34F, 1.25F);
		play(world, origin, class_3417.field_14702, 0.16F, 1.70F);
	}

	public static void flightLoop(class_3218 world, class_243 origin, double speed) {
		// Speed is divided by 4 and clamped to 0..1, so pitch spans 0.80..1.30. A speed of 2 gives
		// 1.05, and volume 0.10 gives a radius of 31.6.
		play(world, origin, ModSounds.FLIGHT_WIND, 0.10F, (float) (0.80D + class_3532.method_15350(speed / 4.0D, 0.0D, 1.0D) * 0.50D));
	}

	/**
	 * Stop reuses the flightStart sound, only quieter and lower at 0.24 and 0.72.
	 */
	public static void flightStop(class_3218 world, class_243 origin) {
		play(world, origin, class_3417.field_14869, 0.24F, 0.72F);
	}

	private static void play(class_3218 world, class_243 origin, class_3414 sound, float volume, float pitch) {
		// Radius is 28 plus 36 per unit of volume, with negative volume counted as 0, so a 0.50
		// cue reaches 46 blocks. A null world, origin or sound makes point return without sending
		// anything.
		SpatialAbilityAudio.point(world, origin, sound, class_3419.field_15248, volume, pitch, 28.0D + Math.max(0.0F, volume) * 36.0D);
	}
}
