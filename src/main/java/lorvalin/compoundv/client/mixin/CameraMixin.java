/*
 * Adjusts the camera during update. The distance passed to clipToSpace is multiplied by the
 * focused entity's EntitySizeManager scale. At the TAIL of update, effects are layered in a fixed
 * order. Sandevistan dilation first replaces the first-person position, and the Hughie offset is
 * added next. Screen shake then adds rotation, followed by a position offset computed from that
 * new rotation. Last, the flight bank rolls the view. The bank state lives in two unique fields
 * that persist across calls, so it eases by elapsed ticks rather than per frame.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.effect.ScreenShakeClient;
import lorvalin.compoundv.client.hughie.HughieSmoothCamera;
import lorvalin.compoundv.client.jetstreak.JetstreakClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.passive.CompoundPassivesData;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;
import lorvalin.compoundv.jetstreak.JetstreakNetworking;
import lorvalin.compoundv.laser.LaserVisionNetworking;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.starlight.StarlightNetworking;
import lorvalin.compoundv.stormfront.StormfrontNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1922;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_4184;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.Shadow;
import org.spongepowered.asm.mixin.Unique;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Constant;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.ModifyConstant;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Scales the third-person camera distance with the focused entity's size and applies camera
 * effects (dilated position, smooth offset, screen shake and flight banking).
 *
 * <p>Vanilla's collision sample offset is 0.1 blocks; it is scaled by the entity's scale (clamped
 * to 0.02..1) so small bodies probe a proportionally shorter range. Only the sample offset is
 * modified, not the result.
 */
@Environment(EnvType.CLIENT)
@Mixin(class_4184.class)
public abstract class CameraMixin {
	@Shadow
	private class_1297 field_18711;

	@Shadow
	protected abstract void method_19325(float yaw, float pitch);

	@Shadow
	public abstract float method_19330();

	@Shadow
	public abstract float method_19329();

	@Shadow
	public abstract class_243 method_19326();

	@Shadow
	protected abstract void method_19327(double x, double y, double z);

	// smoothed bank angle and the time it was last updated
	@Unique private float compoundv$flightBank;
	/**
	 * Holds field_6012 + tickDelta from the previous update; the gap to the current call drives
	 * the bank easing.
	 */
	@Unique private float compoundv$lastBankTime;

	@ModifyArg(
		method = "update",
		at = @At(value = "INVOKE", target = "Lnet/minecraft/client/render/Camera;clipToSpace(D)D"),
		index = 0
	)
	private double compoundv$scaleThirdPersonDistance(double distance) {
		// Scale 0.5 halves the requested distance before clipping; unlike the sample offset, this
		// factor is not clamped.
		return distance * EntitySizeManager.scale(this.field_18711);
	}

	@ModifyConstant(method = "clipToSpace", constant = @Constant(floatValue = 0.1F))
	private float compoundv$scaleThirdPersonCollisionSample(float vanillaSampleOffset) {
		float scale = EntitySizeManager.scale(this.field_18711);
		return vanillaSampleOffset * Math.max(0.02F, Math.min(1.0F, scale));
	}

