/*
 * Keeps a modifier on two attributes, looked up by id, set to the difference between the player's
 * scaled reach and a vanilla base reach. reconcile(player) computes one adjustment and applies it
 * to both attributes. The private overload does nothing when an attribute is not registered or the
 * player lacks it, and it replaces the modifier only when its amount has changed.
 */
package lorvalin.compoundv.size;

import java.util.UUID;

import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_7923;

/**
 * Keeps the reach-entity-attributes reach modifiers in line with the player's
 * scaled vanilla reach.
 */
final class ReachAttributeCompatibility {
    private static final class_2960 BLOCK_REACH_ID =
            new class_2960("reach-entity-attributes", "reach");
    private static final class_2960 ATTACK_REACH_ID =
            new class_2960("reach-entity-attributes", "attack_range");
    /**
     * Fixed UUIDs let each call find and replace the modifier it added earlier instead of stacking
     * a new one.
     */
    private static final UUID BLOCK_REACH_MODIFIER_ID =
            UUID.fromString("3d5aca76-a716-4b69-8cd6-353839176e12");
    private static final UUID ATTACK_REACH_MODIFIER_ID =
            UUID.fromString("94783341-ef84-47df-acf7-58ac35267c72");

    private ReachAttributeCompatibility() {
    }

    static void reconcile(class_1657 player) {
        // Base reach is 5.0 when field_7477 is set and 4.5 otherwise; a scaled reach of 6.0 from
        // base 4.5 gives an adjustment of 1.5.
        double vanillaReach = player.method_31549().field_7477 ? 5.0D : 4.5D;
        double adjustment = EntitySizeManager.scaledReach(vanillaReach, player) - vanillaReach;
        reconcile(player, BLOCK_REACH_ID, BLOCK_REACH_MODIFIER_ID,
                "CompoundV scaled block reach", adjustment);
        reconcile(player, ATTACK_REACH_ID, ATTACK_REACH_MODIFIER_ID,
                "CompoundV scaled entity reach", adjustment);
    }

    private static void reconcile(
            class_1657 player,
            class_2960 attributeId,
            UUID modifierId,
            String modifierName,
            double adjustment
    ) {
        class_1320 attribute = class_7923.field_41190.method_17966(attributeId).orElse(null);
        if (attribute == null) {
            return;
        }

        class_1324 instance = player.method_5996(attribute);
        if (instance == null) {
            return;
        }

        class_1322 current = instance.method_6199(modifierId);
        // An existing modifier within 1e-6 of the wanted amount is kept, so repeated calls at an
        // unchanged size make no attribute changes.
        if (current != null && Math.abs(current.method_6186() - adjustment) <= 1.0E-6D) {
            return;
        }

        if (current != null) {
            instance.method_6200(modifierId);
        }
        // A near-zero adjustment only removes the old modifier, leaving no entry from this class
        // on the attribute.
        if (Math.abs(adjustment) > 1.0E-6D) {
            instance.method_26835(new class_1322(
                    modifierId,
                    modifierName,
                    adjustment,
                    class_1322.class_1323.field_6328
            ));
        }
    }
}
