/*
 * Captures from a live player, at a given tickDelta, every value AfterimagePlayerEntity.apply
 * needs to redraw that player later at a chosen position; color, opacity and createdAt are stored
 * as passed. Yaw, body yaw and head yaw come from method_17821 between each previous and current
 * value. animationAge is field_6012 plus tickDelta, and limb, swing, lean and animation values are
 * read at tickDelta. Cape values are moved along with the body: each keeps its offset from the
 * player's interpolated position, and that offset is added to the chosen position.
 */
package lorvalin.compoundv.client.speed;

import java.util.EnumMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1268;
import net.minecraft.class_1304;
import net.minecraft.class_1306;
import net.minecraft.class_1664;
import net.minecraft.class_1799;
import net.minecraft.class_243;
import net.minecraft.class_3532;
import net.minecraft.class_4050;
import net.minecraft.class_742;

/**
 * Complete render-input snapshot for one Sandevistan after-image.
 *
 * <p>Equipment and animation transforms are copied so later changes to the player do not affect
 * already-recorded frames.</p>
 */
@Environment(EnvType.CLIENT)
record AfterimageSnapshot(
        class_243 position,
        class_243 velocity,
        float yaw,
        float bodyYaw,
        float headYaw,
        float pitch,
        class_4050 pose,
        float animationAge,
        float limbPosition,
        float limbSpeed,
        float handSwingProgress,
        float leaningPitch,
        boolean handSwinging,
        class_1268 preferredHand,
        boolean sneaking,
        boolean sprinting,
        boolean swimming,
        boolean fallFlying,
        boolean onGround,
        boolean usingItem,
        class_1268 activeHand,
        int itemUseTimeLeft,
        class_1306 mainArm,
        byte visibleModelParts,
        Map<class_1304, class_1799> equipment,
        double previousCapeX,
        double previousCapeY,
        double previousCapeZ,
        double capeX,
        double capeY,
        double capeZ,
        float elytraPitch,
        float elytraYaw,
        float elytraRoll,
        AfterimageAnimationState animation,
        int color,
        float opacity,
        float createdAt)
{
    static AfterimageSnapshot capture(class_742 player, class_243 position, int color, float opacity,
            float createdAt, float tickDelta)
    {
        // Every slot gets an entry, so apply finds a stack for each slot; Map.copyOf below makes
        // the map unmodifiable.
        EnumMap<class_1304, class_1799> equipment = new EnumMap<>(class_1304.class);
        for (class_1304 slot : class_1304.values())
        {
            equipment.put(slot, player.method_6118(slot).method_7972());
        }
        // Each part the player shows ORs its method_7430 bits into one byte, and a player showing
        // no parts gives 0.
        byte visibleParts = 0;
        for (class_1664 part : class_1664.values())
        {
            if (player.method_7348(part))
            {
                visibleParts |= (byte) part.method_7430();
            }
        }
        // Reference point for the cape offsets, taken at the same tickDelta as the other values.
        class_243 sourcePosition = player.method_30950(tickDelta);
        // Cape example: a player interpolated at x 100 with a cape x of 99.5, captured at a
        // position x of 40, stores a cape x of 39.5.
        return new AfterimageSnapshot(
                position,
                player.method_18798(),
                class_3532.method_17821(tickDelta, player.field_5982, player.method_36454()),
                class_3532.method_17821(tickDelta, player.field_6220, player.field_6283),
                class_3532.method_17821(tickDelta, player.field_6259, player.field_6241),
                player.method_5695(tickDelta),
                player.method_18376(),
                player.field_6012 + tickDelta,
                player.field_42108.method_48572(tickDelta),
                player.field_42108.method_48570(tickDelta),
                player.method_6055(tickDelta),
                player.method_6024(tickDelta),
                player.field_6252,
                player.field_6266,
                player.method_5715(),
                player.method_5624(),
                player.method_5681(),
                player.method_6128(),
                player.method_24828(),
                player.method_6115(),
                player.method_6058(),
                player.method_6014(),
                player.method_6068(),
                visibleParts,
                Map.copyOf(equipment),
                position.field_1352 + (player.field_7524 - sourcePosition.field_1352),
                position.field_1351 + (player.field_7502 - sourcePosition.field_1351),
                position.field_1350 + (player.field_7522 - sourcePosition.field_1350),
                position.field_1352 + (player.field_7500 - sourcePosition.field_1352),
                position.field_1351 + (player.field_7521 - sourcePosition.field_1351),
                position.field_1350 + (player.field_7499 - sourcePosition.field_1350),
                player.field_3900,
                player.field_3899,
                player.field_3898,
                AfterimageAnimationState.capture(player, tickDelta),
                color,
                opacity,
                createdAt);
    }
}
