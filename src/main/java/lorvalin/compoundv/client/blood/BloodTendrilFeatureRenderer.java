/*
 * Draws blood tendrils owned by a rendered player, starting at that player's animated hand. It
 * runs as an extra render layer on the player model. For each tendril entity within 160 blocks
 * whose owner id matches the player, it finds the hand in view space and rotates it back to
 * world-aligned axes around the camera. It then hands that start point and the tendril's
 * camera-relative render position to BloodTendrilGeometry. Both end points use the same
 * camera-relative frame, and drawing goes through a fresh matrix stack that holds only the camera
 * rotation.
 */
package lorvalin.compoundv.client.blood;

import lorvalin.compoundv.blood.BloodTendrilEntity;
import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.speed.SandevistanClient;

import com.mojang.blaze3d.systems.RenderSystem;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_3887;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_591;
import net.minecraft.class_630;
import net.minecraft.class_742;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/** Draws the player's blood tendrils from the animated hand to each tendril's current position. */
@Environment(EnvType.CLIENT)
public final class BloodTendrilFeatureRenderer extends class_3887<class_742, class_591<class_742>> {
	public BloodTendrilFeatureRenderer(class_3883<class_742, class_591<class_742>> context) {
		super(context);
	}

	@Override
	public void method_4199(class_4587 matrices, class_4597 consumers, int light, class_742 player, float limbAngle, float limbDistance, float tickDelta, float animationProgress, float headYaw, float headPitch) {
		// Skipped entirely when blood visual effects are disabled.
		if (!VisualEffectsConfig.get().blood) {
			return;
		}
		class_310 client = class_310.method_1551();
		// The client's own player is skipped when this options check holds, and other players
		// always draw.
		if (player == client.field_1724 && client.field_1690.method_31044().method_31034()) {
			return;
		}
		class_243 camera = client.field_1773.method_19418().method_19326();
		// The rotation is copied so later changes to RenderSystem's matrix cannot affect this
		// frame's math.
		Matrix3f stableWorldToView = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
		Matrix3f cameraRotationInverse = new Matrix3f(stableWorldToView).invert();
		// A fresh stack holding only the inverse camera rotation drops the player model's own
		// transforms, so the geometry can use camera-relative world coordinates.
		class_4587 viewSpace = new class_4587();
		viewSpace.method_22907(cameraRotationInverse.getNormalizedRotation(new Quaternionf()));
		class_238 search = player.method_5829().method_1014(160.0D);
		// Only tendrils whose owner id equals this player's entity id are drawn from this player's
		// hand.
		for (BloodTendrilEntity tendril : player.method_37908().method_8390(BloodTendrilEntity.class, search, candidate -> candidate.getOwnerEntityId() == player.method_5628())) {
			class_630 arm = tendril.isLeftHand() ? method_17165().field_27433 : method_17165().field_3401;
			class_243 handView = animatedHandInViewSpace(matrices, arm);
			// Rotating by the world-to-view matrix undoes the view rotation, so the hand point
			// becomes a camera-relative world offset like destination.
			class_243 origin = rotate(stableWorldToView, handView);
			// The tendril's render position is made camera-relative so it shares a frame with
			// origin.
			class_243 destination = SandevistanClient.renderPosition(tendril, tickDelta).method_1020(camera);
			BloodTendrilGeometry.draw(viewSpace, consumers, light, tendril, tickDelta, origin, destination);
			BloodTendrilGeometry.drawDebugMarkers(viewSpace, consumers, origin, destination);
		}
	}

	/** Returns the hand position in view space by applying the arm's model transform to the current matrix stack. */
	private static class_243 animatedHandInViewSpace(class_4587 matrices, class_630 arm) {
		matrices.method_22903();
		arm.method_22703(matrices);
		// The point is pushed 0.72 units along the arm's local y axis before being transformed.
		matrices.method_46416(0.0F, 0.72F, 0.0F);
		Vector3f position = matrices.method_23760().method_23761().transformPosition(new Vector3f());
		// The pop restores the caller's stack, so the player model keeps rendering with its own
		// transforms.
		matrices.method_22909();
		return new class_243(position.x(), position.y(), position.z());
	}

	/**
	 * Only rotation is applied, which fits turning direction-like offsets between frames.
	 */
	private static class_243 rotate(Matrix3f matrix, class_243 vector) {
		Vector3f rotated = matrix.transform((float) vector.field_1352, (float) vector.field_1351, (float) vector.field_1350, new Vector3f());
		return new class_243(rotated.x(), rotated.y(), rotated.z());
	}
}
