/*
 * Draws the block a player is holding at the right arm of the player model and records where it
 * was drawn so other code can query it. method_17162 builds the arm-relative transform, turns the
 * unit-cube middle and the block shape's center and half-axes into absolute points through
 * worldPoint, and stores them in two static weak maps keyed by the block entity before drawing the
 * block state. renderedCenter and flowBounds read those maps and return null unless the entry
 * still belongs to the current holder and is within one tick of the block's age. Callers therefore
 * get a value only after the held block has been rendered recently.
 */
package lorvalin.compoundv.client.strength;

import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.strength.GrabbedBlockEntity;

import com.mojang.blaze3d.systems.RenderSystem;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.impl.Helper;
import dev.kosmx.playerAnim.impl.IAnimatedPlayer;

import java.util.Map;
import java.util.WeakHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1306;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_265;
import net.minecraft.class_310;
import net.minecraft.class_3883;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5697;
import net.minecraft.class_591;
import net.minecraft.class_742;
import net.minecraft.class_759;

import org.joml.Matrix3f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class GrabbedBlockHandFeatureRenderer extends class_5697<class_742, class_591<class_742>> {

    // Render-time bookkeeping: entries are valid only while holder and age (within one tick) still match the block.
    private static final Map<GrabbedBlockEntity, RenderedCenter> CENTERS =
        new WeakHashMap<>();
    /**
     * Weak keys let entries disappear once the block entity is no longer referenced elsewhere, so
     * nothing here ever removes entries explicitly.
     */
    private static final Map<GrabbedBlockEntity, FlowBounds> FLOW_BOUNDS =
        new WeakHashMap<>();

    /**
     * Returns the visual bounds of the held block as last rendered by this feature renderer,
     * or null when the recorded entry is stale.
     */
    public static FlowBounds flowBounds(GrabbedBlockEntity block) {
        // An entry counts only if the block still has a holder (id 0 or more), that holder is the
        // one recorded, and the age differs by at most one: recorded at age 40, it is returned at
        // ages 39 to 41 and null at 42.
        FlowBounds bounds = FLOW_BOUNDS.get(block);
        return bounds != null && block.getHolderId() >= 0 && bounds.holderId == block.getHolderId()
            && Math.abs(block.field_6012 - bounds.age) <= 1 ? bounds : null;
    }

    /**
     * Falls back to the full unit cube (0,0,0)-(1,1,1) when method_1110 reports true for the
     * block's shape, otherwise takes method_1107 of that shape; the result is in the block's local
     * 0..1 frame that the render transform expects.
     */
    public static class_238 localBounds(GrabbedBlockEntity block) {
        class_265 shape = block.getBlockState().method_26218(block.method_37908(), block.method_24515());
        return shape.method_1110() ? new class_238(0, 0, 0, 1, 1, 1) : shape.method_1107();
    }

    /**
     * Maps a local point through the current matrix of matrices, rotates that camera-relative
     * result by the inverse view rotation and adds the position from method_19326, so the result
     * shares that position's frame; it must be called while matrices still holds the full block
     * transform.
     */
    private static class_243 worldPoint(class_4587 matrices, class_243 local) {
        Vector3f point = matrices.method_23760().method_23761()
            .transformPosition(new Vector3f((float) local.field_1352, (float) local.field_1351, (float) local.field_1350));
        Matrix3f cameraToWorld = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        cameraToWorld.transform(point);
        return class_310.method_1551().field_1773.method_19418().method_19326().method_1031(point.x, point.y, point.z);
    }

    /**
     * Same validity rule as flowBounds: null when there is no entry, no holder, a different
     * holder, or more than one tick of age difference.
     */
    public static class_243 renderedCenter(GrabbedBlockEntity block) {
        RenderedCenter center = CENTERS.get(block);
        return center != null && center.holderId == block.getHolderId()
            && block.getHolderId() >= 0 && Math.abs(block.field_6012 - center.age) <= 1
            ? center.position : null;
    }

    private final boolean slim;

    public GrabbedBlockHandFeatureRenderer(class_3883<class_742, class_591<class_742>> context,
        class_759 items, boolean slim) {
        super(context, items);
        this.slim = slim;
    }

    @Override
    public void method_17162(class_4587 matrices, class_4597 consumers, int light,
        class_742 player, float limbAngle, float limbDistance, float tickDelta,
        float animationProgress, float headYaw, float headPitch) {
        // Nothing is drawn or recorded when the player holds no block, so earlier map entries
        // simply go stale through the age check.
        GrabbedBlockEntity block = GrabbedBlockClient.getHeldBlock(player);
        if (block == null) return;

        matrices.method_22903();
        ((class_591<?>) this.method_17165()).method_2803(class_1306.field_6183, matrices);

        // With bending enabled and an active animation, the right arm's bend is followed: the
        // rotation by bend.getY() about the horizontal axis (cos(-bendX), 0, sin(-bendX)) sits
        // between offsets of +0.25 and -0.25 on y, so it pivots at that height rather than at the
        // origin.
        if (Helper.isBendEnabled() && player instanceof IAnimatedPlayer animated
            && animated.playerAnimator_getAnimation().isActive()) {
            Vec3f bend = animated.playerAnimator_getAnimation()
                .get3DTransform("rightArm", TransformType.BEND, Vec3f.ZERO);
            matrices.method_22904(0, 0.25D, 0);
            matrices.method_22907(new Quaternionf().rotateAxis(bend.getY(),
                (float) Math.cos(-bend.getX()), 0f, (float) Math.sin(-bend.getX())));
            matrices.method_22904(0, -0.25D, 0);
        }

        // Slim models get half the sideways offset of wide ones (-0.03125 versus -0.0625), both
        // with the same 0.625 vertical offset.
        matrices.method_22904(slim ? -0.03125D : -0.0625D, 0.625D, 0);
        // The factor undoes both 0.9375 and the player's size: size 1 gives 1/0.9375 ≈ 1.067, size
        // 0.5 gives ≈ 2.133, and any size under 0.1 is clamped to 0.1, capping the factor near
        // 10.67.
        float worldScale = 1f / (0.9375f * Math.max(0.1f, EntitySizeManager.scale(player)));
        matrices.method_22905(worldScale, worldScale, worldScale);
        // Offsetting by -0.5 on x and z centres the 0..1 block horizontally, so local (0.5, 0.5,
        // 0.5) below is the middle of a full cube.
        matrices.method_22904(-0.5D, 0, -0.5D);
        Vector3f worldCenter = matrices.method_23760().method_23761()
            .transformPosition(new Vector3f(0.5f, 0.5f, 0.5f));
        Matrix3f cameraToWorld = new Matrix3f(RenderSystem.getInverseViewRotationMatrix());
        cameraToWorld.transform(worldCenter);
        class_243 visualCenter = class_310.method_1551().field_1773.method_19418().method_19326()
            .method_1031(worldCenter.x, worldCenter.y, worldCenter.z);
        // This center always uses the unit cube's middle, while FLOW_BOUNDS below uses the real
        // shape bounds, so the two differ for shapes smaller than a full cube.
        CENTERS.put(block, new RenderedCenter(block.getHolderId(), block.field_6012, visualCenter));

        class_238 local = localBounds(block);
        class_243 localCenter = local.method_1005();
        class_243 flowCenter = worldPoint(matrices, localCenter);
        // Each axis vector is the offset from the shape's center to the center of one face after
        // the full transform, so arm rotation, bend and scale are already included in the stored
        // half-extents.
        FLOW_BOUNDS.put(block, new FlowBounds(block.getHolderId(), block.field_6012, flowCenter,
            worldPoint(matrices, localCenter.method_1031((local.field_1320 - local.field_1323) * 0.5D, 0, 0))
                .method_1020(flowCenter),
            worldPoint(matrices, localCenter.method_1031(0, (local.field_1325 - local.field_1322) * 0.5D, 0))
                .method_1020(flowCenter),
            worldPoint(matrices, localCenter.method_1031(0, 0, (local.field_1324 - local.field_1321) * 0.5D))
                .method_1020(flowCenter)));

        // Recording happens before this draw and before the closing call on matrices, so both maps
        // describe exactly the transform the block is drawn with.
        class_310.method_1551().method_1541().method_3353(block.getBlockState(),
            matrices, consumers, light, class_4608.field_21444);
        matrices.method_22909();
    }

    @Environment(EnvType.CLIENT)
    private record RenderedCenter(int holderId, int age, class_243 position) {}

    @Environment(EnvType.CLIENT)
    public record FlowBounds(int holderId, int age, class_243 center, class_243 x, class_243 y,
        class_243 z) {

        /**
         * Adds a 0.04 margin to the sum of the absolute method_1026 values of each half-axis with
         * normal, the form an oriented box's reach along a direction takes; a larger result means
         * the box extends further along normal.
         */
        public double support(class_243 normal) {
            return 0.04D + Math.abs(x.method_1026(normal)) + Math.abs(y.method_1026(normal))
                + Math.abs(z.method_1026(normal));
        }
    }
}
