/*
 * Holds the client's latest snapshot of the player's power state and builds the four-slot controls
 * layout shown for that power. Each setActivePower overload ends in the 24-argument one, which
 * clamps and stores every value and restamps the countdown clocks. The ...Remaining accessors then
 * subtract elapsed ticks from those stamps, so timers count down between syncs with no further
 * calls. A layout request goes from displayedPowerId to definitionFor, then through the
 * AbilityOrderStore slot order into layoutFor, which pairs each physical slot with an ability, its
 * translated text and the PowerKeyBindings key. swapDisplayedSlots writes a reordered list back
 * through AbilityOrderStore, so later layouts show the new order.
 */
package lorvalin.compoundv.client.controls;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.copy.CopyClient;
import lorvalin.compoundv.client.harper.HarperClient;
import lorvalin.compoundv.client.input.PhysicalKeyLabel;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.mixin.KeyBindingAccessor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1074;
import net.minecraft.class_156;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_304;

/**
 * Every member is static, so the client keeps one shared snapshot, and the private constructor
 * keeps the class from being instantiated.
 */
@Environment(EnvType.CLIENT)
public final class CompoundControlsData {
    /**
     * Null means no power. In that case permanentlyEmpowered(), empoweredAdminTier(),
     * empoweredTicksRemaining() and temporaryPowerTicksRemaining() report false or 0, and
     * definitionFor returns an all-free layout.
     */
    private static class_2960 activePowerId;
    /**
     * Tick length of a temporary power as of the last sync, never negative. Zero marks the power
     * as not temporary, which switches vAmount(), permanentVAmount() and temporaryVAmount() to
     * their non-decaying branches.
     */
    private static int temporaryPowerTicks;
    /**
     * Reading of class_156.method_658() taken at the last sync. Each ...SyncedAtMillis field is
     * the base from which its remaining-ticks accessor measures elapsed time.
     */
    private static long temporaryPowerSyncedAtMillis;
    /**
     * Synced V amount clamped to 0..100. While a temporary power runs, it is the starting value
     * that vAmount() scales down.
     */
    private static double vAmount;
    /**
     * Permanent share of V, clamped to 0..100. The 14- and 19-argument overloads set it equal to
     * the amount, which leaves temporaryVAmount() at zero outside temporary powers.
     */
    private static double permanentVAmount;
    /**
     * Supplement countdown with its own stamp on the next field. It is read only through
     * temporaryVSupplementTicksRemaining().
     */
    private static int temporaryVSupplementTicks;
    private static long temporaryVSupplementSyncedAtMillis;
    /**
     * Forced false when the synced power id is null. When true, empoweredTier() gives 2 and
     * empoweredTicksRemaining() gives 0.
     */
    private static boolean permanentlyEmpowered;
    private static int empoweredTicks;
    /**
     * Admin override tier, clamped to 0..2 and forced to 0 with no power. A nonzero value takes
     * precedence over every other empowerment source in empoweredTier().
     */
    private static int empoweredAdminTier;
    private static long empoweredSyncedAtMillis;
    /**
     * The total toxicity and its permanent and temporary parts arrive as separate synced values
     * and are each clamped on their own. The accessors return them unchanged; no sum is computed
     * here.
     */
    private static double vToxicity;
    private static double permanentToxicity;
    private static double temporaryToxicity;
    private static int temporaryToxicityTicks;
    private static long temporaryToxicitySyncedAtMillis;
    /**
     * Toxicity thresholds on a 0..100 scale. These defaults hold until the first setActivePower
     * call replaces them. Of these, only severePenaltyThreshold is read by a method in this class,
     * in hasSevereToxicityPenalty.
     */
    private static double weakenedThreshold = 30.0D;
    private static double disabledThreshold = 50.0D;
    private static double abilityPenaltyThreshold = 70.0D;
    private static double severePenaltyThreshold = 90.0D;
    private static double lethalThreshold = 100.0D;
    /**
     * Both bars start visible before any sync. showVToxicityBar also gates
     * hasSevereToxicityPenalty().
     */
    private static boolean showVAmountBar = true;
    private static boolean showVToxicityBar = true;
    /**
     * Immunoblocker toxicity values are floored at 0 but, unlike the toxicity fields, not capped
     * at 100.
     */
    private static double immunoblockedToxicity;
    private static double immunoblockedPermanentToxicity;
    private static double immunoblockedTemporaryToxicity;
    /**
     * Protection countdown with its stamp two fields down, read through
     * immunoblockerProtectionTicksRemaining().
     */
    private static int immunoblockerProtectionTicks;
    private static long immunoblockerSyncedAtMillis;
    private static boolean immunoblockerReturning;

    private CompoundControlsData() {
    }

    /**
     * Short form for callers without immunoblocker data. It forwards zero blocked toxicity, zero
     * protection ticks and returning=false.
     */
    public static void setActivePower(
        class_2960 powerId,
        int remainingTemporaryTicks,
        double amount,
        double toxicity,
        double permanentToxicityAmount,
        double temporaryToxicityAmount,
        int remainingTemporaryToxicityTicks,
        double weakenedAt,
        double disabledAt,
        double abilityPenaltyAt,
        double severePenaltyAt,
        double lethalAt,
        boolean showAmountBar,
        boolean showToxicityBar
    ) {
        setActivePower(
            powerId,
            remainingTemporaryTicks,
            amount,
            toxicity,
            permanentToxicityAmount,
            temporaryToxicityAmount,
            remainingTemporaryToxicityTicks,
            weakenedAt,
            disabledAt,
            abilityPenaltyAt,
            severePenaltyAt,
            lethalAt,
            showAmountBar,
            showToxicityBar,
            0.0D,
            0.0D,
            0.0D,
            0,
            false
        );
    }

