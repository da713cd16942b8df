/*
 * Finds a fire-source item in a server player's hands and burns it down one tick per call. find
 * returns an ActiveSource holding the hand, that exact stack object, its fuel kind and a lifetime
 * from the config. The caller then passes that record to burnOneTick each tick, and burnOneTick
 * stops the source once the hand no longer holds the same object. Burn progress is stored in the
 * stack's NBT under BURN_TICKS_NBT. FLINT_AND_STEEL and FIRE_ASPECT_SWORD lose one durability per
 * interval. Every other kind uses up one item after its lifetime, except the lava bucket, which is
 * replaced by a field_8550 stack.
 */
package lorvalin.compoundv.lamplighter;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1829;
import net.minecraft.class_1890;
import net.minecraft.class_1893;
import net.minecraft.class_2487;
import net.minecraft.class_3222;

public final class LamplighterHeldFireSource {
    /**
     * Stack NBT key counting ticks burned since the last durability hit or item use.
     */
    private static final String BURN_TICKS_NBT = "compoundv:lamplighter_burn_ticks";

    private LamplighterHeldFireSource() {
    }

    /**
     * The off hand is checked only when the main hand gives null, so a valid main-hand item always
     * wins.
     */
    public static ActiveSource find(class_3222 player, LamplighterConfig config) {
        ActiveSource mainHand = source(player.method_6047(), class_1268.field_5808, config);
        return mainHand != null ? mainHand : source(player.method_6079(), class_1268.field_5810, config);
    }

    public static boolean burnOneTick(class_3222 player, ActiveSource source, LamplighterConfig config) {
        class_1799 stack = player.method_5998(source.hand());
        // The != test compares identity: moving, splitting or replacing the stack ends the source
        // even if the item matches. isSameFuel also catches a stack changed in place, such as a
        // sword whose enchantment was removed.
        if (stack.method_7960() || stack != source.stack() || !isSameFuel(stack, source.kind())) {
            return false;
        }
        // When the player's method_31549().field_7477 flag is set, burning goes on with no
        // progress written and nothing consumed.
        if (player.method_31549().field_7477) {
            return true;
        }
        if (source.kind() == FuelKind.FLINT_AND_STEEL || source.kind() == FuelKind.FIRE_ASPECT_SWORD) {
            // The interval is read from the current config rather than from lifetimeTicks. With an
            // interval of 20, ticks 1 to 19 only store progress; the 20th clears it and applies
            // one durability damage, and the callback runs method_20236 for that hand if the item
            // breaks.
            int progress = readProgress(stack) + 1;
            int interval = source.kind() == FuelKind.FLINT_AND_STEEL
                    ? config.flintAndSteelDurabilityIntervalTicks
                    : config.fireAspectSwordDurabilityIntervalTicks;
            if (progress < interval) {
                writeProgress(stack, progress);
                return true;
            }
            clearProgress(stack);
            stack.method_7956(1, player, brokenPlayer -> brokenPlayer.method_20236(source.hand()));
            return !stack.method_7960();
        }

        // Uses the lifetime captured by find. With a lifetime of 100, the 100th call clears
        // progress and uses the item.
        int progress = readProgress(stack) + 1;
        if (progress < source.lifetimeTicks()) {
            writeProgress(stack, progress);
            return true;
        }
        clearProgress(stack);
        if (source.kind() == FuelKind.LAVA_BUCKET) {
            // The bucket is swapped for a new field_8550 stack and false is returned. The next
            // burnOneTick would fail anyway, because the hand now holds a different object.
            player.method_6122(source.hand(), new class_1799(class_1802.field_8550));
            return false;
        }
        stack.method_7934(1);
        if (!stack.method_7960()) {
            clearProgress(stack);
        }
        // False once the last item of the stack is used up, which ends the source.
        return !stack.method_7960();
    }

    public static LamplighterManager.FireStyle style(ActiveSource source) {
        if (source == null) {
            return LamplighterManager.FireStyle.NORMAL;
        }
        return switch (source.kind()) {
            case LAVA_BUCKET -> LamplighterManager.FireStyle.LAVA;
            case SOUL_TORCH, SOUL_CAMPFIRE -> LamplighterManager.FireStyle.SOUL;
            default -> LamplighterManager.FireStyle.NORMAL;
        };
    }