	@Inject(method = "update", at = @At("TAIL"))
	private void compoundv$applyScreenShake(
		class_1922 area,
		class_1297 focusedEntity,
		boolean thirdPerson,
		boolean inverseView,
		float tickDelta,
		CallbackInfo callbackInfo) {
		// First person only. The position becomes SandevistanClient's render sample plus the eye
		// offset measured at the dilated delta, so the eye height is kept.
		if (!thirdPerson && SandevistanClient.isDilated(focusedEntity)) {
			float spatialDelta = SandevistanClient.tickDelta(focusedEntity, tickDelta);
			class_243 logicalBase = focusedEntity.method_30950(spatialDelta);
			class_243 eyeOffset = focusedEntity.method_5836(spatialDelta).method_1020(logicalBase);
			class_243 position = SandevistanClient.renderSample(focusedEntity, tickDelta)
				.position()
				.method_1019(eyeOffset);
			this.method_19327(position.field_1352, position.field_1351, position.field_1350);
		}

		// Runs after the dilation step, so this offset lands on top of whichever position was set.
		if (HughieSmoothCamera.isActive()) {
			class_243 offset = HughieSmoothCamera.getCameraOffset();
			class_243 currentPos = this.method_19326();
			this.method_19327(currentPos.field_1352 + offset.field_1352,
					currentPos.field_1351 + offset.field_1351,
					currentPos.field_1350 + offset.field_1350);
		}

		float yawOffset = ScreenShakeClient.yawOffset(tickDelta);
		float pitchOffset = ScreenShakeClient.pitchOffset(tickDelta);

		// When both shake offsets are exactly 0, rotation and position are left untouched.
		if (yawOffset != 0.0f || pitchOffset != 0.0f) {
			// The rotation is set first so positionOffset receives the shaken yaw and pitch.
			this.method_19325(this.method_19330() + yawOffset, this.method_19329() + pitchOffset);

			class_243 shakeOffset = ScreenShakeClient.positionOffset(
				tickDelta,
				this.method_19330(),
				this.method_19329()
			);
			class_243 currentPos = this.method_19326();
			this.method_19327(
				currentPos.field_1352 + shakeOffset.field_1352,
				currentPos.field_1351 + shakeOffset.field_1351,
				currentPos.field_1350 + shakeOffset.field_1350
			);
		}

		// first person: roll the view toward the sideways drift during sprint flight
		float bankTarget = 0f;
		// The same ordinary and boosted test as AbstractClientPlayerEntityMixin.onTick, so banking
		// and the speed FOV switch on together.
		boolean ordinary = focusedEntity == class_310.method_1551().field_1724
			&& CompoundPassivesData.has(PassiveRegistry.FLIGHT.id());
		if (ordinary && (
			LaserVisionNetworking.isSprintFlight(LaserVisionClient.getFlightVisualMode(focusedEntity))
				|| StarlightNetworking.isSprintFlight(StarlightClient.getFlightVisualMode(focusedEntity))
				|| JetstreakNetworking.isSprintFlight(JetstreakClient.getFlightVisualMode(focusedEntity))
				|| StormfrontNetworking.isSprintFlight(StormfrontClient.getFlightVisualMode(focusedEntity))
		)) {
			class_243 motion = focusedEntity.method_18798();
			class_243 look = focusedEntity.method_5828(tickDelta);
			// Skips tiny vectors, where the angle would be unstable.
			if (motion.method_37268() > 0.01 && look.method_37268() > 0.0001) {
				// Uses only the field_1352 and field_1350 components. With look (0,0,1) and motion
				// (1,0,1), cross = 1 and dot = 1, so atan2 gives 45°; divided by 2.5 that is 18,
				// which is clamped to 12.
				double cross = motion.field_1352 * look.field_1350 - motion.field_1350 * look.field_1352;
				double dot = motion.field_1352 * look.field_1352 + motion.field_1350 * look.field_1350;
				bankTarget = (float)Math.max(-12.0, Math.min(12.0, Math.toDegrees(Math.atan2(cross, dot)) / 2.5));
			}
		}
		float bankTime = focusedEntity.field_6012 + tickDelta;
		// Clamping to 0..2 ticks keeps long gaps or a bankTime that goes backward from making the
		// bank jump.
		float elapsed = Math.max(0f, Math.min(2f, bankTime - compoundv$lastBankTime));
		compoundv$lastBankTime = bankTime;
		// Leaving the ordinary state snaps the bank straight to 0 instead of easing.
		if (!ordinary) compoundv$flightBank = 0f;
		// The easing factor is 1 - 0.65^elapsed, so it does not depend on frame rate: one tick
		// covers 35% of the gap, half a tick about 19%, and the two-tick cap about 58%.
		compoundv$flightBank += (bankTarget - compoundv$flightBank) * (float)(1.0 - Math.pow(0.65, elapsed));
		// The roll is applied via rotateZ on method_23767's result, in first person only.
		if (ordinary && !thirdPerson) {
			((class_4184)(Object)this).method_23767().rotateZ((float)Math.toRadians(compoundv$flightBank));
		}
	}
}
