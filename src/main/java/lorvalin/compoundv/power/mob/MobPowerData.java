/*
 * Holds every per-mob power state value: granted powers, passive settings, V amount, toxicity,
 * energy, cooldowns, per-power seeds, resources, a copied power, colours and flags. Each setter
 * clamps its input into a fixed range. Power ids pass through PowerRegistry canonicalization, and
 * grant, copy and load also require the registry to know the id. tickCooldowns and tickCopiedPower
 * count timers down by one per call, while needsTick and isCompletelyDefault report whether
 * anything is active or differs from a fresh instance. writeNbt and readNbt round-trip the state
 * through a tag tree; readNbt resets first and returns to a blank state if any runtime exception
 * occurs during loading.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.power.ImmunoblockerState;
import lorvalin.compoundv.power.PowerRegistry;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2960;

/**
 * Mutable and unsynchronized; collections leave only through unmodifiable views, so callers must
 * use the methods below to change them.
 */
public final class MobPowerData {
    /**
     * Upper bound applied by clampEnergy, and the energy given on load when powers exist but
     * neither energy key is present.
     */
    public static final double MAX_ENERGY = 100.0;

    /**
     * Tag keys shared by writeNbt and readNbt; renaming one makes previously stored data for that
     * field load as its default.
     */
    public static final String POWERS_KEY = "Powers";
    public static final String V_AMOUNT_KEY = "PermanentV";
    public static final String TEMPORARY_V_TICKS_KEY = "TemporaryVTicks";
    public static final String PERMANENT_TOXICITY_KEY = "PermanentToxicity";
    public static final String TEMPORARY_TOXICITY_KEY = "TemporaryToxicity";
    public static final String TOXICITY_LETHAL_TRIGGERED_KEY = "ToxicityLethalTriggered";
    public static final String IMMUNOBLOCKER_KEY = "Immunoblocker";
    public static final String GODOLKIN_VIRUS_HITS_KEY = "GodolkinVirusHits";
    public static final String ENERGY_KEY = "Energy";
    /**
     * Only read, as a fallback when ENERGY_KEY is absent; writeNbt always writes ENERGY_KEY
     * instead.
     */
    public static final String LEGACY_GENERIC_ENERGY_KEY = "GenericEnergy";
    public static final String GLOBAL_COOLDOWN_KEY = "GlobalCooldownTicks";
    public static final String ABILITY_COOLDOWNS_KEY = "AbilityCooldowns";
    public static final String POWER_SEEDS_KEY = "PowerSeeds";
    public static final String RESOURCES_KEY = "Resources";
    public static final String COPIED_POWER_KEY = "CopiedPower";
    public static final String COPIED_POWER_TICKS_KEY = "CopiedPowerTicks";
    public static final String LAST_ABILITY_KEY = "LastAbility";
    public static final String MANUAL_PASSIVES_KEY = "ManualPassives";
    public static final String DISABLED_PASSIVES_KEY = "DisabledPassives";
    public static final String PASSIVE_TIERS_KEY = "PassiveTiers";
    public static final String LASER_COLOR_KEY = "LaserColor";
    public static final String GRANITE_COLOR_KEY = "GraniteColor";
    public static final String SAFE_MODE_KEY = "SafeMode";
    public static final String V_ONE_ABILITIES_KEY = "VOneAbilitiesUnlocked";
    public static final String EMPOWERED_KEY = "Empowered";

    /**
     * Cap for resource amounts; setResource cuts larger values down to it.
     */
    private static final double MAX_RESOURCE = 1_000_000.0D;
    /**
     * Shared cap for the recharge delay, global cooldown, per-ability cooldowns and the
     * copied-power duration.
     */
    private static final int MAX_COOLDOWN_TICKS = 72_000;

    /**
     * Canonical, registry-known ids in insertion order, which writeNbt preserves in its list.
     */
    private final LinkedHashSet<class_2960> powers = new LinkedHashSet<>();
    /**
     * Passive ids here and in disabledPassives are only null-checked, not canonicalized or checked
     * against the registry.
     */
    private final LinkedHashSet<class_2960> manualPassives = new LinkedHashSet<>();
    private final LinkedHashSet<class_2960> disabledPassives = new LinkedHashSet<>();
    /**
     * Stored tiers always lie in 1..5, because both setPassiveTier and readNbt clamp them.
     */
    private final LinkedHashMap<class_2960, Integer> passiveTiers = new LinkedHashMap<>();
    /**
     * Values are always at least 1: setAbilityCooldown drops non-positive ticks and tickCooldowns
     * removes an entry when it reaches zero.
     */
    private final LinkedHashMap<class_2960, Integer> abilityCooldowns = new LinkedHashMap<>();
    /**
     * One random int per canonical power id, created by grant or filled in by readNbt for powers
     * without a stored seed.
     */
    private final LinkedHashMap<class_2960, Integer> powerSeeds = new LinkedHashMap<>();
    /**
     * Values are finite and within 0..MAX_RESOURCE; setResource removes an entry instead of
     * storing a negative or non-finite amount.
     */
    private final LinkedHashMap<class_2960, Double> resources = new LinkedHashMap<>();