    /**
     * Middle form. It forwards the amount as the stored permanent V and zeros every empowerment
     * input, so V counts as fully permanent and the player as not empowered.
     */
    public static void setActivePower(
        class_2960 powerId,
        int remainingTemporaryTicks,
        double amount,
        double toxicity,
        double permanentToxicityAmount,
        double temporaryToxicityAmount,
        int remainingTemporaryToxicityTicks,
        double weakenedAt,
        double disabledAt,
        double abilityPenaltyAt,
        double severePenaltyAt,
        double lethalAt,
        boolean showAmountBar,
        boolean showToxicityBar,
        double blockedToxicity,
        double blockedPermanentToxicity,
        double blockedTemporaryToxicity,
        int protectionTicks,
        boolean returning
    ) {
        setActivePower(
            powerId,
            remainingTemporaryTicks,
            amount,
            toxicity,
            permanentToxicityAmount,
            temporaryToxicityAmount,
            remainingTemporaryToxicityTicks,
            weakenedAt,
            disabledAt,
            abilityPenaltyAt,
            severePenaltyAt,
            lethalAt,
            showAmountBar,
            showToxicityBar,
            blockedToxicity,
            blockedPermanentToxicity,
            blockedTemporaryToxicity,
            protectionTicks,
            returning,
            amount,
            0,
            false,
            0,
            0
        );
    }

    /**
     * Full form that every overload ends in. It overwrites the whole snapshot, so any value a
     * shorter form omits takes that form's default rather than keeping the previous state.
     */
    public static void setActivePower(
        class_2960 powerId,
        int remainingTemporaryTicks,
        double amount,
        double toxicity,
        double permanentToxicityAmount,
        double temporaryToxicityAmount,
        int remainingTemporaryToxicityTicks,
        double weakenedAt,
        double disabledAt,
        double abilityPenaltyAt,
        double severePenaltyAt,
        double lethalAt,
        boolean showAmountBar,
        boolean showToxicityBar,
        double blockedToxicity,
        double blockedPermanentToxicity,
        double blockedTemporaryToxicity,
        int protectionTicks,
        boolean returning,
        double storedPermanentV,
        int supplementTicks,
        boolean empoweredPermanent,
        int remainingEmpoweredTicks,
        int adminEmpoweredTier
    ) {
        activePowerId = powerId;
        // A negative tick count becomes 0, which marks the power as not temporary. The same floor
        // applies to every tick input below.
        temporaryPowerTicks = Math.max(0, remainingTemporaryTicks);
        // Every clock is restamped on each sync, so each countdown restarts from its newly synced
        // tick count.
        temporaryPowerSyncedAtMillis = class_156.method_658();
        vAmount = clampPercent(amount);
        permanentVAmount = clampPercent(storedPermanentV);
        temporaryVSupplementTicks = Math.max(0, supplementTicks);
        temporaryVSupplementSyncedAtMillis = class_156.method_658();
        // Empowerment only applies with a power, so a null id clears this flag here and the admin
        // tier just below.
        permanentlyEmpowered = powerId != null && empoweredPermanent;
        empoweredTicks = Math.max(0, remainingEmpoweredTicks);
        // For example, tier 5 becomes 2, tier -1 becomes 0, and any tier becomes 0 when powerId is
        // null.
        empoweredAdminTier = powerId == null ? 0 : Math.max(0, Math.min(2, adminEmpoweredTier));
        empoweredSyncedAtMillis = class_156.method_658();
        vToxicity = clampPercent(toxicity);
        permanentToxicity = clampPercent(permanentToxicityAmount);
        temporaryToxicity = clampPercent(temporaryToxicityAmount);
        temporaryToxicityTicks = Math.max(0, remainingTemporaryToxicityTicks);
        temporaryToxicitySyncedAtMillis = class_156.method_658();
        weakenedThreshold = clampPercent(weakenedAt);
        disabledThreshold = clampPercent(disabledAt);
        abilityPenaltyThreshold = clampPercent(abilityPenaltyAt);
        severePenaltyThreshold = clampPercent(severePenaltyAt);
        lethalThreshold = clampPercent(lethalAt);
        showVAmountBar = showAmountBar;
        showVToxicityBar = showToxicityBar;
        // Blocked amounts are only floored at zero, so a value such as 150 is stored as is.
        immunoblockedToxicity = Math.max(0.0D, blockedToxicity);
        immunoblockedPermanentToxicity = Math.max(0.0D, blockedPermanentToxicity);
        immunoblockedTemporaryToxicity = Math.max(0.0D, blockedTemporaryToxicity);
        immunoblockerProtectionTicks = Math.max(0, protectionTicks);
        immunoblockerSyncedAtMillis = class_156.method_658();
        immunoblockerReturning = returning;
    }

    public static double vAmount() {
        // Without a temporary power, the synced amount is returned unchanged.
        if (temporaryPowerTicks <= 0) {
            return vAmount;
        }
        // temporaryPowerTicks is already positive here, so the max only guards the division. The
        // ratio is remaining ticks over the synced length, which gives a linear drain starting at
        // the sync moment.
        int initialTicks = Math.max(1, temporaryPowerTicks);
        // For example, amount 80 with 1200 synced ticks and 300 elapsed gives 80 * 900 / 1200 =
        // 60. Once all ticks elapse, or the power id is null, the result is 0.
        return clampPercent(vAmount * temporaryPowerTicksRemaining() / initialTicks);
    }

    public static double permanentVAmount() {
        // A temporary power reports no permanent V, so its whole amount shows as temporary.
        return temporaryPowerTicks > 0 ? 0.0D : permanentVAmount;
    }

    public static double temporaryVAmount() {
        // With no temporary power, the temporary part is whatever exceeds the permanent part.
        // Amount 70 with permanent 50 gives 20, and a permanent value above the amount gives 0
        // rather than a negative number.
        return temporaryPowerTicks > 0
            ? vAmount()
            : Math.max(0.0D, vAmount() - permanentVAmount());
    }

    public static int temporaryVSupplementTicksRemaining() {
        // Elapsed ticks are the clock difference divided by 50, floored at zero so a clock reading
        // earlier than the stamp never adds ticks. Every remaining-ticks method here uses this
        // same pattern.
        long elapsedTicks = Math.max(0L, class_156.method_658() - temporaryVSupplementSyncedAtMillis) / 50L;
        // The long is capped at Integer.MAX_VALUE before the int cast, so a huge gap cannot wrap
        // negative. For example, 200 synced ticks and a difference of 2500 gives 200 - 50 = 150.
        return Math.max(0, temporaryVSupplementTicks - (int) Math.min(Integer.MAX_VALUE, elapsedTicks));
    }

