/*
 * Saves the entity fields that a renderer reads, writes a MobAfterimageSnapshot over them, and
 * puts the saved values back. The expected order is capture, then apply, then rendering, then
 * restore, all on the same entity. capture stores position, previous and last-render coordinates,
 * yaw and pitch pairs, age and, through LivingState, body and head yaw, pose, movement flags, limb
 * animator, leaning, hand swing and item use. apply covers the same fields, and restore writes
 * back exactly what capture read.
 */
package lorvalin.compoundv.client.speed;

import lorvalin.compoundv.client.mixin.LimbAnimatorAccessor;
import lorvalin.compoundv.client.mixin.LivingEntityAfterimageAccessor;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4050;

@Environment(EnvType.CLIENT)
final class MobRenderState {
	private final class_243 position;
	private final double prevX;
	private final double prevY;
	private final double prevZ;
	private final double lastRenderX;
	private final double lastRenderY;
	private final double lastRenderZ;
	private final float prevYaw;
	private final float yaw;
	private final float prevPitch;
	private final float pitch;
	private final int age;
	private final LivingState living;

	private MobRenderState(class_1309 entity) {
		this.position = entity.method_19538();
		this.prevX = entity.field_6014;
		this.prevY = entity.field_6036;
		this.prevZ = entity.field_5969;
		this.lastRenderX = entity.field_6038;
		this.lastRenderY = entity.field_5971;
		this.lastRenderZ = entity.field_5989;
		this.prevYaw = entity.field_5982;
		this.yaw = entity.method_36454();
		this.prevPitch = entity.field_6004;
		this.pitch = entity.method_36455();
		this.age = entity.field_6012;
		this.living = LivingState.capture(entity);
	}

	static MobRenderState capture(class_1309 entity) {
		return new MobRenderState(entity);
	}

	void apply(class_1309 entity, MobAfterimageSnapshot snapshot) {
		// Previous, last-render and current coordinates all get the snapshot position, so
		// interpolating between them yields the same point for any tickDelta.
		entity.field_6014 = snapshot.position().field_1352;
		entity.field_6036 = snapshot.position().field_1351;
		entity.field_5969 = snapshot.position().field_1350;
		entity.field_6038 = snapshot.position().field_1352;
		entity.field_5971 = snapshot.position().field_1351;
		entity.field_5989 = snapshot.position().field_1350;
		// The position itself is set through method_23327 with the same three coordinates.
		entity.method_23327(snapshot.position().field_1352, snapshot.position().field_1351, snapshot.position().field_1350);
		// Each previous/current rotation pair is set to one value, for the same reason as the
		// coordinates: interpolation cannot drift away from the snapshot pose.
		entity.field_5982 = snapshot.yaw();
		entity.method_36456(snapshot.yaw());
		entity.field_6004 = snapshot.pitch();
		entity.method_36457(snapshot.pitch());
		// The age field is an int, so the snapshot's animation age is converted with
		// class_3532.method_15375.
		entity.field_6012 = class_3532.method_15375(snapshot.animationAge());
		entity.field_6220 = snapshot.bodyYaw();
		entity.field_6283 = snapshot.bodyYaw();
		entity.field_6259 = snapshot.headYaw();
		entity.field_6241 = snapshot.headYaw();
		entity.method_18380(snapshot.pose());
		entity.method_5660(snapshot.sneaking());
		entity.method_5728(snapshot.sprinting());
		entity.method_5796(snapshot.swimming());

		LimbAnimatorAccessor limb = (LimbAnimatorAccessor) entity.field_42108;
		limb.compoundv$setPreviousSpeed(snapshot.previousLimbSpeed());
		limb.compoundv$setSpeed(snapshot.limbSpeed());
		limb.compoundv$setPosition(snapshot.limbPosition());

		LivingEntityAfterimageAccessor accessor = (LivingEntityAfterimageAccessor) entity;
		accessor.compoundv$setPreviousLeaningPitch(snapshot.previousLeaningPitch());
		accessor.compoundv$setLeaningPitch(snapshot.leaningPitch());
		accessor.compoundv$setPreviousHandSwingProgress(snapshot.previousHandSwingProgress());
		accessor.compoundv$setHandSwingProgress(snapshot.handSwingProgress());
		accessor.compoundv$setHandSwinging(snapshot.handSwinging());

		// When the snapshot was using an item, method_6019 runs first and the remaining use time
		// is set afterwards, so the snapshot's time is the value left in place.
		if (snapshot.usingItem()) {
			entity.method_6019(snapshot.activeHand());
			accessor.compoundv$setItemUseTimeLeft(snapshot.itemUseTimeLeft());
		} else {
			entity.method_6021();
		}
	}