    /**
     * Percent value kept within 0..100 by clampPercent.
     */
    private double vAmount;
    /**
     * Bounded by the configured temporaryDurationTicks as read at the moment of setting or
     * loading.
     */
    private int temporaryPowerTicks;
    private double permanentToxicity;
    private double temporaryToxicity;
    private boolean toxicityLethalTriggered;
    /**
     * Owns its own serialization; resetStoredState clears it by passing null to its readNbt.
     */
    private final ImmunoblockerState immunoblockerState = new ImmunoblockerState();
    private int godolkinVirusHits;
    private double energy;
    /**
     * writeNbt does not store this delay, so a reload starts it at zero.
     */
    private int energyRechargeDelayTicks;
    private int globalCooldownTicks;
    private class_2960 copiedPower;
    private int copiedPowerTicks;
    private class_2960 lastAbility;
    private String laserColor;
    private String graniteColor;
    private boolean safeModeEnabled;
    /**
     * Until this is true, safeModeEnabled is ignored and isSafeModeEnabled returns the caller's
     * default.
     */
    private boolean safeModeInitialized;
    private boolean vOneAbilitiesUnlocked;
    private boolean empowered;

    /**
     * Returns false for null, ids the registry cannot canonicalize or does not know, and powers
     * already held. putIfAbsent keeps a seed placed earlier through setPowerSeed instead of
     * overwriting it.
     */
    public boolean grant(class_2960 power) {
        class_2960 canonical = registeredCanonical(power);
        if (canonical == null || !powers.add(canonical)) {
            return false;
        }
        powerSeeds.putIfAbsent(canonical, ThreadLocalRandom.current().nextInt());
        return true;
    }

    /**
     * Only canonicalizes, without the registry lookup grant uses, so a power the registry no
     * longer lists can still be removed. Its seed is dropped only when the power was actually
     * held.
     */
    public boolean revoke(class_2960 power) {
        class_2960 canonical = canonical(power);
        if (canonical == null) {
            return false;
        }
        boolean removed = powers.remove(canonical);
        if (removed) {
            powerSeeds.remove(canonical);
        }
        return removed;
    }

    /**
     * Aliases are resolved through canonicalization, so any id that canonicalizes to a held power
     * counts.
     */
    public boolean has(class_2960 power) {
        class_2960 canonical = canonical(power);
        return canonical != null && powers.contains(canonical);
    }

    public boolean hasAny() {
        return !powers.isEmpty();
    }

    /**
     * Read-only live view; later grants and revokes show through it.
     */
    public Set<class_2960> getPowers() {
        return Collections.unmodifiableSet(powers);
    }

    /**
     * Returns the stored flag once setSafeModeEnabled has run or a loaded tag contained
     * SAFE_MODE_KEY; otherwise the supplied default.
     */
    public boolean isSafeModeEnabled(boolean defaultSafeMode) {
        return safeModeInitialized ? safeModeEnabled : defaultSafeMode;
    }

    public void setSafeModeEnabled(boolean enabled) {
        this.safeModeEnabled = enabled;
        this.safeModeInitialized = true;
    }

    public boolean hasVOneAbilitiesUnlocked() {
        return vOneAbilitiesUnlocked;
    }

    public void setVOneAbilitiesUnlocked(boolean unlocked) {
        this.vOneAbilitiesUnlocked = unlocked;
    }

    public boolean isEmpowered() {
        return empowered;
    }

    public void setEmpowered(boolean empowered) {
        this.empowered = empowered;
    }

    public Set<class_2960> getManualPassives() {
        return Collections.unmodifiableSet(manualPassives);
    }

    /**
     * Returns true only when the passive was not already present; null is ignored.
     */
    public boolean addManualPassive(class_2960 passive) {
        return passive != null && manualPassives.add(passive);
    }

    public boolean removeManualPassive(class_2960 passive) {
        return passive != null && manualPassives.remove(passive);
    }

    /**
     * Returns how many entries were removed, so zero means the set was already empty.
     */
    public int clearManualPassives() {
        int previous = manualPassives.size();
        manualPassives.clear();
        return previous;
    }

    public Set<class_2960> getDisabledPassives() {
        return Collections.unmodifiableSet(disabledPassives);
    }

    /**
     * Returns true only when the passive was not already disabled.
     */
    public boolean disablePassive(class_2960 passive) {
        return passive != null && disabledPassives.add(passive);
    }

    public boolean enablePassive(class_2960 passive) {
        return passive != null && disabledPassives.remove(passive);
    }

    public int clearDisabledPassives() {
        int previous = disabledPassives.size();
        disabledPassives.clear();
        return previous;
    }

    /**
     * Zero means no tier is set, since stored tiers are never below 1.
     */
    public int getPassiveTier(class_2960 passive) {
        return passive == null ? 0 : passiveTiers.getOrDefault(passive, 0);
    }