    public static boolean permanentlyEmpowered() {
        // Also checks the power id, so this reads false whenever no power is active.
        return activePowerId != null && permanentlyEmpowered;
    }

    public static boolean isEmpowered() {
        // True for any nonzero tier, including an admin tier set without a timer.
        return empoweredTier() > 0;
    }

    /**
     * Takes the first source that applies: an admin tier of 1 or 2, then permanent empowerment as
     * tier 2, then a running timed empowerment as tier 1, otherwise 0. For example, admin tier 0,
     * not permanent and 40 ticks left gives 1.
     */
    public static int empoweredTier() {
        if (empoweredAdminTier > 0 && activePowerId != null) {
            return empoweredAdminTier;
        }

        if (permanentlyEmpowered()) {
            return 2;
        }

        return empoweredTicksRemaining() > 0 ? 1 : 0;
    }

    public static int empoweredAdminTier() {
        return activePowerId == null ? 0 : empoweredAdminTier;
    }

    public static int empoweredTicksRemaining() {
        // Permanent empowerment has no countdown, so it reports 0 here even though empoweredTier()
        // returns 2 for it.
        if (activePowerId == null || permanentlyEmpowered) {
            return 0;
        }

        long elapsedTicks = Math.max(0L, class_156.method_658() - empoweredSyncedAtMillis) / 50L;
        return Math.max(0, empoweredTicks - (int) Math.min(Integer.MAX_VALUE, elapsedTicks));
    }

    /**
     * Toxicity values stay as synced on the client; only the temporary toxicity tick counter
     * counts down between syncs.
     */
    public static double vToxicity() {
        return vToxicity;
    }

    public static double permanentToxicity() {
        return permanentToxicity;
    }

    public static double temporaryToxicity() {
        return temporaryToxicity;
    }

    public static int temporaryToxicityTicksRemaining() {
        // Same countdown pattern as the supplement timer, measured from the toxicity stamp.
        long elapsedTicks = Math.max(0L, class_156.method_658() - temporaryToxicitySyncedAtMillis) / 50L;
        return Math.max(0, temporaryToxicityTicks - (int) Math.min(Integer.MAX_VALUE, elapsedTicks));
    }

    public static double weakenedThreshold() {
        return weakenedThreshold;
    }

    public static double disabledThreshold() {
        return disabledThreshold;
    }

    public static double abilityPenaltyThreshold() {
        return abilityPenaltyThreshold;
    }

    public static double severePenaltyThreshold() {
        return severePenaltyThreshold;
    }

    public static double lethalThreshold() {
        return lethalThreshold;
    }

    public static boolean showVAmountBar() {
        return showVAmountBar;
    }

    public static boolean showVToxicityBar() {
        return showVToxicityBar;
    }

    /**
     * Immunoblocker accessors return the synced values; only the protection countdown changes
     * between syncs.
     */
    public static double immunoblockedToxicity() {
        return immunoblockedToxicity;
    }

    public static double immunoblockedPermanentToxicity() {
        return immunoblockedPermanentToxicity;
    }

    public static double immunoblockedTemporaryToxicity() {
        return immunoblockedTemporaryToxicity;
    }

    public static int immunoblockerProtectionTicksRemaining() {
        // Same countdown pattern, measured from the immunoblocker stamp set at the last sync.
        long elapsedTicks =
            Math.max(0L, class_156.method_658() - immunoblockerSyncedAtMillis) / 50L;
        return Math.max(
            0,
            immunoblockerProtectionTicks - (int) Math.min(Integer.MAX_VALUE, elapsedTicks)
        );
    }

    public static boolean immunoblockerReturning() {
        return immunoblockerReturning;
    }

    public static boolean hasSevereToxicityPenalty() {
        // A hidden toxicity bar suppresses the penalty at any level. Otherwise the check is
        // inclusive, so toxicity exactly at the threshold (90 by default) counts.
        return showVToxicityBar && vToxicity >= severePenaltyThreshold;
    }

    public static int temporaryPowerTicksRemaining() {
        // With no power this returns 0, which makes vAmount() return 0 whenever temporary ticks
        // were synced along with a null id.
        if (activePowerId == null || temporaryPowerTicks <= 0) {
            return 0;
        }
        long elapsedTicks = Math.max(0L, class_156.method_658() - temporaryPowerSyncedAtMillis) / 50L;
        return Math.max(0, temporaryPowerTicks - (int) Math.min(Integer.MAX_VALUE, elapsedTicks));
    }

    public static class_2960 activePowerId() {
        return activePowerId;
    }

    public static boolean isActivePower(String path) {
        // Builds a mod-namespaced id from path and compares it with the synced id, so callers pass
        // only the path part.
        return TheBoysMod.id(path).equals(activePowerId);
    }

