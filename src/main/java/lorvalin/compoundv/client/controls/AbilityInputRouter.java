/*
 * Maps abilities of the currently displayed power to physical key slots and answers key and mouse
 * queries through PowerKeyBindings. Each query first resolves the ability id to a physical slot
 * via CompoundControlsData, so a rebound or reordered ability is still matched by its own key.
 * While CompoundControlsData reports a severe toxicity penalty, every press and match query
 * returns false. boundKey is not gated and still reports the binding.
 */
package lorvalin.compoundv.client.controls;

import lorvalin.compoundv.client.input.PowerKeyBindings;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_3675;

/**
 * Resolves physical keybindings by ability identity instead of default HUD slot.
 */
@Environment(EnvType.CLIENT)
public final class AbilityInputRouter {
    private AbilityInputRouter() {
    }

    /**
     * Returns defaultSlot unchanged when no power is displayed. Otherwise it returns 0 when that
     * default slot has no ability or holds a free one, and else the physical slot that ability is
     * now bound to.
     */
    public static int physicalSlotForDefaultSlot(int defaultSlot) {
        class_2960 power = CompoundControlsData.displayedPowerId();
        if (power == null) {
            return defaultSlot;
        }
        String ability = CompoundControlsData.defaultAbilityId(power, defaultSlot);
        return ability == null || CompoundControlsData.isFreeAbilityId(power, ability)
                ? 0
                : CompoundControlsData.physicalSlotForAbility(power, ability);
    }

    /**
     * With no displayed power the result is 0, whatever the id.
     */
    public static int physicalSlotForAbility(String abilityId) {
        class_2960 power = CompoundControlsData.displayedPowerId();
        return power == null ? 0 : CompoundControlsData.physicalSlotForAbility(power, abilityId);
    }

    public static boolean isRawPressed(String abilityId) {
        if (CompoundControlsData.hasSevereToxicityPenalty()) {
            return false;
        }
        return PowerKeyBindings.isPhysicalSlotRawPressed(physicalSlotForAbility(abilityId));
    }

    public static boolean isPhysicallyPressed(String abilityId) {
        if (CompoundControlsData.hasSevereToxicityPenalty()) {
            return false;
        }
        return PowerKeyBindings.isPhysicalSlotPhysicallyPressed(physicalSlotForAbility(abilityId));
    }

    public static boolean matchesKey(String abilityId, int keyCode, int scanCode) {
        if (CompoundControlsData.hasSevereToxicityPenalty()) {
            return false;
        }
        return PowerKeyBindings.matchesPhysicalSlotKey(physicalSlotForAbility(abilityId), keyCode, scanCode);
    }

    public static boolean matchesMouse(String abilityId, int button) {
        if (CompoundControlsData.hasSevereToxicityPenalty()) {
            return false;
        }
        return PowerKeyBindings.matchesPhysicalSlotMouse(physicalSlotForAbility(abilityId), button);
    }

    public static class_3675.class_306 boundKey(String abilityId) {
        return PowerKeyBindings.boundKey(physicalSlotForAbility(abilityId));
    }
}