    /**
     * Clamps into 1..5 and returns whether the stored value changed. Example: tier 9 stores 5 and
     * returns true; a later call with 7 also clamps to 5, put returns the old 5, and the result is
     * false.
     */
    public boolean setPassiveTier(class_2960 passive, int tier) {
        if (passive == null) {
            return false;
        }
        int clamped = Math.max(1, Math.min(5, tier));
        return !Objects.equals(passiveTiers.put(passive, clamped), clamped);
    }

    /**
     * True only when a tier was present and removed.
     */
    public boolean clearPassiveTier(class_2960 passive) {
        return passive != null && passiveTiers.remove(passive) != null;
    }

    public int clearPassiveTiers() {
        int previous = passiveTiers.size();
        passiveTiers.clear();
        return previous;
    }

    public double getVAmount() {
        return vAmount;
    }

    /**
     * Example: -5 becomes 0, 140 becomes 100, NaN becomes 0.
     */
    public void setVAmount(double value) {
        this.vAmount = clampPercent(value);
    }

    public int getTemporaryPowerTicks() {
        return temporaryPowerTicks;
    }

    /**
     * Reads the maximum from VSystemConfig on each call; a negative configured maximum is treated
     * as 0, which forces the timer to 0.
     */
    public void setTemporaryPowerTicks(int temporaryPowerTicks) {
        int configuredMaximum = Math.max(0, VSystemConfig.current().temporaryDurationTicks);
        this.temporaryPowerTicks = Math.max(0, Math.min(configuredMaximum, temporaryPowerTicks));
    }

    public boolean hasTemporaryPowerTimer() {
        return temporaryPowerTicks > 0;
    }

    public void clearTemporaryPowerTimer() {
        temporaryPowerTicks = 0;
    }

    public double getPermanentToxicity() {
        return permanentToxicity;
    }

    /**
     * Same value as getPermanentToxicity; setVToxicity mirrors setPermanentToxicity in the same
     * way.
     */
    public double getVToxicity() {
        return getPermanentToxicity();
    }

    public void setPermanentToxicity(double value) {
        this.permanentToxicity = clampPercent(value);
    }

    public void setVToxicity(double value) {
        setPermanentToxicity(value);
    }

    public double getTemporaryToxicity() {
        return temporaryToxicity;
    }

    public void setTemporaryToxicity(double value) {
        this.temporaryToxicity = clampPercent(value);
    }

    public boolean isToxicityLethalTriggered() {
        return toxicityLethalTriggered;
    }

    public void setToxicityLethalTriggered(boolean triggered) {
        this.toxicityLethalTriggered = triggered;
    }

    public ImmunoblockerState getImmunoblockerState() {
        return immunoblockerState;
    }

    public int getGodolkinVirusHits() {
        return godolkinVirusHits;
    }

    /**
     * Clamped into 0..1024.
     */
    public void setGodolkinVirusHits(int godolkinVirusHits) {
        this.godolkinVirusHits = Math.max(0, Math.min(1024, godolkinVirusHits));
    }

    public double getEnergy() {
        return energy;
    }

    public void setEnergy(double value) {
        this.energy = clampEnergy(value);
    }

    /**
     * Rejects NaN, infinite and negative amounts. The 1e-9 tolerance lets a spend of the whole
     * pool succeed despite rounding: with energy 9.9999999999 and amount 10.0, the sum
     * 10.0000000009 is not below 10, so the spend passes and clampEnergy turns the tiny negative
     * remainder into 0. An amount of zero always succeeds.
     */
    public boolean trySpendEnergy(double amount) {
        if (!Double.isFinite(amount) || amount < 0.0D
                || energy + 0.000000001D < amount) {
            return false;
        }
        energy = clampEnergy(energy - amount);
        return true;
    }

    public int getEnergyRechargeDelayTicks() {
        return energyRechargeDelayTicks;
    }

    /**
     * Clamped into 0..MAX_COOLDOWN_TICKS; tickCooldowns counts it down.
     */
    public void setEnergyRechargeDelayTicks(int energyRechargeDelayTicks) {
        this.energyRechargeDelayTicks = Math.max(0, Math.min(MAX_COOLDOWN_TICKS, energyRechargeDelayTicks));
    }

    public int getGlobalCooldownTicks() {
        return globalCooldownTicks;
    }

    /**
     * Clamped like the recharge delay; a value of 0 means no global cooldown.
     */
    public void setGlobalCooldownTicks(int ticks) {
        this.globalCooldownTicks = Math.max(0, Math.min(MAX_COOLDOWN_TICKS, ticks));
    }

    public void clearGlobalCooldown() {
        globalCooldownTicks = 0;
    }

    /**
     * Zero means the ability is ready, because stored cooldowns are always positive.
     */
    public int getAbilityCooldown(class_2960 abilityId) {
        return abilityId == null ? 0 : abilityCooldowns.getOrDefault(abilityId, 0);
    }

