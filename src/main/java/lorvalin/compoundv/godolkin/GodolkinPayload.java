/*
 * Stores a firework's virus mode as a string in a compound tag under NBT_KEY in the item's tag,
 * and reads it back. Only the vanilla rocket item and GODOLKIN_FIREWORK are read. modeForPotion
 * maps a GODOLKIN_VIRUS potion to a mode by its item type, and the recipe and display classes use
 * these helpers.
 */
package lorvalin.compoundv.godolkin;

import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.potion.ModPotions;

import java.util.Optional;

import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1842;
import net.minecraft.class_1844;
import net.minecraft.class_2487;

public final class GodolkinPayload {
    public static final String NBT_KEY = "compoundv:godolkin_payload";

    private static final String MODE_KEY = "mode";

    private GodolkinPayload() {
    }

    public enum Mode {
        NORMAL("normal"),
        LINGERING("lingering");

        private final String serializedName;

        Mode(String serializedName) {
            this.serializedName = serializedName;
        }

        public boolean isLingering() {
            return this == LINGERING;
        }

        public String serializedName() {
            return serializedName;
        }

        /**
         * Unknown or missing names give empty. read then reports no mode, so isInfused is false
         * for such a stack.
         */
        public static Optional<Mode> fromName(String name) {
            for (Mode mode : values()) {
                if (mode.serializedName.equals(name)) {
                    return Optional.of(mode);
                }
            }
            return Optional.empty();
        }
    }

    public static Optional<Mode> read(class_1799 stack) {
        if (!stack.method_31574(class_1802.field_8639) && !stack.method_31574(ModItems.GODOLKIN_FIREWORK)) {
            return Optional.empty();
        }
        // 10 is the compound tag type
        if (stack.method_7969() == null || !stack.method_7969().method_10573(NBT_KEY, 10)) {
            return Optional.empty();
        }
        class_2487 payload = stack.method_7969().method_10562(NBT_KEY);
        return Mode.fromName(payload.method_10558(MODE_KEY));
    }

    public static boolean isInfused(class_1799 stack) {
        return read(stack).isPresent();
    }

    public static class_1799 infuse(class_1799 rocket, Mode mode) {
        class_1799 result = new class_1799(ModItems.GODOLKIN_FIREWORK);
        if (rocket.method_7969() != null) {
            // Uses the method_10553 result of the rocket's tag, so the output keeps the rocket's
            // other data alongside the payload.
            result.method_7980(rocket.method_7969().method_10553());
        }
        write(result, mode);
        return result;
    }

    public static void write(class_1799 stack, Mode mode) {
        class_2487 payload = new class_2487();
        payload.method_10582(MODE_KEY, mode.serializedName());
        // Writing replaces any payload already stored under NBT_KEY.
        stack.method_7948().method_10566(NBT_KEY, payload);
    }

    public static Optional<Mode> modeForPotion(class_1799 stack) {
        if (!stack.method_31574(class_1802.field_8574) && !stack.method_31574(class_1802.field_8436)
                && !stack.method_31574(class_1802.field_8150)) {
            return Optional.empty();
        }
        class_1842 potion = class_1844.method_8063(stack);
        // Only GODOLKIN_VIRUS matches here, so LONG_GODOLKIN_VIRUS potions give no mode.
        if (potion != ModPotions.GODOLKIN_VIRUS) {
            return Optional.empty();
        }
        // The lingering potion item gives LINGERING, and the other two accepted items give NORMAL.
        return Optional.of(stack.method_31574(class_1802.field_8150) ? Mode.LINGERING : Mode.NORMAL);
    }

    public static boolean isGodolkinPotion(class_1799 stack, boolean includeLegacy) {
        // Unlike modeForPotion, this does not check the item type.
        class_1842 potion = class_1844.method_8063(stack);
        return potion == ModPotions.GODOLKIN_VIRUS
                || (includeLegacy && potion == ModPotions.LONG_GODOLKIN_VIRUS);
    }

    public static class_1799 displayRocket(Mode mode) {
        return infuse(new class_1799(class_1802.field_8639), mode);
    }
}