    /**
     * Checks run in a fixed order and the first match decides the kind. Soul variants scale the
     * matching non-soul fuel time by soulHeldFuelMultiplier.
     */
    private static ActiveSource source(class_1799 stack, class_1268 hand, LamplighterConfig config) {
        if (stack.method_7960()) {
            return null;
        }
        if (stack.method_31574(class_1802.field_8884)) {
            return new ActiveSource(hand, stack, FuelKind.FLINT_AND_STEEL, config.flintAndSteelDurabilityIntervalTicks);
        }
        if (isFireAspectSword(stack)) {
            return new ActiveSource(hand, stack, FuelKind.FIRE_ASPECT_SWORD, config.fireAspectSwordDurabilityIntervalTicks);
        }
        if (stack.method_31574(class_1802.field_8894)) {
            return new ActiveSource(hand, stack, FuelKind.BLAZE_ROD, config.blazeRodFuelTicks);
        }
        if (stack.method_31574(class_1802.field_8183)) {
            return new ActiveSource(hand, stack, FuelKind.BLAZE_POWDER, config.blazePowderFuelTicks);
        }
        if (stack.method_31574(class_1802.field_8810)) {
            return new ActiveSource(hand, stack, FuelKind.TORCH, config.torchFuelTicks);
        }
        if (stack.method_31574(class_1802.field_22001)) {
            return new ActiveSource(hand, stack, FuelKind.SOUL_TORCH, scaled(config.torchFuelTicks, config.soulHeldFuelMultiplier));
        }
        if (stack.method_31574(class_1802.field_8187)) {
            return new ActiveSource(hand, stack, FuelKind.LAVA_BUCKET, config.lavaBucketFuelTicks);
        }
        if (stack.method_31574(class_1802.field_17346)) {
            return new ActiveSource(hand, stack, FuelKind.CAMPFIRE, config.campfireFuelTicks);
        }
        if (stack.method_31574(class_1802.field_23842)) {
            return new ActiveSource(hand, stack, FuelKind.SOUL_CAMPFIRE,
                    scaled(config.campfireFuelTicks, config.soulHeldFuelMultiplier));
        }
        return null;
    }

    /**
     * Has one case per FuelKind constant with no default, so a new constant must be added here for
     * the code to compile.
     */
    private static boolean isSameFuel(class_1799 stack, FuelKind kind) {
        return switch (kind) {
            case FLINT_AND_STEEL -> stack.method_31574(class_1802.field_8884);
            case FIRE_ASPECT_SWORD -> isFireAspectSword(stack);
            case BLAZE_ROD -> stack.method_31574(class_1802.field_8894);
            case BLAZE_POWDER -> stack.method_31574(class_1802.field_8183);
            case TORCH -> stack.method_31574(class_1802.field_8810);
            case SOUL_TORCH -> stack.method_31574(class_1802.field_22001);
            case LAVA_BUCKET -> stack.method_31574(class_1802.field_8187);
            case CAMPFIRE -> stack.method_31574(class_1802.field_17346);
            case SOUL_CAMPFIRE -> stack.method_31574(class_1802.field_23842);
        };
    }

    /**
     * Rounds and keeps at least one tick: 100 ticks times 1.5 gives 150, and a multiplier of 0
     * still gives 1.
     */
    private static int scaled(int ticks, double multiplier) {
        return Math.max(1, (int) Math.round(ticks * multiplier));
    }

    /**
     * Any class_1829 item whose class_1893.field_9124 level is above 0.
     */
    private static boolean isFireAspectSword(class_1799 stack) {
        return stack.method_7909() instanceof class_1829
                && class_1890.method_8225(class_1893.field_9124, stack) > 0;
    }

    /**
     * A stack with no tag reads as 0, and negative stored values are clamped to 0.
     */
    private static int readProgress(class_1799 stack) {
        class_2487 nbt = stack.method_7969();
        return nbt == null ? 0 : Math.max(0, nbt.method_10550(BURN_TICKS_NBT));
    }

    private static void writeProgress(class_1799 stack, int ticks) {
        stack.method_7948().method_10569(BURN_TICKS_NBT, Math.max(0, ticks));
    }

    /**
     * After the key is removed, a compound left empty is dropped by setting the tag to null, so a
     * stack with no other data ends up with no tag.
     */
    private static void clearProgress(class_1799 stack) {
        class_2487 nbt = stack.method_7969();
        if (nbt == null) {
            return;
        }
        nbt.method_10551(BURN_TICKS_NBT);
        if (nbt.method_33133()) {
            stack.method_7980(null);
        }
    }

    /**
     * stack is the live object taken from the hand, compared by identity in burnOneTick;
     * lifetimeTicks is only used for consumed kinds.
     */
    public record ActiveSource(class_1268 hand, class_1799 stack, FuelKind kind, int lifetimeTicks) {
    }

    public enum FuelKind {
        FLINT_AND_STEEL,
        FIRE_ASPECT_SWORD,
        BLAZE_ROD,
        BLAZE_POWDER,
        TORCH,
        SOUL_TORCH,
        LAVA_BUCKET,
        CAMPFIRE,
        SOUL_CAMPFIRE
    }
}