    /**
     * Ability ids are not canonicalized, only round-trip checked. Non-positive ticks remove the
     * entry; large values are capped, so 100000 is stored as 72000.
     */
    public void setAbilityCooldown(class_2960 abilityId, int ticks) {
        if (!isValidIdentifier(abilityId)) {
            return;
        }
        if (ticks <= 0) {
            abilityCooldowns.remove(abilityId);
        } else {
            abilityCooldowns.put(abilityId, Math.min(MAX_COOLDOWN_TICKS, ticks));
        }
    }

    public void clearAbilityCooldown(class_2960 abilityId) {
        if (abilityId != null) {
            abilityCooldowns.remove(abilityId);
        }
    }

    public Map<class_2960, Integer> getAbilityCooldowns() {
        return Collections.unmodifiableMap(abilityCooldowns);
    }

    /**
     * Returns 0 for an unknown power, which cannot be told apart from a real seed of 0.
     */
    public int getPowerSeed(class_2960 power) {
        class_2960 canonical = canonical(power);
        return canonical == null ? 0 : powerSeeds.getOrDefault(canonical, 0);
    }

    /**
     * Stores for any canonicalizable id, even one not currently granted; grant's putIfAbsent then
     * keeps this seed.
     */
    public void setPowerSeed(class_2960 power, int seed) {
        class_2960 canonical = canonical(power);
        if (canonical != null) {
            powerSeeds.put(canonical, seed);
        }
    }

    public Map<class_2960, Integer> getPowerSeeds() {
        return Collections.unmodifiableMap(powerSeeds);
    }

    /**
     * Absent resources read as 0; hasResource distinguishes a missing entry from a stored 0.
     */
    public double getResource(class_2960 resourceId) {
        return resourceId == null ? 0.0D : resources.getOrDefault(resourceId, 0.0D);
    }

    public boolean hasResource(class_2960 resourceId) {
        return resourceId != null && resources.containsKey(resourceId);
    }

    /**
     * Invalid ids are ignored. Negative or non-finite amounts delete the entry, and 2500000 is
     * stored as 1000000.
     */
    public void setResource(class_2960 resourceId, double amount) {
        if (resourceId == null || !isValidIdentifier(resourceId)) {
            return;
        }
        if (!Double.isFinite(amount) || amount < 0.0D) {
            resources.remove(resourceId);
            return;
        }
        resources.put(resourceId, Math.min(MAX_RESOURCE, amount));
    }

    public Map<class_2960, Double> getResources() {
        return Collections.unmodifiableMap(resources);
    }

    public void clearResources() {
        resources.clear();
    }

    public void clearResource(class_2960 resourceId) {
        if (resourceId != null) {
            resources.remove(resourceId);
        }
    }

    public class_2960 getCopiedPower() {
        return copiedPower;
    }

    public int getCopiedPowerTicks() {
        return copiedPowerTicks;
    }

    /**
     * Requires both an id and remaining ticks; setCopiedPower and tickCopiedPower keep the two in
     * step.
     */
    public boolean hasCopiedPower() {
        return copiedPower != null && copiedPowerTicks > 0;
    }

    /**
     * An unregistered id or non-positive ticks clears the copy entirely rather than leaving half
     * of it set. Otherwise the canonical id is stored and ticks are capped at MAX_COOLDOWN_TICKS.
     */
    public void setCopiedPower(class_2960 powerId, int ticks) {
        class_2960 canonical = registeredCanonical(powerId);
        if (canonical == null || ticks <= 0) {
            copiedPower = null;
            copiedPowerTicks = 0;
            return;
        }
        copiedPower = canonical;
        copiedPowerTicks = Math.min(MAX_COOLDOWN_TICKS, ticks);
    }

    /**
     * Counts down one per call and clears the id when the count reaches zero. Example: with 1 tick
     * left, one call sets ticks to 0 and copiedPower to null.
     */
    public void tickCopiedPower() {
        if (copiedPowerTicks > 0) {
            copiedPowerTicks--;
            if (copiedPowerTicks <= 0) {
                copiedPower = null;
                copiedPowerTicks = 0;
            }
        }
    }

    public void clearCopiedPower() {
        copiedPower = null;
        copiedPowerTicks = 0;
    }

    public class_2960 getLastAbility() {
        return lastAbility;
    }

    /**
     * An id that fails the round-trip check is stored as null.
     */
    public void setLastAbility(class_2960 lastAbility) {
        this.lastAbility = isValidIdentifier(lastAbility) ? lastAbility : null;
    }

    /**
     * Colour strings are stored as given, with no format check; null means the caller's default
     * applies.
     */
    public String getLaserColor(String defaultColor) {
        return laserColor == null ? defaultColor : laserColor;
    }

    public void setLaserColor(String laserColor) {
        this.laserColor = laserColor;
    }

    public String getGraniteColor(String defaultColor) {
        return graniteColor == null ? defaultColor : graniteColor;
    }

    public void setGraniteColor(String graniteColor) {
        this.graniteColor = graniteColor;
    }

    /**
     * Leaves energyRechargeDelayTicks and the copied-power timer untouched.
     */
    public void clearCooldowns() {
        globalCooldownTicks = 0;
        abilityCooldowns.clear();
    }

