/*
 * Grants, revokes, evolves and ticks a player's powers, all stored in the PlayerPowerData reached
 * through the PowerHolder cast. Every grant path ends in grant(), which records the id, resets
 * size, sets V to 100 for a first power, reconciles passives, refreshes the HUD and restores any
 * resource kept from an earlier revoke. revoke() and evolve() snapshot the outgoing power's
 * resource before removing it so that a later grant can hand it back. The weighted variants grant
 * only to players holding no power and then set a permanent or temporary V level scaled by the
 * clamped effectiveness. tick() drives each power's server tick unless the player is silenced,
 * while tickGlobalTimers() counts down a temporary power and revokes everything when it expires.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.copy.CopyManager;
import lorvalin.compoundv.flight.FlightManager;
import lorvalin.compoundv.passive.PassiveGrantService;
import lorvalin.compoundv.passive.PassiveRuntimeRegistry;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.ability.AbilityCooldownManager;
import lorvalin.compoundv.shifter.ShifterManager;
import lorvalin.compoundv.sistersage.SisterSageManager;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.size.EntitySizeProfile;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class PowerManager {
    private PowerManager() {
    }

    /**
     * Casts the player to PowerHolder, so every player object passed here must implement it or the
     * cast throws ClassCastException.
     */
    public static PlayerPowerData getData(class_1657 player) {
        return ((PowerHolder) player).compoundv$getPowerData();
    }

    /**
     * Returns false with no side effects when an argument is null, the power is disabled, or
     * data.grant refuses the id. Size is normalized before onGranted runs, and V is reset to 100
     * only when this is the player's first power, so a second power keeps the current V.
     */
    public static boolean grant(class_3222 player, Power power) {
        if (player == null
                || power == null
                || !PowerAvailabilityManager.isEnabled(power)) {
            return false;
        }


        PlayerPowerData data = getData(player);
        // Read before data.grant because the list is never empty after a successful grant.
        boolean hadNoPower = data.getPowers().isEmpty();
        if (!data.grant(power.getId())) {
            return false;
        }
        normalizeSizeForGrantedPower(player, power);

        if (hadNoPower) {
            data.setVAmount(100.0D);
        }
        PassiveGrantService.reconcileOwnership(player);
        PowerHudNetworking.sendResetBars(player);
        power.onGranted(player);
        // Restore the resource kept from an earlier revoke; blood manipulation falls back to its reserve.
        Double retainedResource = data.getRetainedPowerResource(power.getId());
        if (retainedResource != null
                && !EnergyModifiers.restore(player, power, retainedResource)
                && PowerRegistry.samePower(power.getId(), ModPowers.BLOOD_MANIPULATION.getId())) {
            data.setBloodReserve(retainedResource);
        }
        player.method_18382();
        PowerHudNetworking.sendActivePower(player);

        return true;
    }

    /**
     * Chooses uniformly among powers not hidden from acquisition, and only for a player who holds
     * none.
     */
    public static Power grantRandomIfNone(class_3222 player) {
        return grantWeightedIfNone(player, PowerRegistry.obtainableValues());
    }

    /**
     * If the player already holds a power, nothing is granted and null is returned. Otherwise
     * permanent V drops to 0 and the timer is set so that tickTemporaryPower later revokes the
     * power, and the HUD is resent to show the timer.
     */
    public static Power grantTemporaryRandomIfNone(class_3222 player, int durationTicks) {
        Power power = grantWeightedIfNone(player, PowerRegistry.obtainableValues());
        if (power != null) {
            getData(player).setVAmount(0.0D);
            getData(player).setTemporaryPowerTicks(durationTicks);
            PowerHudNetworking.sendActivePower(player);
        }
        return power;
    }

    public static Power grantCompoundVIfNone(class_3222 player) {
        return grantCompoundVIfNone(player, 1.0D);
    }

    public static Power grantCompoundVIfNone(
            class_3222 player,
            double effectiveness
    ) {
        return grantCompoundVIfNone(player, effectiveness, true);
    }

    /**
     * With a power already held, V is never lowered: when empower is false and V is 80, an
     * effectiveness of 0.5 gives a target of 50 and V stays 80. With no power, one is drawn from
     * the Compound V weights and the permanent V is set to the target only if that grant succeeds.
     */
    public static Power grantCompoundVIfNone(
            class_3222 player,
            double effectiveness,
            boolean empower
    ) {
        // Scales 100 by the clamped effectiveness, so 0.5 gives 50 and a NaN input gives 100.
        double targetV = 100.0D * clampEffectiveness(effectiveness);
        Power existing = getActivePower(player);
        if (existing != null) {
            if (empower) {
                VSystemManager.applyPermanentDose(player, targetV);
            } else {
                VSystemManager.setPermanentV(
                        player,
                        Math.max(getData(player).getVAmount(), targetV)
                );
            }
            return existing;
        }
        PlayerPowerData data = getData(player);
        Power granted = grantRandomVResultIfNone(
                player,
                PowerGrantWeights.compoundV(
                        player.method_6051(),
                        data.getPowerAcquisitionHistory()
                )
        );
        if (granted != null) {
            VSystemManager.setPermanentV(player, targetV);
        }
        return granted;
    }

    public static Power grantVOneIfNone(class_3222 player) {
        return grantVOneIfNone(player, 1.0D);
    }

    /**
     * Works like grantCompoundVIfNone with empower false: an existing holder's V only rises to the
     * target, and a new power comes from the V-One survivor weights.
     */
    public static Power grantVOneIfNone(
            class_3222 player,
            double effectiveness
    ) {
        double targetV = 100.0D * clampEffectiveness(effectiveness);
        Power existing = getActivePower(player);
        if (existing != null) {
            VSystemManager.setPermanentV(
                    player,
                    Math.max(getData(player).getVAmount(), targetV)
            );
            return existing;
        }
        PlayerPowerData data = getData(player);
        Power granted = grantRandomVResultIfNone(
                player,
                PowerGrantWeights.vOneSurvivor(
                        player.method_6051(),
                        data.getPowerAcquisitionHistory()
                )
        );
        if (granted != null) {
            VSystemManager.setPermanentV(player, targetV);
        }
        return granted;
    }

    /**
     * Requires the player to hold exactly one power, that power being source, and not to hold
     * evolved yet. Otherwise it returns false before anything changes.
     */
    public static boolean evolve(
            class_3222 player,
            Power source,
            Power evolved,
            double effectiveness
    ) {
        if (player == null
                || source == null
                || evolved == null
                || !PowerAvailabilityManager.isEnabled(evolved)
                || PowerRegistry.samePower(source.getId(), evolved.getId())) {
            return false;
        }

        PlayerPowerData data = getData(player);
        if (data.getPowers().size() != 1
                || !data.has(source.getId())
                || data.has(evolved.getId())) {
            return false;
        }

        // A non-finite snapshot means the power has no resource to keep; blood manipulation then
        // falls back to its blood reserve. Only finite values are stored.
        double retainedResource = EnergyModifiers.snapshot(player, source);
        if (!Double.isFinite(retainedResource)
                && PowerRegistry.samePower(source.getId(), ModPowers.BLOOD_MANIPULATION.getId())) {
            retainedResource = data.getBloodReserve();
        }
        if (Double.isFinite(retainedResource)) {
            data.retainPowerResource(source.getId(), retainedResource);
        }

        // Swap powers, undoing the grant if the source cannot be removed.
        if (!data.grant(evolved.getId())) {
            return false;
        }
        if (!data.revoke(source.getId())) {
            data.revoke(evolved.getId());
            return false;
        }

        AbilityCooldownManager.clearPower(player, source.getId());
        UncontrolledActivationManager.stop(player);
        source.onRevoked(player);

        // The evolved power is permanent: the temporary timer, the V supplement and the empowered
        // state are cleared, then empowered status is reconciled.
        data.clearTemporaryPowerTimer();
        data.setTemporaryVSupplementTicks(0);
        data.clearEmpowered();
        EmpoweredManager.reconcile(player);

        double targetV = 100.0D * clampEffectiveness(effectiveness);
        // V only rises here; holding 120 with a target of 100 keeps 120.
        data.setVAmount(Math.max(data.getVAmount(), targetV));
        data.getPowerAcquisitionHistory().recordAcquisition(evolved);
        PowerHudNetworking.sendResetBars(player);
        normalizeSizeForGrantedPower(player, evolved);
        evolved.onGranted(player);
        // A resource stored from an earlier revoke of the evolved power is restored just as it is
        // in grant().
        Double evolvedResource = data.getRetainedPowerResource(evolved.getId());
        if (evolvedResource != null
                && !EnergyModifiers.restore(player, evolved, evolvedResource)
                && PowerRegistry.samePower(evolved.getId(), ModPowers.BLOOD_MANIPULATION.getId())) {
            data.setBloodReserve(evolvedResource);
        }
        player.method_18382();
        PassiveGrantService.reconcileOwnership(player);
        PowerHudNetworking.sendActivePower(player);
        return true;
    }

    public static Power grantCompoundV24IfNone(class_3222 player) {
        return grantCompoundV24IfNone(player, 1.0D);
    }

    public static Power grantCompoundV24IfNone(
            class_3222 player,
            double effectiveness
    ) {
        return grantCompoundV24IfNone(player, effectiveness, true);
    }

    /**
     * With any power already held, whether or not a temporary timer runs, a temporary dose of 100
     * times the scale is applied and the existing power is returned. A newly drawn power instead
     * sets permanent V to 0 and a temporary V of 100 times the scale.
     */
    public static Power grantCompoundV24IfNone(
            class_3222 player,
            double effectiveness,
            boolean empower
    ) {
        double scale = clampEffectiveness(effectiveness);
        PlayerPowerData data = getData(player);
        Power existingPower = getActivePower(player);
        if (existingPower != null && data.hasTemporaryPowerTimer()) {
            VSystemManager.applyTemporaryDose(
                    player,
                    100.0D * scale,
                    empower
            );
            return existingPower;
        }
        if (existingPower != null) {
            VSystemManager.applyTemporaryDose(
                    player,
                    100.0D * scale,
                    empower
            );
            return existingPower;
        }

        Power power = grantRandomVResultIfNone(
                player,
                PowerGrantWeights.compoundV24(
                        player.method_6051(),
                        data.getPowerAcquisitionHistory()
                )
        );
        if (power != null) {
            data.setVAmount(0.0D);
            VSystemManager.setTemporaryV(player, 100.0D * scale);
        }
        return power;
    }

    /**
     * Non-finite input counts as full strength; finite input is clamped to the range 0 to 1, so
     * -0.3 becomes 0 and 1.7 becomes 1.
     */
    private static double clampEffectiveness(double effectiveness) {
        return Double.isFinite(effectiveness)
                ? Math.max(0.0D, Math.min(1.0D, effectiveness))
                : 1.0D;
    }

    /**
     * Resets the player's size unless the power is Termite or Little Cricket or the player's size
     * profile is MANIPULATOR.
     */
    private static void normalizeSizeForGrantedPower(
            class_3222 player,
            Power grantedPower
    ) {
        if (grantedPower == null
                || PowerRegistry.samePower(grantedPower.getId(), ModPowers.TERMITE.getId())
                || PowerRegistry.samePower(grantedPower.getId(), ModPowers.LITTLE_CRICKET.getId())
                || EntitySizeManager.profile(player) == EntitySizeProfile.MANIPULATOR) {
            return;
        }
        EntitySizeManager.reset(player);
    }

    /**
     * Grants only when the player holds no power; disabled entries are filtered out first and one
     * is chosen by an index drawn below the count of enabled entries. Returns null when the player
     * already has a power or when the list, or its enabled subset, is empty.
     */
    public static Power grantWeightedIfNone(class_3222 player, List<Power> weightedPowers) {
        if (getData(player).getPowers().isEmpty() && !weightedPowers.isEmpty()) {
            List<Power> enabled = weightedPowers.stream()
                    .filter(PowerAvailabilityManager::isEnabled)
                    .toList();
            if (enabled.isEmpty()) {
                return null;
            }

            Power power = enabled.get(player.method_6051().method_43048(enabled.size()));
            grant(player, power);
            return power;
        }

        return null;
    }

    /**
     * Returns null when power is null, when the player already holds any power, or when grant()
     * fails.
     */
    private static Power grantSelectedIfNone(
            class_3222 player,
            Power power
    ) {
        if (power == null || !getData(player).getPowers().isEmpty()) {
            return null;
        }
        return grant(player, power) ? power : null;
    }

    /**
     * Adds the power to the acquisition history only when the grant succeeded.
     */
    private static Power grantRandomVResultIfNone(
            class_3222 player,
            Power power
    ) {
        Power granted = grantSelectedIfNone(player, power);
        if (granted != null) {
            getData(player).getPowerAcquisitionHistory().record(granted);
        }
        return granted;
    }

    public static boolean revokeAll(class_3222 player) {
        // Copies the ids first because revoke() removes entries from the same collection while the
        // loop runs.
        List<class_2960> powers = new ArrayList<>(getData(player).getPowers());

        for (class_2960 id : powers) {
            Power power = PowerRegistry.get(id);
            if (power != null) {
                revoke(player, power);
            } else {
                // Ids unknown to the registry are dropped directly, without a resource snapshot or
                // an onRevoked call.
                UncontrolledActivationManager.stop(player);
                getData(player).revoke(id);
                AbilityCooldownManager.clearPower(player, id);
                PowerHudNetworking.sendResetBars(player);
            }
        }

        // These resets run even when the player held no power; the return value reports whether
        // anything was held.
        getData(player).clearTemporaryPowerTimer();
        getData(player).setTemporaryVSupplementTicks(0);
        EmpoweredManager.clear(player);
        getData(player).setVAmount(0.0D);
        PassiveGrantService.reconcileOwnership(player);
        PowerHudNetworking.sendActivePower(player);

        return !powers.isEmpty();
    }

    /**
     * Returns the first id, in the data's iteration order, that the registry resolves; unknown ids
     * are skipped, and null means no known power is held.
     */
    public static Power getActivePower(class_1657 player) {
        for (class_2960 id : getData(player).getPowers()) {
            Power power = PowerRegistry.get(id);
            if (power != null) {
                return power;
            }
        }

        return null;
    }

    public static boolean revoke(class_3222 player, Power power) {
        PlayerPowerData data = getData(player);
        if (!data.has(power.getId())) {
            return false;
        }

        // The snapshot is taken before data.revoke so that a later grant or evolve can restore it.
        double retainedResource = EnergyModifiers.snapshot(player, power);
        if (!Double.isFinite(retainedResource)
                && PowerRegistry.samePower(power.getId(), ModPowers.BLOOD_MANIPULATION.getId())) {
            retainedResource = data.getBloodReserve();
        }
        if (Double.isFinite(retainedResource)) {
            data.retainPowerResource(power.getId(), retainedResource);
        }

        if (!data.revoke(power.getId())) {
            return false;
        }
        AbilityCooldownManager.clearPower(player, power.getId());
        UncontrolledActivationManager.stop(player);
        power.onRevoked(player);
        player.method_18382();

        // Timers, empowered state and V are reset only once the last power is gone.
        if (getData(player).getPowers().isEmpty()) {
            getData(player).clearTemporaryPowerTimer();
            getData(player).setTemporaryVSupplementTicks(0);
            EmpoweredManager.clear(player);
            getData(player).setVAmount(0.0D);
        }
        PassiveGrantService.reconcileOwnership(player);
        PowerHudNetworking.sendResetBars(player);
        PowerHudNetworking.sendActivePower(player);

        return true;
    }

    /**
     * A disabled power counts as not held even when its id is stored.
     */
    public static boolean has(class_1657 player, Power power) {
        return PowerAvailabilityManager.isEnabled(power)
                && getData(player).has(power.getId());
    }

    /**
     * Copies the whole power data, applies the death rules when the copy is not alive, then
     * reconciles empowered state before each power's onCopied hook runs and passives are
     * reconciled.
     */
    public static void copy(class_3222 oldPlayer, class_3222 newPlayer, boolean alive) {
        getData(newPlayer).copyFrom(getData(oldPlayer));

        if (!alive) {
            VSystemManager.onDeathCopy(newPlayer);
        }
        EmpoweredManager.reconcile(newPlayer);

        for (class_2960 id : getData(newPlayer).getPowers()) {
            Power power = PowerRegistry.get(id);
            if (power != null) {
                power.onCopied(newPlayer, alive);
            }
        }
        PassiveGrantService.reconcileOwnership(newPlayer);
    }

    public static void tick(class_3222 player) {
        // Dimension repair and passive runtime ticks run before the method_5805 check, so they run
        // even when that check returns false.
        FlightManager.repairCachedPlayerDimensions(player);
        PassiveRuntimeRegistry.tick(player);
        if (!player.method_5805()) {
            return;
        }
        SupePassiveEffects.tick(player);
        UncontrolledActivationManager.tick(player);
        // A silenced player still gets passive effects and uncontrolled activation ticks but no
        // per-power serverTick.
        if (PowerSilenceManager.isSilenced(player)) {
            return;
        }
        for (class_2960 id : getData(player).getPowers()) {
            Power power = PowerRegistry.get(id);
            if (power != null) {
                power.serverTick(player);
            }
        }
    }

    /**
     * The shared timers always tick; the temporary power counts down only when method_5805 returns
     * true.
     */
    public static void tickGlobalTimers(class_3222 player) {
        VSystemManager.tick(player);
        EmpoweredManager.tick(player);
        CopyManager.tickTimers(player);
        ShifterManager.tickRealTime(player);
        SisterSageManager.tickTimers(player);
        if (!player.method_5805()) {
            return;
        }
        tickTemporaryPower(player);
    }

    private static void tickTemporaryPower(class_3222 player) {
        PlayerPowerData data = getData(player);
        if (!data.hasTemporaryPowerTimer()) {
            return;
        }
        // A timer with no power left behind clears itself and zeroes V.
        if (data.getPowers().isEmpty()) {
            data.clearTemporaryPowerTimer();
            data.setVAmount(0.0D);
            return;
        }

        // A timer at 41 goes to 40, which is a multiple of 20 and refreshes the HUD; a timer at 1
        // goes to 0 and triggers revokeAll.
        int remainingTicks = data.getTemporaryPowerTicks() - 1;
        data.setTemporaryPowerTicks(remainingTicks);
        // Refresh the HUD once per second while the timer runs.
        if (remainingTicks > 0 && remainingTicks % 20 == 0) {
            PowerHudNetworking.sendActivePower(player);
        }
        if (remainingTicks <= 0) {
            revokeAll(player);
        }
    }

}
