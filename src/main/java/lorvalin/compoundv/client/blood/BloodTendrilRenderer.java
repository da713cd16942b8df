/*
 * Renders blood tendril entities: it decides whether each one is visible, works out where it
 * attaches, and leaves the mesh to BloodTendrilGeometry. Both the visibility check and the render
 * method check the visual effects config and look up the owning living entity by id. Non-player
 * owners attach at BloodManipulationManager.handPosition, while the local player attaches at an
 * estimated hand point in front of the camera. The root is made relative to the tendril's
 * interpolated position and the tip is the zero vector, so the tube runs from the hand to the
 * tendril entity itself.
 */
package lorvalin.compoundv.client.blood;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blood.BloodManipulationManager;
import lorvalin.compoundv.blood.BloodTendrilEntity;
import lorvalin.compoundv.client.config.VisualEffectsConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4604;
import net.minecraft.class_5617;
import net.minecraft.class_897;

@Environment(EnvType.CLIENT)
public final class BloodTendrilRenderer extends class_897<BloodTendrilEntity> {
    private static final class_2960 TEXTURE = TheBoysMod.id("textures/entity/blood_tentacle.png");

    public BloodTendrilRenderer(class_5617.class_5618 context) {
        super(context);
        this.field_4673 = 0.0F;
    }

    @Override
    public boolean method_3933(BloodTendrilEntity entity, class_4604 frustum, double x, double y, double z) {
        // Returning false here skips the entity entirely, whatever the frustum says.
        if (!VisualEffectsConfig.get().blood) {
            return false;
        }
        class_310 client = class_310.method_1551();
        class_1297 owner = entity.method_37908().method_8469(entity.getOwnerEntityId());
        // An owner id that no longer resolves, or that resolves to a non-living entity, hides the
        // tendril.
        if (!(owner instanceof class_1309)) {
            return false;
        }
        // Player-owned tendrils are only drawn for the local player in first person.
        return !(owner instanceof class_1657)
            || client.field_1724 != null && owner == client.field_1724
                && client.field_1690.method_31044().method_31034();
    }

    @Override
    public void method_3936(BloodTendrilEntity entity, float yaw, float tickDelta, class_4587 matrices,
                            class_4597 providers, int light) {
        if (!VisualEffectsConfig.get().blood) {
            return;
        }

        class_310 client = class_310.method_1551();
        class_1297 owner = entity.method_37908().method_8469(entity.getOwnerEntityId());
        if (!(owner instanceof class_1309 livingOwner)) {
            return;
        }

        class_243 root;
        if (owner instanceof class_1657 player) {
            // First-person view has no body model to attach to,
            // so an approximate hand position in front of the camera is used instead.
            if (player != client.field_1724 || !client.field_1690.method_31044().method_31034()) {
                return;
            }
            root = firstPersonHand(owner, entity.isLeftHand(), tickDelta);
        } else {
            root = BloodManipulationManager.handPosition(livingOwner, entity.isLeftHand());
        }

        // The pose stack is centred on the tendril entity, so subtracting its partial-tick
        // position moves the root into that local frame.
        root = root.method_1020(entity.method_30950(tickDelta));

        // Passing the zero vector as the tip anchors the far end at the entity's own position.
        BloodTendrilGeometry.draw(matrices, providers, light, entity, tickDelta, root, class_243.field_1353);
    }

    @Override
    public class_2960 method_3931(BloodTendrilEntity entity) {
        return TEXTURE;
    }

    private static class_243 firstPersonHand(class_1297 owner, boolean leftHand, float tickDelta) {
        class_310 client = class_310.method_1551();
        class_243 forward = owner.method_5828(tickDelta).method_1029();
        // Flattening the look vector keeps the sideways offset level when the camera pitches;
        // looking straight up or down leaves no horizontal part, so +Z is used.
        class_243 horizontal = new class_243(forward.field_1352, 0.0, forward.field_1350);
        if (horizontal.method_1027() < 1.0e-6) {
            horizontal = new class_243(0.0, 0.0, 1.0);
        } else {
            horizontal = horizontal.method_1029();
        }
        // Rotating the flat forward vector a quarter turn gives the right-hand direction: forward
        // (0, 0, 1) yields right (-1, 0, 0).
        class_243 right = new class_243(-horizontal.field_1350, 0.0, horizontal.field_1352);
        // The hand sits 0.42 ahead along the full look vector, 0.23 to the right (or to the left
        // for the left hand) and 0.24 below the camera.
        return client.field_1773.method_19418().method_19326()
            .method_1019(forward.method_1021(0.42))
            .method_1019(right.method_1021(leftHand ? -0.23 : 0.23))
            .method_1031(0.0, -0.24, 0.0);
    }
}
