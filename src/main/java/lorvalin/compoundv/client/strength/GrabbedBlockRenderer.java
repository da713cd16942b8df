/*
 * Draws grabbed block entities that are not held by a class_742, placing them at the point
 * GrabPositionClient computes rather than at the interpolated entity position. Blocks whose holder
 * id resolves to a class_742 are skipped here and left to the hand feature renderer. Thrown
 * tumbling blocks spin about their center; others sit centred on x and z with their base at the
 * entity's y.
 */
package lorvalin.compoundv.client.strength;

import lorvalin.compoundv.strength.GrabbedBlockEntity;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1059;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_742;
import net.minecraft.class_897;

import org.joml.Quaternionf;

@Environment(EnvType.CLIENT)
public final class GrabbedBlockRenderer extends class_897<GrabbedBlockEntity> {

    public GrabbedBlockRenderer(class_5617.class_5618 ctx) {
        super(ctx);
        this.field_4673 = 0.5F;
    }

    @Override
    public void method_3936(GrabbedBlockEntity entity, float yaw, float tickDelta,
        class_4587 matrices, class_4597 vertexConsumers, int light) {
        // field_4673 is 0 while any holder id is set and 0.5 otherwise, the same value the
        // constructor starts with.
        field_4673 = entity.getHolderId() >= 0 ? 0f : 0.5f;
        // Returning here also skips the super call at the end.
        if (entity.method_37908().method_8469(entity.getHolderId()) instanceof class_742) return;
        matrices.method_22903();
        class_243 vanilla = new class_243(entity.field_6014, entity.field_6036, entity.field_5969)
            .method_35590(entity.method_19538(), tickDelta);
        // frameCorrection is the gap between GrabPositionClient's point and the point interpolated
        // with tickDelta between previous and current position; offsetting by it makes the draw
        // land on GrabPositionClient's point.
        class_243 frameCorrection = GrabPositionClient.renderHeldBlockPosition(entity, tickDelta)
            .method_1020(vanilla);
        matrices.method_22904(frameCorrection.field_1352, frameCorrection.field_1351, frameCorrection.field_1350);

        // Thrown tumbling blocks spin about their centre around the entity's spin axis.
        if (entity.isThrown() && entity.isTumbling()) {
            // +0.5 on y, rotate, then -0.5 on every axis makes the block turn about its own center
            // (0.5, 0.5, 0.5).
            matrices.method_22904(0, 0.5D, 0);
            // Spin advances 0.38 radians per tick, about 7.6 per second at 20 ticks; at age 10
            // with tickDelta 0.5 the angle is 3.99 radians. The axis has no y part, so it always
            // lies horizontal.
            float angle = (entity.field_6012 + tickDelta) * 0.38f;
            matrices.method_22907(new Quaternionf().rotateAxis(angle,
                entity.getSpinAxisX(), 0f, entity.getSpinAxisZ()));
            matrices.method_22904(-0.5D, -0.5D, -0.5D);
        } else {
            // Untumbled blocks are only centred on x and z, keeping their base at the entity's y.
            matrices.method_22904(-0.5D, 0, -0.5D);
        }
        class_310.method_1551().method_1541().method_3353(entity.getBlockState(),
            matrices, vertexConsumers, light, class_4608.field_21444);
        matrices.method_22909();
        super.method_3936(entity, yaw, tickDelta, matrices, vertexConsumers, light);
    }

    @Override
    public class_2960 method_3931(GrabbedBlockEntity entity) {
        return class_1059.field_5275;
    }
}
