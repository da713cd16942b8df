/*
 * Builds a fixed list of three potion-to-rocket pairs: the two non-lingering potion items pair
 * with NORMAL rockets and the lingering potion with a LINGERING rocket. It also lists potions
 * carrying LONG_GODOLKIN_VIRUS. The Display record stores and returns method_7972 results of its
 * stacks rather than the stacks passed in or stored.
 */
package lorvalin.compoundv.godolkin;

import lorvalin.compoundv.potion.ModPotions;

import java.util.List;

import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;

public final class GodolkinFireworkDisplays {
    private static final List<Display> DISPLAYS = List.of(
            new Display("regular", potion(class_1802.field_8574), GodolkinPayload.displayRocket(GodolkinPayload.Mode.NORMAL)),
            new Display("splash", potion(class_1802.field_8436), GodolkinPayload.displayRocket(GodolkinPayload.Mode.NORMAL)),
            new Display("lingering", potion(class_1802.field_8150), GodolkinPayload.displayRocket(GodolkinPayload.Mode.LINGERING))
    );

    private GodolkinFireworkDisplays() {
    }

    public static List<Display> all() {
        return DISPLAYS;
    }

    /**
     * Covers four item types. The fourth, field_8087, is not one that
     * GodolkinPayload.modeForPotion accepts.
     */
    public static List<class_1799> legacyLongPotions() {
        return List.of(
                legacyPotion(class_1802.field_8574),
                legacyPotion(class_1802.field_8436),
                legacyPotion(class_1802.field_8150),
                legacyPotion(class_1802.field_8087)
        );
    }

    private static class_1799 potion(class_1792 item) {
        return class_1844.method_8061(new class_1799(item), ModPotions.GODOLKIN_VIRUS);
    }

    private static class_1799 legacyPotion(class_1792 item) {
        return class_1844.method_8061(new class_1799(item), ModPotions.LONG_GODOLKIN_VIRUS);
    }

    public record Display(String id, class_1799 potion, class_1799 output) {
        public Display {
            potion = potion.method_7972();
            output = output.method_7972();
        }

        @Override
        public class_1799 potion() {
            return potion.method_7972();
        }

        @Override
        public class_1799 output() {
            return output.method_7972();
        }
    }
}
