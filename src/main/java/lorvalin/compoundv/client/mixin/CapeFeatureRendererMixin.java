/*
 * Replaces the cape render pass for players whose player-animator animation is active, so the cape
 * follows the animated body and torso. If the animation is inactive or any early player check
 * fails, the injection returns before touching the matrix stack, and the original render runs
 * unchanged. Otherwise it builds the torso rotation from the "body" transform, the body and torso
 * bends and the torso part's angles. It turns the cape's interpolated offset from the player into
 * lag angles, poses a pushed matrix, draws the cape model itself and cancels the original. Lag
 * stays zero while any of the four power clients reports sprint flight, so the cape then hangs at
 * its base angle.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.jetstreak.JetstreakClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;
import lorvalin.compoundv.jetstreak.JetstreakNetworking;
import lorvalin.compoundv.laser.LaserVisionNetworking;
import lorvalin.compoundv.starlight.StarlightNetworking;
import lorvalin.compoundv.stormfront.StormfrontNetworking;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.impl.animation.IBendHelper;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1304;
import net.minecraft.class_1664;
import net.minecraft.class_1802;
import net.minecraft.class_1921;
import net.minecraft.class_3532;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;
import net.minecraft.class_7833;
import net.minecraft.class_972;

import org.joml.Quaternionf;
import org.joml.Vector3f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_972.class)
public abstract class CapeFeatureRendererMixin extends class_3887<class_742, class_591<class_742>> {
	/**
	 * Fallback passed to get3DTransform for the "body" rotation.
	 */
	private static final Vec3f ZERO = Vec3f.ZERO;

	protected CapeFeatureRendererMixin(class_3883<class_742, class_591<class_742>> context) {
		super(context);
	}

	@Inject(
		method = "render(Lnet/minecraft/client/util/math/MatrixStack;Lnet/minecraft/client/render/VertexConsumerProvider;ILnet/minecraft/client/network/AbstractClientPlayerEntity;FFFFFF)V",
		at = @At("HEAD"),
		cancellable = true
	)
	private void compoundv$renderAnimatedCape(class_4587 matrices, class_4597 consumers, int light, class_742 player, float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch, CallbackInfo ci) {
		// The cast relies on the player animator library adding IAnimatedPlayer to players.
		AnimationApplier animation = ((IAnimatedPlayer) player).playerAnimator_getAnimation();
		if (!animation.isActive()) return;
		// Every return here happens before the push at the bottom and leaves ci uncancelled, so
		// the original cape render still runs for these players.
		if (!player.method_3125() || player.method_5767() || !player.method_7348(class_1664.field_7559) || player.method_3119() == null || player.method_6118(class_1304.field_6174).method_31574(class_1802.field_8833)) return;
		class_630 torso = method_17165().field_3391;
		{
			Vec3f rootRotation = animation.get3DTransform("body", TransformType.ROTATION, ZERO);
			Pair<Float, Float> bodyBend = animation.getBend("body");
			Pair<Float, Float> torsoBend = animation.getBend("torso");
			// Composed as root × body bend × torso angles × torso bend; mul and rotateAxis both
			// multiply on the right, so each later term acts in the frame of the earlier ones and
			// reordering these lines changes the pose.
			Quaternionf poseRotation = rotation(rootRotation);
			appendBend(poseRotation, bodyBend);
			poseRotation.mul(new Quaternionf().rotationZYX(torso.field_3674, torso.field_3675, torso.field_3654));
			appendBend(poseRotation, torsoBend);

			float bodyYaw = class_3532.method_17821(tickDelta, player.field_6220, player.field_6283);
			// Sine and negated cosine of the interpolated body yaw, used to turn the world-space
			// offset into the body's yaw frame.
			double yawSin = (double) class_3532.method_15374(bodyYaw * (float) (Math.PI / 180.0));
			double negativeYawCos = -(double) class_3532.method_15362(bodyYaw * (float) (Math.PI / 180.0));
			float verticalLag = 0.0F;
			float backwardsLag = 0.0F;
			float sidewaysLag = 0.0F;
			if (!isSuperflight(player)) {
				// Each component is the interpolated cape position minus the interpolated player
				// position on one axis.
				double capeX = class_3532.method_16436(tickDelta, player.field_7524, player.field_7500) - class_3532.method_16436(tickDelta, player.field_6014, player.method_23317());
				double capeY = class_3532.method_16436(tickDelta, player.field_7502, player.field_7521) - class_3532.method_16436(tickDelta, player.field_6036, player.method_23318());
				double capeZ = class_3532.method_16436(tickDelta, player.field_7522, player.field_7499) - class_3532.method_16436(tickDelta, player.field_5969, player.method_23321());
				// With yaw 0, yawSin is 0 and negativeYawCos is -1, so the offset (dx, dy, dz)
				// becomes (-dx, dy, -dz).
				Vector3f localLag = new Vector3f((float) (capeX * negativeYawCos - capeZ * yawSin), (float) capeY, (float) (capeX * yawSin + capeZ * negativeYawCos));
				poseRotation.invert().transform(localLag);
				// Scaled and clamped to degrees: capeZ of -0.5 at yaw 0 with no animation gives z
				// = 0.5, so backwardsLag = 50; x = 0.3 gives 30, clamped to 20.
				verticalLag = class_3532.method_15363(localLag.y * 10.0F, -6.0F, 32.0F);
				backwardsLag = class_3532.method_15363(localLag.z * 100.0F, 0.0F, 150.0F);
				sidewaysLag = class_3532.method_15363(localLag.x * 100.0F, -20.0F, 20.0F);
				float stride = class_3532.method_16439(tickDelta, player.field_7505, player.field_7483);
				// up.y of the root-rotated up vector is near 1 when upright and near 0 when the
				// root rotation lays the body flat, so the bob below fades as the body tips.
				Vector3f animatedUp = rotation(rootRotation).transform(new Vector3f(0.0F, 1.0F, 0.0F));
				float uprightAmount = class_3532.method_15363(Math.abs(animatedUp.y), 0.0F, 1.0F);
				// Adds a sine bob of up to 32 degrees, scaled by stride and by uprightAmount.
				verticalLag += class_3532.method_15374(class_3532.method_16439(tickDelta, player.field_6039, player.field_5973) * 6.0F) * 32.0F * stride * uprightAmount;
				if (player.method_18276()) verticalLag += 25.0F;
			}
			// Paired with the pop after drawing, so the stack is balanced only on this path.
			matrices.method_22903();
			torso.method_22703(matrices);
			IBendHelper.rotateMatrixStack(matrices, torsoBend);
			// Shifts by 7/56 = 0.125 units along Z before the rotations.
			matrices.method_46416(0.0F, 0.0F, (float) (7.0 / 56.0));
			// Base tilt of 6 degrees plus half the backward lag plus the vertical lag;
			// backwardsLag 50 and verticalLag 0 give 31 degrees.
			matrices.method_22907(class_7833.field_40714.rotationDegrees(6.0F + backwardsLag / 2.0F + verticalLag));
			matrices.method_22907(class_7833.field_40718.rotationDegrees(sidewaysLag / 2.0F));
			matrices.method_22907(class_7833.field_40716.rotationDegrees(180.0F - sidewaysLag / 2.0F));
		}
		class_4588 vertices = consumers.getBuffer(class_1921.method_23572(player.method_3119()));
		// method_3119() was checked non-null above, so the buffer lookup always has a texture.
		method_17165().method_2823(matrices, vertices, light, class_4608.field_21444);
		matrices.method_22909();
		// Cancelling stops the original method from drawing a second cape.
		ci.cancel();
	}

	/**
	 * rotationZYX takes the Z, Y and X angles in that order, so the vector's components are passed
	 * reversed.
	 */
	private static Quaternionf rotation(Vec3f rotation) {
		return new Quaternionf().rotationZYX(rotation.getZ(), rotation.getY(), rotation.getX());
	}

	/**
	 * Short-circuits on the first of the four flight clients whose visual mode counts as sprint
	 * flight.
	 */
	private static boolean isSuperflight(class_742 player) {
		return LaserVisionNetworking.isSprintFlight(LaserVisionClient.getFlightVisualMode(player)) || StarlightNetworking.isSprintFlight(StarlightClient.getFlightVisualMode(player)) || JetstreakNetworking.isSprintFlight(JetstreakClient.getFlightVisualMode(player)) || StormfrontNetworking.isSprintFlight(StormfrontClient.getFlightVisualMode(player));
	}

	/**
	 * Bend pair: the left value picks an axis in the XZ plane, (cos(-left), 0, sin(-left)), and
	 * the right value is the angle about it; left 0 gives the X axis.
	 */
	private static void appendBend(Quaternionf rotation, Pair<Float, Float> bend) {
		float axis = -bend.getLeft();
		rotation.rotateAxis(bend.getRight(), class_3532.method_15362(axis), 0.0F, class_3532.method_15374(axis));
	}
}
