/*
 * Renders a blood shard entity unless blood effects are turned off in the visual config. While the
 * shard is forming or held, it shifts the drawn shard from its interpolated entity position to the
 * formation slot computed around the owner for this frame and aims it along the owner's look. It
 * then scales the shard by an eased formation progress, orients the model's +Z axis along the
 * facing, spins it in any state other than flying or embedded, and draws it before handing off to
 * the base renderer.
 */
package lorvalin.compoundv.client.blood;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blood.BloodShardEntity;
import lorvalin.compoundv.blood.BloodShardFormation;
import lorvalin.compoundv.blood.BloodShardLifecycle;
import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.speed.SandevistanClient;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_243;
import net.minecraft.class_2960;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_4608;
import net.minecraft.class_5617;
import net.minecraft.class_7833;
import net.minecraft.class_897;

@Environment(EnvType.CLIENT)
public final class BloodShardRenderer extends class_897<BloodShardEntity> {
    private static final class_2960 TEXTURE = TheBoysMod.id("textures/entity/blood_tentacle.png");
    private final BloodShardModel model;

    public BloodShardRenderer(class_5617.class_5618 context) {
        super(context);
        this.model = new BloodShardModel(context.method_32167(BloodShardModel.LAYER));
        // Shadow radius 0.08 and shadow opacity 0.35.
        this.field_4673 = 0.08F;
        this.field_4672 = 0.35F;
    }

    @Override
    public void method_3936(BloodShardEntity entity, float yaw, float tickDelta, class_4587 matrices,
                       class_4597 providers, int light) {
        // The config is checked every frame, so a toggle takes effect at once; returning here also
        // skips the base renderer call.
        if (!VisualEffectsConfig.get().blood) {
            return;
        }

        // Matched by the pop before the base renderer call, so the base renderer sees an
        // untransformed stack.
        matrices.method_22903();
        BloodShardLifecycle lifecycle = entity.getLifecycle();
        class_243 facing = entity.getFacing();

        // While forming or held, re-anchor the shard to its formation slot around the owner's
        // interpolated render pose and point it along the owner's look direction.
        if (lifecycle == BloodShardLifecycle.FORMING_HELD || lifecycle == BloodShardLifecycle.HELD) {
            // If the owner id is not loaded in the client world, no correction is applied and the
            // entity's own facing is kept.
            class_1297 owner = entity.method_37908().method_8469(entity.getOwnerEntityId());
            if (owner != null) {
                class_243 ownerPosition = SandevistanClient.renderPosition(owner, tickDelta);
                SandevistanClient.RenderSample ownerSample = SandevistanClient.renderSample(owner, tickDelta);
                float ownerYaw = ownerSample.headYaw();
                float ownerPitch = ownerSample.pitch();
                // Adding id * 7 offsets the phase per shard; shards with ids 10 and 11 differ by 7
                // ticks.
                double phase = entity.field_6012 + tickDelta + entity.method_5628() * 7.0D;
                class_243 desired = BloodShardFormation.worldPosition(ownerPosition, ownerYaw, entity.getFormationOffset(), phase);
                // Lerping the previous and current positions gives the point the stack is already
                // at, so desired minus rendered is the shift needed: rendered (0, 64, 0) and
                // desired (0.5, 65, 0) translate by (0.5, 1, 0).
                class_243 rendered = new class_243(
                        class_3532.method_16436(tickDelta, entity.field_6014, entity.method_23317()),
                        class_3532.method_16436(tickDelta, entity.field_6036, entity.method_23318()),
                        class_3532.method_16436(tickDelta, entity.field_5969, entity.method_23321())
                );
                class_243 correction = desired.method_1020(rendered);
                matrices.method_22904(correction.field_1352, correction.field_1351, correction.field_1350);
                facing = class_243.method_1030(ownerPitch, ownerYaw);
            }
        }

        // Clamped to [0.05, 1] and eased by 1 - (1 - v)^2: progress 0.5 becomes 0.75, and the
        // minimum scale is 1 - 0.95^2 = 0.0975.
        float visible = class_3532.method_15363(entity.getFormationProgress(), 0.05F, 1.0F);
        visible = 1.0F - (1.0F - visible) * (1.0F - visible);
        matrices.method_22905(visible, visible, visible);

        // Local +Z is the crystal's long axis; yaw/pitch therefore point it along the facing direction.
        float shaftYaw = (float) Math.toDegrees(Math.atan2(facing.field_1352, facing.field_1350));
        float shaftPitch = (float) -Math.toDegrees(Math.asin(class_3532.method_15350(facing.field_1351, -1.0D, 1.0D)));
        // Yaw comes before pitch, so the pitch tilts around the already yawed X axis.
        matrices.method_22907(class_7833.field_40716.rotationDegrees(shaftYaw));
        matrices.method_22907(class_7833.field_40714.rotationDegrees(shaftPitch));
        if (lifecycle != BloodShardLifecycle.FLYING && lifecycle != BloodShardLifecycle.EMBEDDED) {
            float spin = entity.field_6012 + tickDelta;
            // The spin advances 0.075 radians per tick (about 4.3 degrees), and id * 0.31 staggers
            // the starting angle.
            matrices.method_22907(class_7833.field_40718.rotation(spin * 0.075F + entity.method_5628() * 0.31F));
        }
        matrices.method_22905(0.945F, 0.945F, 0.945F);

        class_4588 vertices = providers.getBuffer(class_1921.method_23578(TEXTURE));
        // White color leaves the model's per-part tints as the final colors.
        model.method_2828(matrices, vertices, light, class_4608.field_21444, 1.0F, 1.0F, 1.0F, 1.0F);
        matrices.method_22909();
        // Called after the pop, with the untransformed stack.
        super.method_3936(entity, yaw, tickDelta, matrices, providers, light);
    }

    @Override
    public class_2960 method_3931(BloodShardEntity entity) {
        return TEXTURE;
    }
}