    private static double clampPercent(double value) {
        // NaN and infinities become 0, and other values are clamped, so 120 gives 100 and -5 gives
        // 0.
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(100.0D, value)) : 0.0D;
    }

    public static class_2960 displayedPowerId() {
        // Harper and Copy show a borrowed power when their client state holds one. Otherwise, and
        // for every other power, the synced id itself is shown.
        if (TheBoysMod.id("harper").equals(activePowerId) && HarperClient.copiedPower() != null) {
            return HarperClient.copiedPower();
        }
        if (TheBoysMod.id("copy").equals(activePowerId) && CopyClient.activePower() != null) {
            return CopyClient.activePower();
        }
        return activePowerId;
    }

    /**
     * Like isActivePower but checked against the displayed id, so a Harper with a copied power
     * matches the copied power's path rather than harper.
     */
    public static boolean isDisplayedPower(String path) {
        return TheBoysMod.id(path).equals(displayedPowerId());
    }

    public static PowerLayout currentLayout() {
        // Built fresh on each call from the displayed power and its stored slot order; nothing is
        // cached between calls.
        return layoutFor(displayedPowerId());
    }

    public static void swapDisplayedSlots(int firstSlot, int secondSlot) {
        class_2960 powerId = displayedPowerId();

        // Slots are 1-based and must be two distinct values in 1..4. A null power or any other
        // input leaves the stored order untouched.
        if (
            powerId == null
                || firstSlot < 1
                || firstSlot > 4
                || secondSlot < 1
                || secondSlot > 4
                || firstSlot == secondSlot
        ) {
            return;
        }

        PowerDefinition definition = definitionFor(powerId);
        List<String> defaults = defaultIds(definition);
        // Copied into an ArrayList so the swap edits a list this method owns before saving it.
        List<String> order = new ArrayList<>(AbilityOrderStore.resolve(powerId, defaults));
        // For example, order [a, b, c, d] with slots 1 and 3 becomes [c, b, a, d].
        String moved = order.get(firstSlot - 1);
        order.set(firstSlot - 1, order.get(secondSlot - 1));
        order.set(secondSlot - 1, moved);
        // The defaults go along with the new order so AbilityOrderStore.save has both lists.
        AbilityOrderStore.save(powerId, order, defaults);
    }

    public static int physicalSlotForAbility(class_2960 powerId, String abilityId) {
        if (powerId == null || abilityId == null) {
            return 0;
        }

        // Searches the built layout, so the result is the physical slot after any custom
        // reordering rather than the default slot. It returns 0 when the id is not found or either
        // input is null.
        for (AbilityEntry entry : layoutFor(powerId).abilities()) {
            if (abilityId.equals(entry.abilityId())) {
                return entry.slot();
            }
        }

        return 0;
    }

    public static String defaultAbilityId(class_2960 powerId, int defaultSlot) {
        // Matches on default slot and ignores custom order. Since every definition here has slots
        // 1..4, any other slot yields null.
        for (AbilityDefinition ability : definitionFor(powerId).abilities()) {
            if (ability.defaultSlot() == defaultSlot) {
                return ability.id();
            }
        }

        return null;
    }

    public static boolean isFreeAbilityId(class_2960 powerId, String abilityId) {
        // Looks the id up in the power's definition. An id the definition does not contain is
        // treated as free.
        for (AbilityDefinition ability : definitionFor(powerId).abilities()) {
            if (ability.id().equals(abilityId)) {
                return ability.free();
            }
        }

        return true;
    }

    public static boolean isFixedRightClickAbility(String abilityId) {
        // Only "block" is fixed to right-click, and AbilityEntry.keyText shows RC for it instead
        // of the slot's bound key.
        return "block".equals(abilityId);
    }

    private static PowerLayout layoutFor(class_2960 powerId) {
        PowerDefinition definition = definitionFor(powerId);
        List<String> defaults = defaultIds(definition);
        // The resolved order is indexed 0..3, and each id is used through byId without a null
        // check. It must therefore hold at least four ids, all belonging to this power's
        // definition.
        List<String> order = AbilityOrderStore.resolve(powerId, defaults);
        // Maps ids back to definitions, because the resolved order holds only ids.
        Map<String, AbilityDefinition> byId = new HashMap<>();
        for (AbilityDefinition ability : definition.abilities()) {
            byId.put(ability.id(), ability);
        }

        AbilityEntry[] entries = new AbilityEntry[4];
        for (int index = 0; index < entries.length; index++) {
            AbilityDefinition ability = byId.get(order.get(index));
            // The physical slot is the 1-based position in the resolved order. The key binding
            // follows this physical slot, while defaultSlot keeps the ability's home slot.
            int slot = index + 1;
            entries[index] =
                new AbilityEntry(
                    slot,
                    ability.defaultSlot(),
                    ability.id(),
                    localizedAbilityName(powerId, ability),
                    localizedDescription(powerId, ability),
                    ability.icon(),
                    PowerKeyBindings.abilityKey(slot),
                    ability.free()
                );
        }

        // The layout takes the shared fallback description from localizedFallbackDescription, not
        // the per-power text stored in the definition.
        return new PowerLayout(
            powerId,
            localizedPowerName(powerId, definition.powerName()),
            entries,
            localizedFallbackDescription()
        );
    }

    private static String localizedPowerName(class_2960 powerId, String fallback) {
        // With no power, the name comes from the power.compoundv.none key when
        // class_1074.method_4663 accepts it, else from the English fallback.
        if (powerId == null) {
            return class_1074.method_4663("power.compoundv.none")
                ? class_1074.method_4662("power.compoundv.none", new Object[0])
                : fallback;
        }
        // For example, path homelander gives key power.compoundv.homelander. When
        // class_1074.method_4663 rejects the key, the English name from definitionFor is used.
        String key = "power.compoundv." + powerId.method_12832();
        return class_1074.method_4663(key)
            ? class_1074.method_4662(key, new Object[0])
            : fallback;
    }

    private static String localizedAbilityName(
        class_2960 powerId,
        AbilityDefinition ability
    ) {
        // Free slots are handled first. This also keeps the null-power layout, whose slots are all
        // free, from reaching powerId.method_12832() further down.
        if (ability.free()) {
            return class_1074.method_4663(
                "ability.compoundv.free.name"
            )
                ? class_1074.method_4662("ability.compoundv.free.name", new Object[0])
                : ability.name();
        }

        // Grab text depends on the power's grab level, for example level_3 for homelander. If that
        // key is rejected, the lookup falls through to the per-power key.
        if ("grab".equals(ability.id())) {
            String key =
                "ability.compoundv.shared.grab.level_"
                    + grabLevel(powerId)
                    + ".name";
            if (class_1074.method_4663(key)) {
                return class_1074.method_4662(key, new Object[0]);
            }
        }

        // For example, path a_train and id clap give ability.compoundv.a_train.clap.name, with the
        // definition's English name as the last fallback.
        String key =
            "ability.compoundv."
                + powerId.method_12832()
                + "."
                + ability.id()
                + ".name";
        return class_1074.method_4663(key)
            ? class_1074.method_4662(key, new Object[0])
            : ability.name();
    }

    private static String localizedDescription(
        class_2960 powerId,
        AbilityDefinition ability
    ) {
        // Same three-step lookup as the name: shared free text, then leveled grab text, then the
        // per-power key. The English description from the definition is the final fallback.
        if (ability.free()) {
            return class_1074.method_4663(
                "ability.compoundv.free.description"
            )
                ? class_1074.method_4662(
                    "ability.compoundv.free.description", new Object[0]
                )
                : ability.description();
        }

        if ("grab".equals(ability.id())) {
            String key =
                "ability.compoundv.shared.grab.level_"
                    + grabLevel(powerId)
                    + ".description";
            if (class_1074.method_4663(key)) {
                return class_1074.method_4662(key, new Object[0]);
            }
        }

        String key =
            "ability.compoundv."
                + powerId.method_12832()
                + "."
                + ability.id()
                + ".description";
        return class_1074.method_4663(key)
            ? class_1074.method_4662(key, new Object[0])
            : ability.description();
    }

    private static String localizedFallbackDescription() {
        String key = "gui.compoundv.fallback_description";
        // Falls back to the same English text that fallback() returns when the key is rejected.
        return class_1074.method_4663(key)
            ? class_1074.method_4662(key, new Object[0])
            : "Hover an ability to inspect its controls.";
    }

    private static List<String> defaultIds(PowerDefinition definition) {
        // Ids in definition order, which is default slot order 1..4 because definition() builds
        // the array that way. This list is the default order given to AbilityOrderStore.
        return Arrays.stream(definition.abilities()).map(AbilityDefinition::id).toList();
    }

    private static PowerDefinition definitionFor(class_2960 powerId) {
        // No power gives four free slots with ids free_1 to free_4.
        if (powerId == null) {
            return definition(
                null,
                "No Active Power",
                "You do not currently have an active superpower.",
                free(1),
                free(2),
                free(3),
                free(4)
            );
        }

        // Keyed on powerId.method_12832() alone. Every case passes exactly four abilities to
        // definition().
        return switch (powerId.method_12832()) {
            // Heat Vision uses the homelander grab icon, and only slots 1 and 2 hold abilities.
            case "heat_vision" -> definition(
                    powerId,
                    "Heat Vision",
                    fallback(),
                    ability(
                        1,
                        "laser_eyes",
                        "Laser Eyes",
                        "Hold to fire heat vision. Scroll while holding to adjust intensity, beam size, damage, and block breaking speed.",
                        "heat_vision/laser_eyes"
                    ),
                    ability(2, "grab", "Grab", grabDescription(), "homelander/grab"),
                    free(3),
                    free(4)
                );
            case "homelander" -> definition(
                    powerId,
                    "Homelander",
                    fallback(),
                    ability(
                        1,
                        "laser_eyes",
                        "Laser Eyes",
                        "Hold to fire heat vision. Scroll while holding to adjust intensity, beam size, damage, and block breaking speed.",
                        "homelander/laser_eyes"
                    ),
                    ability(2, "grab", "Grab", grabDescription(), "homelander/grab"),
                    ability(3, "ground_pound", "Ground Pound", "Strike the ground to launch nearby terrain and enemies upward.", "homelander/ground_pound"),
                    ability(4, "clap", "Clap", "Clap to create an expanding air shockwave that throws nearby enemies away.", "homelander/clap")
                );
            case "a_train" -> definition(
                    powerId,
                    "A-Train",
                    fallback(),
                    ability(
                        1,
                        "speed_control",
                        "Speed Control",
                        "Hold and scroll to adjust your speed level. Sprinting uses the selected speed.",
                        "a_train/speed_control"
                    ),
                    ability(2, "grab", "Grab", grabDescription(), "a_train/grab"),
                    ability(3, "clap", "Clap", "Spend 10 energy to create an expanding air shockwave.", "a_train/clap"),
                    ability(4, "sandevistan", "Time Dilation", "Create a 3x3-chunk field for 8 seconds that slows time to 10% for everything except you. Press again to end it early.", "a_train/sandevistan")
                );
            case "butcher" -> definition(
                    powerId,
                    "Butcher",
                    fallback(),
                    ability(1, "tendril_attack", "Tendril Attack", "Tap to lash. Hold to latch onto visible targets. Tap while aiming at a latched target to rip.", "butcher/tendril_attack"),
                    ability(2, "reel_in", "Tendril Control", "Hold while aiming at a latched target to lock it to your cursor. Scroll to move it farther away or closer. If no target is selected, reels every latched target closer.", "butcher/tendril_control"),
                    ability(3, "release", "Release", "Tap while aiming at a latched target to release it.", "butcher/release"),
                    ability(4, "recall_all", "Recall All", "Tap to release targets and retract every active tendril.", "butcher/recall_all")
                );
            case "love_sausage" -> definition(
                    powerId,
                    "Love Sausage",
                    fallback(),
                    ability(1, "appendage_attack", "Appendage Attack", "Tap to lash. Hold to latch onto a visible target. Tap while aiming at a latched target to crush.", "love_sausage/appendage_attack"),
                    ability(2, "reel_in", "Tendril Control", "Hold while aiming at your captured target to lock it to your cursor. Scroll to move it farther away or closer.", "love_sausage/reel_in"),
                    ability(3, "release", "Release", "Tap while aiming at a latched target to release it.", "love_sausage/release"),
                    free(4)
                );
            case "granite_blast" -> definition(
                    powerId,
                    "Granite Blast",
                    fallback(),
                    ability(1, "standard_beam", "Standard Beam", "Hold to fire a continuous forehead beam.", "granite_blast/standard_beam"),
                    ability(2, "bullets", "Bullets", "Tap to fire one concentrated bullet. Hold for barrage. Scroll while holding to adjust fire rate.", "granite_blast/bullets"),
                    ability(3, "charged_shot", "Charged Shot", "Hold to charge, release to fire a huge blast.", "granite_blast/charged_shot"),
                    ability(4, "homing_shots", "Homing Shots", "Mark an entity, then hold to launch a barrage of arcing shots that home toward the marked target and explode on impact.", "granite_blast/homing_shots")
                );
            case "queen_maeve" -> definition(
                    powerId,
                    "Queen Maeve",
                    fallback(),
                    ability(1, "grab", "Grab", grabDescription(), "queen_maeve/grab"),
                    ability(2, "lunge", "Lunge", "Spend 5 energy while grounded to leap toward your aim direction. Colliding with an entity triggers a super punch.", "queen_maeve/lunge"),
                    ability(3, "ground_pound", "Ground Pound", "Spend the same energy as Homelander's shockwave to launch nearby terrain and enemies upward.", "queen_maeve/ground_pound"),
                    ability(4, "clap", "Clap", "Spend the same energy as Homelander's shockwave to create an expanding air shockwave.", "queen_maeve/clap")
                );
            case "black_noir" -> definition(
                    powerId,
                    "Black Noir",
                    fallback(),
                    ability(1, "quiet_combat", "Quiet/Combat", "Tap to switch between Quiet mode and Combat mode when not combat locked.", "black_noir/quiet_combat"),
                    ability(2, "grab", "Grab", grabDescription(), "black_noir/grab"),
                    ability(3, "block", "Block", "Hold right-click with a sword to block incoming attacks.", "black_noir/block"),
                    ability(4, "dodge", "Dodge", "Press while standing on the ground to jump in your movement direction and evade damage.", "black_noir/dodge")
                );
            // Blindspot leaves slot 1 free, reuses black_noir icons for its other three abilities,
            // and has its own fallback text.
            case "blindspot" -> definition(
                    powerId,
                    "Blindspot",
                    "Navigate through permanent scan vision and use martial-arts defenses.",
                    free(1),
                    ability(2, "grab", "Grab", grabDescription(), "black_noir/grab"),
                    ability(3, "block", "Block", "Hold right-click with a sword to block incoming attacks.", "black_noir/block"),
                    ability(4, "dodge", "Dodge", "Press while standing on the ground to jump in your movement direction and evade damage.", "black_noir/dodge")
                );
            case "starlight" -> definition(
                    powerId,
                    "Starlight",
                    fallback(),
                    ability(1, "light_attack", "Light Attack", "Tap for a quick blast. Hold to charge a massive expanding light explosion.", "starlight/light_attack"),
                    ability(2, "absorb", "Absorb", "Hold to absorb energy from nearby active redstone devices.", "starlight/absorb"),
                    ability(3, "grab", "Grab", grabDescription(), "starlight/grab"),
                    free(4)
                );
            case "stormfront" -> definition(
                    powerId,
                    "Stormfront",
                    fallback(),
                    ability(1, "lightning_strike", "Lightning Strike", "Tap to fire a 20-damage lightning bolt. Hold to charge a 30-damage bolt that fires automatically after 2 seconds.", "stormfront/lightning_strike"),
                    ability(2, "lightning_hold", "Lightning Hold", "Hold to continuously fire lightning, control targets, and tether them.", "stormfront/lightning_hold"),
                    ability(3, "grab", "Grab", grabDescription(), "stormfront/grab"),
                    ability(4, "invoke_rain", "Invoke Rain", "Call rain for five minutes with a 50% chance of thunder. 6 minute cooldown.", "stormfront/invoke_rain")
                );
            case "oh_father" -> definition(
                    powerId,
                    "Oh Father",
                    fallback(),
                    ability(1, "shout", "Shout", "Tap to release a strong shout. Hold to emit repeated weaker pulses.", "oh_father/shout"),
                    free(2),
                    free(3),
                    free(4)
                );
            case "soldier_boy" -> definition(
                    powerId,
                    "Soldier Boy",
                    fallback(),
                    ability(1, "chest_blast", "Chest Blast", "Hold to charge the chest beam. Release at full charge to fire.", "soldier_boy/chest_blast"),
                    ability(2, "grab", "Grab", grabDescription(), "soldier_boy/grab"),
                    ability(3, "ground_pound", "Ground Pound", "Strike the ground to launch nearby terrain and enemies upward.", "soldier_boy/ground_pound"),
                    ability(4, "clap", "Clap", "Create an expanding air shockwave that throws nearby enemies away.", "soldier_boy/clap")
                );
            // Bombsight leaves slot 1 free and carries a flight note as its fallback text.
            case "bombsight" -> definition(
                    powerId,
                    "Bombsight",
                    "Flight is uncontrollable: entering hover immediately locks you into superflight until death or a collision.",
                    free(1),
                    ability(2, "grab", "Grab", grabDescription(), "bombsight/grab"),
                    ability(3, "ground_pound", "Ground Pound", "Strike the ground to launch nearby terrain and enemies upward.", "bombsight/ground_pound"),
                    ability(4, "clap", "Clap", "Create an expanding air shockwave that throws nearby enemies away.", "bombsight/clap")
                );
            case "translucent" -> definition(
                    powerId,
                    "Translucent",
                    fallback(),
                    ability(1, "invisibility", "Invisibility", "Tap to toggle invisibility on or off.", "translucent/invisibility"),
                    free(2),
                    free(3),
                    free(4)
                );
            case "necromancer" -> definition(
                    powerId,
                    "Necromancer",
                    fallback(),
                    ability(1, "summon_wheel", "Summon Wheel", "Hold to open the soul wheel. Release over Swarm, Basic, Heavy, or Boss to summon stored souls.", "necromancer/summon_wheel"),
                    ability(2, "command_mode", "Command Mode", "Tap while aiming at an entity to mark it. Tap without a target to switch between Guard and Attack All.", "necromancer/command_mode"),
                    ability(3, "soul_management", "Soul Management", "Open your soul inventory to inspect, rename, or delete captured souls.", "necromancer/soul_management"),
                    ability(4, "dismiss", "Dismiss", "Tap while aiming at one of your summons to dismiss it. Hold to dismiss all active summons.", "necromancer/dismiss")
                );
            case "the_deep" -> definition(
                    powerId,
                    "The Deep",
                    fallback(),
                    ability(1, "command_wheel", "Command Wheel", "Hold to open The Deep's command wheel. Release over Rally, Fight, Dismiss, or Cancel.", "the_deep/command_wheel"),
                    ability(2, "bad_omen", "Bad Omen", "Mark the player you are aiming at. Marked players are attacked by sea creatures while touching water. Press again to remove your mark.", "the_deep/bad_omen"),
                    free(3),
                    free(4)
                );
            case "firecracker" -> definition(
                    powerId,
                    "Firecracker",
                    fallback(),
                    ability(1, "spark", "Spark", "Create a small spark that ignites the block you are looking at.", "firecracker/spark"),
                    ability(2, "grab", "Grab", grabDescription(), "firecracker/grab"),
                    free(3),
                    free(4)
                );
            case "sister_sage" -> definition(
                    powerId,
                    "Sister Sage",
                    fallback(),
                    ability(1, "lobotomy", "Lobotomy", "Lobotomize yourself for a minute. Super Intelligence is not available during it.", "sister_sage/lobotomy"),
                    free(2),
                    free(3),
                    free(4)
                );
            case "naqib" -> definition(
                    powerId,
                    "Naqib",
                    fallback(),
                    ability(1, "self_detonation", "Self-Detonation", "Hold for 5 seconds, then release to detonate. Early release cancels. 15 second cooldown.", "naqib/self_detonation"),
                    free(2),
                    free(3),
                    free(4)
                );
            case "malchemical" -> definition(
                    powerId,
                    "Malchemical",
                    fallback(),
                    ability(1, "toxic_breath", "Toxic Breath", "Hold to exhale a slow cone of toxic gas that rapidly damages targets.", "malchemical/toxic_breath"),
                    free(2),
                    free(3),
                    free(4)
                );
            case "lamplighter" -> definition(
                    powerId,
                    "Lamplighter",
                    fallback(),
                    ability(1, "flame_stream", "Flame Stream", "Hold out your hand to draw Fire from up to ten nearby sources and project a short-range flame stream.", "lamplighter/flame_stream"),
                    free(2),
                    free(3),
                    free(4)
                );
            case "termite" -> definition(
                    powerId,
                    "Termite",
                    fallback(),
                    ability(1, "size_control", "Size Control", "Hold and scroll to change your physical size.", "termite/size_control"),
                    ability(2, "instant_shrink", "Instant Shrink Toggle", "Spend 10 energy to rapidly switch between 10% and 100% size based on your current size.", "termite/instant_shrink"),
                    free(3),
                    free(4)
                );
            case "little_cricket" -> definition(
                    powerId,
                    "Little Cricket",
                    fallback(),
                    ability(1, "size_control", "Size Control", "Hold and scroll to shrink or enlarge yourself from 10% to 500% (1% to 1000% while Empowered).", "little_cricket/size_control"),
                    ability(2, "instant_shrink", "Instant Shrink Toggle", "Spend 10 energy to rapidly switch between 10% and 100% size based on your current size.", "little_cricket/instant_shrink"),
                    ability(3, "instant_growth", "Instant Growth Toggle", "Spend 10 energy to rapidly switch between 100% and 500% size based on your current size.", "little_cricket/instant_growth"),
                    free(4)
                );
            case "the_shifter" -> definition(
                    powerId,
                    "The Shifter",
                    fallback(),
                    ability(1, "disguise_library", "Disguise Library", "Open your captured disguise library to morph, delete, or reorder appearances.", "the_shifter/disguise_library"),
                    ability(2, "clear_disguise", "Clear Disguise", "Shed the active appearance and return to your real body.", "the_shifter/clear_disguise"),
                    free(3),
                    free(4)
                );
            case "golden_boy" -> definition(
                    powerId,
                    "Golden Boy",
                    fallback(),
                    ability(1, "fiery_aura", "Fiery Aura", "Press to ignite or extinguish your full-strength fiery aura.", "golden_boy/fiery_aura"),
                    ability(2, "fire_generation", "Fire Generation", "Tap to launch a heavy fire blast. Hold to project a continuous flame stream.", "golden_boy/fire_generation"),
                    ability(3, "grab", "Grab", grabDescription(), "golden_boy/grab"),
                    ability(4, "self_detonation", "Self-Detonation", "Hold for 5 seconds, then release to detonate. Early release cancels.", "golden_boy/self_detonation")
                );
            // sixseven reuses icons from homelander, stormfront and naqib.
            case "sixseven" -> definition(
                    powerId,
                    "sixseven",
                    fallback(),
                    ability(1, "laser_eyes", "Laser Eyes", "Hold to fire heat vision. Scroll while holding to adjust intensity, beam size, damage, and block breaking speed.", "homelander/laser_eyes"),
                    ability(2, "grab", "Grab", grabDescription(), "homelander/grab"),
                    ability(3, "lightning_strike", "Lightning Strike", "Tap to fire a 20-damage lightning bolt. Hold to charge a 30-damage bolt that fires automatically after 2 seconds.", "stormfront/lightning_strike"),
                    ability(4, "self_detonation", "Self-Detonation", "Hold for 5 seconds, then release to detonate. Early release cancels.", "naqib/self_detonation")
                );
            case "kimiko" -> definition(
                    powerId,
                    "Kimiko",
                    fallback(),
                    ability(1, "regeneration", "Regeneration", "Hold to regenerate 10 hearts every second for 10 energy per second, even while passive regeneration is locked.", "kimiko/regeneration"),
                    ability(2, "radiation", "Radiation", "Tap for a radiation burst. Hold to emit repeated radiation pulses at the cost of energy.", "kimiko/radiation"),
                    ability(3, "chest_blast", "Chest Blast", "Hold to charge using energy. Retained charge disables other abilities until it fires or fully decays.", "kimiko/chest_blast"),
                    ability(4, "revive", "Revive", "Press during the five-second downed window to revive in place at half health. 60s cooldown.", "kimiko/revive")
                );
            case "jetstreak" -> definition(
                    powerId,
                    "Jetstreak",
                    "Flight is passive: jump to enter flight, sprint while flying for custom flight, and watch your energy bar.",
                    ability(1, "grab", "Grab", grabDescription(), "jetstreak/grab"),
                    free(2),
                    free(3),
                    free(4)
                );
            // displayedPowerId substitutes a copied power when HarperClient has one, so this
            // layout appears only while Harper holds no copy.
            case "harper" -> definition(
                    powerId,
                    "Harper",
                    "Punch a powered player to copy their abilities for 60 seconds.",
                    ability(1, "copy_power", "Punch someone", "Punch a powered player to copy their abilities for 60 seconds.", "harper/copy_power"),
                    free(2),
                    free(3),
                    free(4)
                );
            // As with Harper, this layout appears only while CopyClient reports no active power.
            case "copy" -> definition(
                    powerId,
                    "Copy",
                    "Store powers from melee contact and consume one for five minutes.",
                    ability(1, "power_inventory", "Power Inventory", "Confirm a pending capture or hold to select a stored power.", "copy/copy_power"),
                    free(2),
                    free(3),
                    free(4)
                );
            case "blood_manipulation" -> definition(
                    powerId,
                    "Blood Manipulation",
                    fallback(),
                    ability(1, "blood_tendrils", "Blood Tendrils", "First press summons two hand tendrils. Tap to alternate lashes, hold to latch and steer a target, then spend 30 blood to rip and regenerate the pair. Any other ability key retracts them.", "blood_manipulation/blood_tendrils"),
                    ability(2, "blood_explosion", "Blood Explosion", "Tap a blood-bearing target for a quick internal burst. Hold to build Concentration and automatically detonate them.", "blood_manipulation/blood_explosion"),
                    ability(3, "blood_shards", "Blood Shards", "Tap to fire one shard. Hold to form a separated barrage around yourself, then release to launch it forward.", "blood_manipulation/blood_shards"),
                    ability(4, "piercing_blood", "Piercing Blood", "Hold to compress blood into an orb, then release at 50% or higher to fire a piercing beam.", "blood_manipulation/piercing_blood")
                );
            case "hughie" -> definition(
                    powerId,
                    "Hughie",
                    fallback(),
                    ability(1, "teleport", "Teleport", "Teleport up to 10 blocks in your look direction. Sneak to target a block up to 60 blocks away.", "hughie/teleport"),
                    ability(2, "random_teleport", "Random Teleport", "Teleport to a safe random location nearby like a chorus fruit.", "hughie/random_teleport"),
                    ability(3, "toggle_dodge", "Toggle Auto-Dodge", "Toggle your passive auto-dodge teleport on and off.", "hughie/toggle_dodge"),
                    ability(4, "grab", "Grab", grabDescription(), "hughie/grab")
                );
            case "intangibility" -> definition(
                    powerId,
                    "Intangibility",
                    fallback(),
                    ability(1, "toggle_intangibility", "Toggle Intangibility", "Phase through blocks and living entities while draining energy. Sneak to descend through floors.", "intangibility/toggle_intangibility"),
                    free(2),
                    free(3),
                    free(4)
                );
            // Unknown paths still get a layout: the path becomes the display name, and all four
            // slots are free.
            default -> definition(
                powerId,
                powerId.method_12832(),
                "No control layout has been configured for this power yet.",
                free(1),
                free(2),
                free(3),
                free(4)
            );
        };
    }

    private static PowerDefinition definition(
        class_2960 powerId,
        String powerName,
        String fallback,
        AbilityDefinition first,
        AbilityDefinition second,
        AbilityDefinition third,
        AbilityDefinition fourth
    ) {
        // The array order fixes the default order, from first to fourth.
        return new PowerDefinition(powerId, powerName, new AbilityDefinition[]{first, second, third, fourth}, fallback);
    }

    private static AbilityDefinition ability(
        int defaultSlot,
        String id,
        String name,
        String description,
        String iconPath
    ) {
        // A path containing a colon is taken as a complete identifier. Otherwise it is expanded
        // under the mod's namespace, so homelander/grab becomes
        // textures/gui/ability_icons/homelander/grab.png.
        class_2960 icon =
            iconPath == null
                ? null
                : iconPath.contains(":")
                    ? new class_2960(iconPath)
                    : TheBoysMod.id("textures/gui/ability_icons/" + iconPath + ".png");
        // Abilities built here are never free; only free() produces placeholders.
        return new AbilityDefinition(defaultSlot, id, name, description, icon, false);
    }

    private static AbilityDefinition free(int defaultSlot) {
        // A placeholder gets an id built from its slot number, such as free_3, and no icon.
        return new AbilityDefinition(
            defaultSlot,
            "free_" + defaultSlot,
            "Free Slot",
            "No ability is assigned to this slot yet.",
            null,
            true
        );
    }

    private static String fallback() {
        // Same English text that localizedFallbackDescription uses when its key is rejected.
        return "Hover an ability to inspect its controls.";
    }

    private static String grabDescription() {
        return "Grab a target by the throat. Press again to drop it or attack to throw it along your aim.";
    }

    /**
     * The level picks the leveled grab translation keys; a null power gives level 1.
     */
    private static int grabLevel(class_2960 powerId) {
        if (powerId == null) {
            return 1;
        }

        return switch (powerId.method_12832()) {
            // These paths are level 2, the next group is level 3, and every other path is level 1.
            case "heat_vision", "a_train", "stormfront", "black_noir", "golden_boy" ->
                2;
            case "homelander", "queen_maeve", "soldier_boy", "bombsight", "sixseven" ->
                3;
            default ->
                1;
        };
    }

    /**
     * Internal description of a power: its name, its four ability definitions in default slot
     * order, and a fallback text.
     */
    @Environment(EnvType.CLIENT)
    private record PowerDefinition(
        class_2960 powerId,
        String powerName,
        AbilityDefinition[] abilities,
        String fallbackDescription
    ) {
    }

    /**
     * One ability as declared in definitionFor. defaultSlot is its slot before any reordering, and
     * free marks a placeholder.
     */
    @Environment(EnvType.CLIENT)
    private record AbilityDefinition(
        int defaultSlot,
        String id,
        String name,
        String description,
        class_2960 icon,
        boolean free
    ) {
    }

    /**
     * Public layout for a power, whose four entries are indexed by physical slot minus one.
     */
    @Environment(EnvType.CLIENT)
    public record PowerLayout(class_2960 powerId, String powerName, AbilityEntry[] abilities, String fallbackDescription) {
    }

    /**
     * One physical slot of a layout, with its translated text, icon and the key binding for that
     * slot.
     */
    @Environment(EnvType.CLIENT)
    public record AbilityEntry(
        int slot,
        int defaultSlot,
        String abilityId,
        String name,
        String description,
        class_2960 icon,
        class_304 keyBinding,
        boolean free
    ) {
        public class_2561 keyText() {
            // Fixed right-click abilities show "RC", wrapped by class_2561.method_43470, rather
            // than whatever key the slot binding holds.
            if (isFixedRightClickAbility(abilityId)) {
                return class_2561.method_43470("RC");
            }
            // A missing binding shows "?". Otherwise the bound key is read through
            // KeyBindingAccessor and labeled by PhysicalKeyLabel.
            return keyBinding == null
                ? class_2561.method_43470("?")
                : PhysicalKeyLabel.text(((KeyBindingAccessor) keyBinding).compoundv$getBoundKey());
        }
    }
}