	void restore(class_1309 entity) {
		// Position goes first and the previous and last-render fields are written after it, so
		// their saved values are the ones that remain whatever method_23327 itself writes.
		entity.method_23327(this.position.field_1352, this.position.field_1351, this.position.field_1350);
		entity.field_6014 = this.prevX;
		entity.field_6036 = this.prevY;
		entity.field_5969 = this.prevZ;
		entity.field_6038 = this.lastRenderX;
		entity.field_5971 = this.lastRenderY;
		entity.field_5989 = this.lastRenderZ;
		entity.field_5982 = this.prevYaw;
		entity.method_36456(this.yaw);
		entity.field_6004 = this.prevPitch;
		entity.method_36457(this.pitch);
		entity.field_6012 = this.age;
		// Living state is restored last, after position, rotation and age are back.
		this.living.restore(entity);
	}

	/**
	 * Unlike apply, which writes one snapshot value into both halves of each body and head yaw
	 * pair, this record keeps the previous and current values separately so restore can reinstate
	 * them exactly.
	 */
	@Environment(EnvType.CLIENT)
	private record LivingState(
		float prevBodyYaw,
		float bodyYaw,
		float prevHeadYaw,
		float headYaw,
		class_4050 pose,
		boolean sneaking,
		boolean sprinting,
		boolean swimming,
		float previousLimbSpeed,
		float limbSpeed,
		float limbPosition,
		float previousLeaningPitch,
		float leaningPitch,
		float previousHandSwingProgress,
		float handSwingProgress,
		boolean handSwinging,
		boolean usingItem,
		class_1268 activeHand,
		int itemUseTimeLeft
	) {
		static LivingState capture(class_1309 entity) {
			LimbAnimatorAccessor limb = (LimbAnimatorAccessor) entity.field_42108;
			LivingEntityAfterimageAccessor accessor = (LivingEntityAfterimageAccessor) entity;
			return new LivingState(
				entity.field_6220,
				entity.field_6283,
				entity.field_6259,
				entity.field_6241,
				entity.method_18376(),
				entity.method_5715(),
				entity.method_5624(),
				entity.method_5681(),
				limb.compoundv$getPreviousSpeed(),
				limb.compoundv$getSpeed(),
				limb.compoundv$getPosition(),
				accessor.compoundv$getPreviousLeaningPitch(),
				accessor.compoundv$getLeaningPitch(),
				accessor.compoundv$getPreviousHandSwingProgress(),
				accessor.compoundv$getHandSwingProgress(),
				accessor.compoundv$isHandSwinging(),
				entity.method_6115(),
				entity.method_6058(),
				entity.method_6014()
			);
		}

		void restore(class_1309 entity) {
			entity.field_6220 = this.prevBodyYaw;
			entity.field_6283 = this.bodyYaw;
			entity.field_6259 = this.prevHeadYaw;
			entity.field_6241 = this.headYaw;
			entity.method_18380(this.pose);
			entity.method_5660(this.sneaking);
			entity.method_5728(this.sprinting);
			entity.method_5796(this.swimming);

			LimbAnimatorAccessor limb = (LimbAnimatorAccessor) entity.field_42108;
			limb.compoundv$setPreviousSpeed(this.previousLimbSpeed);
			limb.compoundv$setSpeed(this.limbSpeed);
			limb.compoundv$setPosition(this.limbPosition);
			LivingEntityAfterimageAccessor accessor = (LivingEntityAfterimageAccessor) entity;
			accessor.compoundv$setPreviousLeaningPitch(this.previousLeaningPitch);
			accessor.compoundv$setLeaningPitch(this.leaningPitch);
			accessor.compoundv$setPreviousHandSwingProgress(this.previousHandSwingProgress);
			accessor.compoundv$setHandSwingProgress(this.handSwingProgress);
			accessor.compoundv$setHandSwinging(this.handSwinging);

			// Mirrors the item-use branch in apply, so an entity that was not using an item ends
			// up with item use stopped again through method_6021.
			if (this.usingItem) {
				entity.method_6019(this.activeHand);
				accessor.compoundv$setItemUseTimeLeft(this.itemUseTimeLeft);
			} else {
				entity.method_6021();
			}
		}
	}
}