    /**
     * Each call lowers every timer by one and never below zero. Ability entries are removed
     * through the iterator, which avoids modifying the map during iteration. Example: an entry at
     * 1 is removed, and an entry at 5 becomes 4.
     */
    public void tickCooldowns() {
        if (energyRechargeDelayTicks > 0) {
            energyRechargeDelayTicks--;
        }
        if (globalCooldownTicks > 0) {
            globalCooldownTicks--;
        }
        Iterator<Map.Entry<class_2960, Integer>> iterator = abilityCooldowns.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<class_2960, Integer> entry = iterator.next();
            int remaining = entry.getValue() - 1;
            if (remaining <= 0) {
                iterator.remove();
            } else {
                entry.setValue(remaining);
            }
        }
    }

    /**
     * Drops power-related state but keeps toxicity, the immunoblocker state, virus hits, colours
     * and the safe-mode setting; readNbt applies the same split when loaded data holds no powers.
     */
    public void clearPowersAndResources() {
        powers.clear();
        manualPassives.clear();
        disabledPassives.clear();
        passiveTiers.clear();
        powerSeeds.clear();
        clearResources();
        clearCopiedPower();
        lastAbility = null;
        vAmount = 0.0D;
        temporaryPowerTicks = 0;
        energy = 0.0D;
        energyRechargeDelayTicks = 0;
        vOneAbilitiesUnlocked = false;
        empowered = false;
        clearCooldowns();
    }

    /**
     * True only when every field matches what resetStoredState leaves; the immunoblocker counts
     * through its needsTick.
     */
    public boolean isCompletelyDefault() {
        return powers.isEmpty()
                && manualPassives.isEmpty()
                && disabledPassives.isEmpty()
                && passiveTiers.isEmpty()
                && vAmount == 0.0D
                && temporaryPowerTicks == 0
                && permanentToxicity == 0.0D
                && temporaryToxicity == 0.0D
                && !toxicityLethalTriggered
                && !immunoblockerState.needsTick()
                && godolkinVirusHits == 0
                && energy == 0.0D
                && energyRechargeDelayTicks == 0
                && globalCooldownTicks == 0
                && abilityCooldowns.isEmpty()
                && powerSeeds.isEmpty()
                && resources.isEmpty()
                && copiedPower == null
                && copiedPowerTicks == 0
                && lastAbility == null
                && laserColor == null
                && graniteColor == null
                && !vOneAbilitiesUnlocked
                && !empowered
                && !safeModeInitialized;
    }

    /**
     * Values that never change on their own, such as vAmount, permanent toxicity, seeds, resources
     * and colours, do not make ticking necessary, but any held power, passive setting or positive
     * energy does.
     */
    public boolean needsTick() {
        return !powers.isEmpty()
                || !manualPassives.isEmpty()
                || !disabledPassives.isEmpty()
                || !passiveTiers.isEmpty()
                || temporaryPowerTicks > 0
                || temporaryToxicity > 0.0D
                || immunoblockerState.needsTick()
                || energy > 0.0D
                || globalCooldownTicks > 0
                || !abilityCooldowns.isEmpty()
                || copiedPowerTicks > 0;
    }

    /**
     * Powers are re-checked against the registry, so a power that has become unknown since it was
     * granted is left out of the written list.
     */
    public class_2487 writeNbt() {
        class_2487 root = new class_2487();

        class_2499 powerList = new class_2499();
        for (class_2960 power : powers) {
            class_2960 canonical = registeredCanonical(power);
            if (canonical != null) {
                powerList.add(class_2519.method_23256(canonical.toString()));
            }
        }
        root.method_10566(POWERS_KEY, powerList);

        // Scalar values are always written, even when zero, which lets readNbt tell that V and
        // energy were saved and not missing.
        root.method_10549(V_AMOUNT_KEY, vAmount);
        root.method_10569(TEMPORARY_V_TICKS_KEY, temporaryPowerTicks);
        root.method_10549(PERMANENT_TOXICITY_KEY, permanentToxicity);
        root.method_10549(TEMPORARY_TOXICITY_KEY, temporaryToxicity);
        root.method_10556(TOXICITY_LETHAL_TRIGGERED_KEY, toxicityLethalTriggered);
        // Written only while the immunoblocker reports activity; on load an absent key hands null
        // to its readNbt.
        if (immunoblockerState.needsTick()) {
            root.method_10566(IMMUNOBLOCKER_KEY, immunoblockerState.writeNbt());
        }
        root.method_10569(GODOLKIN_VIRUS_HITS_KEY, godolkinVirusHits);
        root.method_10549(ENERGY_KEY, energy);
        root.method_10569(GLOBAL_COOLDOWN_KEY, globalCooldownTicks);

        // Seeds whose ids fail the round-trip check are skipped.
        class_2487 seeds = new class_2487();
        for (Map.Entry<class_2960, Integer> entry : powerSeeds.entrySet()) {
            if (isValidIdentifier(entry.getKey())) {
                seeds.method_10569(entry.getKey().toString(), entry.getValue());
            }
        }
        root.method_10566(POWER_SEEDS_KEY, seeds);

        class_2487 resourceTag = new class_2487();
        // Only finite, non-negative amounts are written, matching what setResource accepts on
        // load.
        for (Map.Entry<class_2960, Double> entry : resources.entrySet()) {
            if (isValidIdentifier(entry.getKey()) && Double.isFinite(entry.getValue()) && entry.getValue() >= 0.0D) {
                resourceTag.method_10549(entry.getKey().toString(), entry.getValue());
            }
        }
        root.method_10566(RESOURCES_KEY, resourceTag);

        // The copy is written only while active, so an expired copy does not come back on load.
        if (copiedPower != null && copiedPowerTicks > 0) {
            root.method_10582(COPIED_POWER_KEY, copiedPower.toString());
            root.method_10569(COPIED_POWER_TICKS_KEY, copiedPowerTicks);
        }
        if (lastAbility != null && isValidIdentifier(lastAbility)) {
            root.method_10582(LAST_ABILITY_KEY, lastAbility.toString());
        }
        if (laserColor != null) {
            root.method_10582(LASER_COLOR_KEY, laserColor);
        }
        if (graniteColor != null) {
            root.method_10582(GRANITE_COLOR_KEY, graniteColor);
        }
        // Written only after initialization, so an instance still following the caller's default
        // keeps doing so after a reload.
        if (safeModeInitialized) {
            root.method_10556(SAFE_MODE_KEY, safeModeEnabled);
        }
        if (vOneAbilitiesUnlocked) {
            root.method_10556(V_ONE_ABILITIES_KEY, true);
        }
        if (empowered) {
            root.method_10556(EMPOWERED_KEY, true);
        }

        // Passive collections are written only when non-empty; readNbt treats missing keys as
        // empty.
        if (!manualPassives.isEmpty()) {
            class_2499 passives = new class_2499();
            for (class_2960 passive : manualPassives) {
                passives.add(class_2519.method_23256(passive.toString()));
            }
            root.method_10566(MANUAL_PASSIVES_KEY, passives);
        }
        if (!disabledPassives.isEmpty()) {
            class_2499 disabled = new class_2499();
            for (class_2960 passive : disabledPassives) {
                disabled.add(class_2519.method_23256(passive.toString()));
            }
            root.method_10566(DISABLED_PASSIVES_KEY, disabled);
        }
        if (!passiveTiers.isEmpty()) {
            class_2487 tiers = new class_2487();
            for (Map.Entry<class_2960, Integer> entry : passiveTiers.entrySet()) {
                tiers.method_10569(entry.getKey().toString(), entry.getValue());
            }
            root.method_10566(PASSIVE_TIERS_KEY, tiers);
        }

        // Only positive cooldowns with valid ids are written; the compound is written even when
        // empty.
        class_2487 cooldowns = new class_2487();
        for (Map.Entry<class_2960, Integer> entry : abilityCooldowns.entrySet()) {
            if (isValidIdentifier(entry.getKey()) && entry.getValue() > 0) {
                cooldowns.method_10569(entry.getKey().toString(), entry.getValue());
            }
        }
        root.method_10566(ABILITY_COOLDOWNS_KEY, cooldowns);
        return root;
    }

    /**
     * Starts from a full reset, so any key that is absent or has the wrong tag type leaves its
     * default. A null root yields the blank state.
     */
    public void readNbt(class_2487 root) {
        resetStoredState();
        if (root == null) {
            return;
        }
        try {
            // Presence flags are taken first because the final step fills in defaults for V and
            // energy only when the keys were missing.
            boolean hasPermanentV = root.method_10573(V_AMOUNT_KEY, 6);
            boolean hasNewPool = root.method_10573(ENERGY_KEY, 6);
            boolean hasLegacyPool = root.method_10573(LEGACY_GENERIC_ENERGY_KEY, 6);
            vAmount = hasPermanentV ? readPercent(root.method_10574(V_AMOUNT_KEY)) : 0.0D;
            // clampTicks applies the current configured maximum, so lowering that setting shortens
            // stored timers on load.
            temporaryPowerTicks = root.method_10573(TEMPORARY_V_TICKS_KEY, 3)
                    ? clampTicks(root.method_10550(TEMPORARY_V_TICKS_KEY)) : 0;
            permanentToxicity = root.method_10573(PERMANENT_TOXICITY_KEY, 6)
                    ? readPercent(root.method_10574(PERMANENT_TOXICITY_KEY)) : 0.0D;
            temporaryToxicity = root.method_10573(TEMPORARY_TOXICITY_KEY, 6)
                    ? readPercent(root.method_10574(TEMPORARY_TOXICITY_KEY)) : 0.0D;
            toxicityLethalTriggered = root.method_10573(TOXICITY_LETHAL_TRIGGERED_KEY, 1)
                    && root.method_10577(TOXICITY_LETHAL_TRIGGERED_KEY);
            immunoblockerState.readNbt(root.method_10573(IMMUNOBLOCKER_KEY, 10)
                    ? root.method_10562(IMMUNOBLOCKER_KEY) : null);
            // Goes through the setter, so the 0..1024 clamp also applies to loaded values.
            setGodolkinVirusHits(root.method_10573(GODOLKIN_VIRUS_HITS_KEY, 3) ? root.method_10550(GODOLKIN_VIRUS_HITS_KEY) : 0);
            // The current key wins over the legacy one; a non-finite stored value becomes 0.
            energy = hasNewPool
                    ? readEnergy(root.method_10574(ENERGY_KEY))
                    : hasLegacyPool
                            ? readEnergy(root.method_10574(LEGACY_GENERIC_ENERGY_KEY)) : 0.0D;
            // Only floored at zero here.
            globalCooldownTicks = root.method_10573(GLOBAL_COOLDOWN_KEY, 3)
                    ? Math.max(0, root.method_10550(GLOBAL_COOLDOWN_KEY)) : 0;
            // The flag's presence alone marks initialization, even when the stored value is false.
            safeModeInitialized = root.method_10573(SAFE_MODE_KEY, 1);
            safeModeEnabled = safeModeInitialized && root.method_10577(SAFE_MODE_KEY);
            vOneAbilitiesUnlocked = root.method_10573(V_ONE_ABILITIES_KEY, 1)
                    && root.method_10577(V_ONE_ABILITIES_KEY);
            empowered = root.method_10573(EMPOWERED_KEY, 1) && root.method_10577(EMPOWERED_KEY);

            // Seeds are kept only for registered canonical ids and entries of the expected type;
            // everything else is dropped.
            if (root.method_10573(POWER_SEEDS_KEY, 10)) {
                class_2487 seeds = root.method_10562(POWER_SEEDS_KEY);
                for (String key : seeds.method_10541()) {
                    class_2960 power = registeredCanonical(tryParseIdentifier(key));
                    if (power != null && seeds.method_10573(key, 3)) {
                        powerSeeds.put(power, seeds.method_10550(key));
                    }
                }
            }
            // Routed through setResource, so loaded amounts get the same id check, negative
            // removal and cap.
            if (root.method_10573(RESOURCES_KEY, 10)) {
                class_2487 tag = root.method_10562(RESOURCES_KEY);
                for (String key : tag.method_10541()) {
                    class_2960 resource = tryParseIdentifier(key);
                    if (resource != null && tag.method_10573(key, 6)) {
                        setResource(resource, tag.method_10574(key));
                    }
                }
            }
            // A missing ticks entry becomes 0, which makes setCopiedPower clear the copy.
            if (root.method_10573(COPIED_POWER_KEY, 8)) {
                setCopiedPower(tryParseIdentifier(root.method_10558(COPIED_POWER_KEY)),
                        root.method_10573(COPIED_POWER_TICKS_KEY, 3) ? Math.max(0, root.method_10550(COPIED_POWER_TICKS_KEY)) : 0);
            }
            // Parsed only, with no registry check.
            if (root.method_10573(LAST_ABILITY_KEY, 8)) {
                lastAbility = tryParseIdentifier(root.method_10558(LAST_ABILITY_KEY));
            }
            if (root.method_10573(LASER_COLOR_KEY, 8)) {
                laserColor = root.method_10558(LASER_COLOR_KEY);
            }
            if (root.method_10573(GRANITE_COLOR_KEY, 8)) {
                graniteColor = root.method_10558(GRANITE_COLOR_KEY);
            }
            // Entries that fail to parse are skipped; duplicates collapse in the set.
            if (root.method_10573(MANUAL_PASSIVES_KEY, 9)) {
                class_2499 passives = root.method_10554(MANUAL_PASSIVES_KEY, 8);
                for (int i = 0; i < passives.size(); i++) {
                    class_2960 passive = tryParseIdentifier(passives.method_10608(i));
                    if (passive != null) {
                        manualPassives.add(passive);
                    }
                }
            }
            if (root.method_10573(DISABLED_PASSIVES_KEY, 9)) {
                class_2499 disabled = root.method_10554(DISABLED_PASSIVES_KEY, 8);
                for (int i = 0; i < disabled.size(); i++) {
                    class_2960 passive = tryParseIdentifier(disabled.method_10608(i));
                    if (passive != null) {
                        disabledPassives.add(passive);
                    }
                }
            }
            // Loaded tiers are clamped into 1..5 like setPassiveTier.
            if (root.method_10573(PASSIVE_TIERS_KEY, 10)) {
                class_2487 tiers = root.method_10562(PASSIVE_TIERS_KEY);
                for (String key : tiers.method_10541()) {
                    class_2960 passive = tryParseIdentifier(key);
                    if (passive != null) {
                        passiveTiers.put(passive, Math.max(1, Math.min(5, tiers.method_10550(key))));
                    }
                }
            }

            // Each listed id must canonicalize and be registered; others are silently dropped.
            if (root.method_10573(POWERS_KEY, 9)) {
                class_2499 powerList = root.method_10554(POWERS_KEY, 8);
                for (int i = 0; i < powerList.size(); i++) {
                    class_2960 power = registeredCanonical(tryParseIdentifier(powerList.method_10608(i)));
                    if (power != null) {
                        powers.add(power);
                    }
                }
            }

            // Routed through setAbilityCooldown, so non-positive values are dropped and large ones
            // capped.
            if (root.method_10573(ABILITY_COOLDOWNS_KEY, 10)) {
                class_2487 cooldowns = root.method_10562(ABILITY_COOLDOWNS_KEY);
                for (String key : cooldowns.method_10541()) {
                    class_2960 abilityId = tryParseIdentifier(key);
                    if (abilityId != null && cooldowns.method_10573(key, 3)) {
                        setAbilityCooldown(abilityId, cooldowns.method_10550(key));
                    }
                }
            }

            // With no surviving powers, all power-related state read above is discarded, the same
            // split clearPowersAndResources uses; toxicity, immunoblocker, virus hits, colours and
            // safe mode survive.
            if (powers.isEmpty()) {
                manualPassives.clear();
                disabledPassives.clear();
                passiveTiers.clear();
                vAmount = 0.0D;
                temporaryPowerTicks = 0;
                energy = 0.0D;
                clearCooldowns();
                powerSeeds.clear();
                clearResources();
                clearCopiedPower();
                lastAbility = null;
                vOneAbilitiesUnlocked = false;
                empowered = false;
            } else {
                // Powers without a stored seed get a new random seed, so such a seed differs
                // between loads until it has been written.
                for (class_2960 power : powers) {
                    powerSeeds.putIfAbsent(power, ThreadLocalRandom.current().nextInt());
                }
                // Example: a tag holding only a Powers list loads with vAmount 100 and energy
                // MAX_ENERGY, because both keys were absent.
                if (!hasPermanentV) {
                    vAmount = 100.0D;
                }
                if (!hasNewPool && !hasLegacyPool) {
                    energy = MAX_ENERGY;
                }
            }
        } catch (RuntimeException ignored) {
            // Any runtime exception while parsing discards partly loaded data, leaving the blank
            // state.
            resetStoredState();
        }
    }

    /**
     * Unlike clearPowersAndResources, this resets every field, including toxicity, colours and the
     * safe-mode setting.
     */
    private void resetStoredState() {
        powers.clear();
        manualPassives.clear();
        disabledPassives.clear();
        passiveTiers.clear();
        abilityCooldowns.clear();
        powerSeeds.clear();
        resources.clear();
        vAmount = 0.0D;
        temporaryPowerTicks = 0;
        permanentToxicity = 0.0D;
        temporaryToxicity = 0.0D;
        toxicityLethalTriggered = false;
        immunoblockerState.readNbt(null);
        energy = 0.0D;
        energyRechargeDelayTicks = 0;
        globalCooldownTicks = 0;
        copiedPower = null;
        copiedPowerTicks = 0;
        lastAbility = null;
        laserColor = null;
        graniteColor = null;
        safeModeEnabled = false;
        safeModeInitialized = false;
        vOneAbilitiesUnlocked = false;
        empowered = false;
    }

    /**
     * Returns the canonical id only when PowerRegistry.get finds it; a null input, failed
     * canonicalization or a runtime exception from the registry all give null.
     */
    private static class_2960 registeredCanonical(class_2960 id) {
        class_2960 canonical = canonical(id);
        if (canonical == null) {
            return null;
        }
        try {
            return PowerRegistry.get(canonical) == null ? null : canonical;
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Runtime exceptions from canonicalize are turned into null, so callers only need a null
     * check.
     */
    private static class_2960 canonical(class_2960 id) {
        if (id == null) {
            return null;
        }
        try {
            return PowerRegistry.canonicalize(id);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Null or empty text returns null without parsing, and runtime exceptions from parsing also
     * give null.
     */
    private static class_2960 tryParseIdentifier(String text) {
        if (text == null || text.isEmpty()) {
            return null;
        }
        try {
            return class_2960.method_12829(text);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Treats an id as valid when its string form parses back to a non-null identifier.
     */
    private static boolean isValidIdentifier(class_2960 id) {
        return id != null && tryParseIdentifier(id.toString()) != null;
    }

    /**
     * A negative configured maximum is treated as 0, so every value then clamps to 0.
     */
    private static int clampTicks(int ticks) {
        int configuredMaximum = Math.max(0, VSystemConfig.current().temporaryDurationTicks);
        return Math.max(0, Math.min(configuredMaximum, ticks));
    }

    /**
     * Gives the same result as clampPercent, which also maps non-finite input to 0.
     */
    private static double readPercent(double value) {
        return Double.isFinite(value) ? clampPercent(value) : 0.0D;
    }

    private static double clampPercent(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(100.0D, value)) : 0.0D;
    }

    /**
     * Gives the same result as clampEnergy, which also maps non-finite input to 0.
     */
    private static double readEnergy(double value) {
        return Double.isFinite(value) ? clampEnergy(value) : 0.0D;
    }

    /**
     * Example: 150 becomes 100, -3 becomes 0, infinity becomes 0.
     */
    private static double clampEnergy(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(MAX_ENERGY, value)) : 0.0D;
    }
}
