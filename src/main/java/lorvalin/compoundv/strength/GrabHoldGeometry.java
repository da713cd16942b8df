/*
 * Computes where a held body is placed for a given frame. anchor picks a point ahead of the
 * holder's eye and pulls it back from the first block the sight line hits; position lowers that
 * point by the grip height, then raises it onto any block top up to 1.25 above. Grabbed block
 * entities skip the raycast and hang from the shoulder point of blockGripPoint instead. Reach and
 * shoulder offsets scale with the holder's size, floored at 0.1.
 */
package lorvalin.compoundv.strength;

import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.size.EntitySizeManager;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2350;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

/**
 * Pure placement geometry for a held body. The arm supplies the orientation and distance, while the
 * caster's throat supplies the vertical grip line.
 */
public final class GrabHoldGeometry {
    private GrabHoldGeometry() {}

    /**
     * Block entities are gripped at mid-height. Otherwise a holder whose eye is under one block
     * above its feet uses half the held height, others the configured throat fraction; e.g. a
     * 1.8-tall body with a fraction of 0.8 is gripped 1.44 above its feet.
     */
    public static double gripHeight(class_1309 holder, class_1297 held) {
        if (held instanceof GrabbedBlockEntity) return held.method_17682() * 0.5D;
        double source = holder.method_23320() - holder.method_23318();
        double throat = source < 1.0D ? 0.50D : LaserConfig.current().grabThroatHeightFraction;
        return held.method_17682() * throat;
    }

    public static class_243 anchor(class_1309 holder, class_1297 held, float tickDelta) {
        if (held instanceof GrabbedBlockEntity) {
            return blockGripPoint(holder, tickDelta).method_1019(
                    holder.method_5828(tickDelta).method_1029().method_1021(held.method_17681() * 0.5D));
        }
        LaserConfig config = LaserConfig.current();
        class_243 eye = holder.method_5836(tickDelta);
        class_243 direction = holder.method_5828(tickDelta).method_1029();
        // The 0.1 floor keeps a very small holder from shrinking the reach to nearly nothing.
        double distance = config.grabDistance * Math.max(0.1F, EntitySizeManager.scale(holder));
        class_243 desired = eye.method_1019(direction.method_1021(distance));
        // Raycasts against block collision shapes, ignoring fluids and the holder itself, so the
        // held body is not placed inside walls.
        class_3965 clamp = holder.method_37908().method_17742(new class_3959(eye, desired,
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, holder));
        if (clamp.method_17783() != class_239.class_240.field_1333) {
            // Backs off from the hit point by the margin plus half the held width, so the body's
            // side, not its centre, stops at the surface.
            double margin = config.grabClampMargin + held.method_17681() * 0.5D;
            desired = clamp.method_17784().method_1020(direction.method_1021(margin));
        }
        return desired;
    }

    public static class_243 position(class_1309 holder, class_1297 held, float tickDelta) {
        class_243 desired = anchor(holder, held, tickDelta).method_1023(0.0D, gripHeight(holder, held), 0.0D);
        // Box the held body would occupy at the lowered point, used to find the block shapes it
        // would overlap.
        class_238 box = held.method_18377(held.method_18376()).method_30757(desired);
        double maxY = desired.field_1351;
        for (class_265 shape : holder.method_37908().method_20812(held, box)) {
            if (shape.method_1110()) continue;
            double top = shape.method_1105(class_2350.class_2351.field_11052);
            // Ordinary blocks and one-step ledges can lift the held body; a locally embedded roof cannot.
            if (top > maxY && top <= desired.field_1351 + 1.25D) maxY = top;
        }
        // The result is only ever lifted, never lowered; with no overlapping shape the lowered
        // anchor is returned as is.
        return maxY > desired.field_1351 ? new class_243(desired.field_1352, maxY, desired.field_1350) : desired;
    }

    public static class_243 blockGripPoint(class_1309 holder, float tickDelta) {
        double scale = Math.max(0.1F, EntitySizeManager.scale(holder));
        // Interpolates the body yaw between the previous and current tick so the grip point moves
        // smoothly within a tick.
        double yaw = Math.toRadians(class_3532.method_17821(
                tickDelta, holder.field_6220, holder.field_6283));
        class_243 right = new class_243(-Math.cos(yaw), 0.0D, -Math.sin(yaw));
        // Offsets 0.35 sideways and 0.25 up from the eye, then 0.625 forward along the view, each
        // times the scale.
        class_243 shoulder = holder.method_5836(tickDelta).method_1019(right.method_1021(0.35D * scale))
                .method_1023(0.0D, 0.25D * scale, 0.0D);
        return shoulder.method_1019(holder.method_5828(tickDelta).method_1029().method_1021(0.625D * scale));
    }
}
