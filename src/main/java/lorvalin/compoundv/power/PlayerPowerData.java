/*
 * Keeps one player's granted power ids together with the state tied to them: copy slots, passives,
 * toxicity, blood, necromancer souls and customizations. Setters keep each value in range, and ids
 * go through PowerRegistry, BeamCustomization or the private helpers validCopyPowerId,
 * normalizeFatherSpeechPhrase and finitePercent. copyFrom overwrites each field from another
 * instance. writeNbt builds a class_2487 that leaves out many default or empty values, and readNbt
 * rebuilds everything from one, falling back to defaults for absent keys. readNbt runs its cleanup
 * rules last, after the power list is loaded, because copy state, passives, empowerment and the V
 * amount depend on which powers ended up granted.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.customization.BeamCustomization;
import lorvalin.compoundv.customization.PlayerCustomizationData;
import lorvalin.compoundv.necromancer.NecromancerCategory;
import lorvalin.compoundv.necromancer.NecromancerSoul;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.shifter.ShifterData;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_2487;
import net.minecraft.class_2499;
import net.minecraft.class_2519;
import net.minecraft.class_2960;

/**
 * Tracks a player's granted powers plus all per-power state that is saved and copied.
 */
public final class PlayerPowerData {
    /**
     * Limit, in UTF-16 chars, on a stored father-speech phrase; normalizeFatherSpeechPhrase cuts
     * longer input to this length, or one less when the cut would split a surrogate pair.
     */
    public static final int MAX_FATHER_SPEECH_PHRASE_LENGTH = 180;
    /**
     * Keys that writeNbt stores each field under and readNbt looks up; renaming one makes data
     * saved under the old name read back as that field's default.
     */
    private static final String POWERS_KEY = "Powers";
    private static final String LASER_COLOR_KEY = "LaserColor";
    private static final String GRANITE_COLOR_KEY = "GraniteColor";
    private static final String LASER_EYE_VERTICAL_OFFSET_KEY = "LaserEyeVerticalOffset";
    private static final String LASER_EYE_SEPARATION_KEY = "LaserEyeSeparation";
    private static final String SUPER_SPEED_LEVEL_KEY = "SuperSpeedLevel";
    private static final String SUPER_SPEED_ENERGY_KEY = "SuperSpeedEnergy";
    private static final String FATHER_SPEECH_PHRASES_KEY = "FatherSpeechPhrases";
    private static final String STARLIGHT_ENERGY_KEY = "StarlightEnergy";
    private static final String TEMPORARY_POWER_TICKS_KEY = "TemporaryPowerTicks";
    private static final String TEMPORARY_V_SUPPLEMENT_TICKS_KEY = "TemporaryVSupplementTicks";
    private static final String EMPOWERED_TICKS_KEY = "EmpoweredTicks";
    private static final String PERMANENT_EMPOWERED_KEY = "PermanentEmpowered";
    private static final String RECEIVED_BREWING_MANUAL_KEY = "ReceivedBrewingManual";
    private static final String NECROMANCER_SOULS_KEY = "NecromancerSouls";
    private static final String SHIFTER_DATA_KEY = "ShifterDisguises";
    private static final String BLOOD_RESERVE_KEY = "BloodReserve";
    private static final String V_AMOUNT_KEY = "VAmount";
    private static final String V_TOXICITY_KEY = "VToxicity";
    private static final String TOXICITY_LETHAL_TRIGGERED_KEY = "ToxicityLethalTriggered";
    private static final String TOXICITY_EVENT_BASELINE_KEY = "ToxicityEventBaseline";
    private static final String TOXICITY_STAGE_MASK_KEY = "ToxicityStageMask";
    private static final String IMMUNOBLOCKER_KEY = "Immunoblocker";
    private static final String GODOLKIN_VIRUS_HITS_KEY = "GodolkinVirusHits";

    private static final String SAFE_MODE_KEY = "SafeMode";

    private static final String BAD_OMEN_SOURCES_KEY = "BadOmenSources";
    private static final String SEA_REPUTATION_HALF_POINTS_KEY = "SeaReputationHalfPoints";
    private static final String SEA_CONDUIT_REWARD_KEY = "SeaConduitReward";
    private static final String MANUAL_PASSIVES_KEY = "ManualPassives";
    private static final String DISABLED_PASSIVES_KEY = "DisabledPassives";
    private static final String PASSIVE_TIERS_KEY = "PassiveTiers";
    private static final String BUTCHER_SUPPORTS_DEPLOYED_KEY = "ButcherSupportsDeployed";
    private static final String BUTCHER_TRAVERSAL_ACTIVE_KEY = "ButcherTraversalActive";
    private static final String RETAINED_POWER_RESOURCES_KEY = "RetainedPowerResources";
    private static final String CUSTOMIZATIONS_KEY = "Customizations";
    private static final String POWER_ACQUISITION_HISTORY_KEY = "PowerAcquisitionHistory";

    private static final String COPY_STORED_POWERS_KEY = "CopyStoredPowers";
    private static final String COPY_ACTIVE_POWER_KEY = "CopyActivePower";
    private static final String COPY_ACTIVE_TICKS_KEY = "CopyActiveTicks";
    private static final String COPY_COOLDOWN_TICKS_KEY = "CopyCooldownTicks";
    private static final String SISTER_SAGE_LOBOTOMY_COOLDOWN_TICKS_KEY = "SisterSageLobotomyCooldownTicks";
    /**
     * Cap on bloodReserve and also its starting value, the value readNbt uses when the key is
     * absent, and the value setBloodReserve stores for NaN or infinite input.
     */
    public static final double MAX_BLOOD_RESERVE = 200.0;

    // Map of powerId -> random seed assigned when the power was granted
    private final Map<class_2960, Integer> powerSeeds = new HashMap<>();
    /**
     * Maps the id from PowerRegistry.canonicalize to a finite, non-negative amount kept by
     * retainPowerResource; revoke removes seeds but leaves these entries in place.
     */
    private final Map<class_2960, Double> retainedPowerResources = new HashMap<>();
    /**
     * Granted power ids in grant order; grant and readNbt insert only canonicalized ids, while has
     * and revoke compare through PowerRegistry.samePower.
     */
    private final Set<class_2960> powers = new LinkedHashSet<>();
    /**
     * Normalized, non-empty phrases in insertion order with no duplicates, because each insertion
     * path runs through normalizeFatherSpeechPhrase.
     */
    private final LinkedHashSet<String> fatherSpeechPhrases = new LinkedHashSet<>();
    /**
     * One ordered list per category, created on demand by souls(); a missing key and an empty list
     * read the same to each method here.
     */
    private final EnumMap<NecromancerCategory, List<NecromancerSoul>> necromancerSouls = new EnumMap<>(NecromancerCategory.class);

    // Shifter disguise persistence.
    private final ShifterData shifterData = new ShifterData();
    /**
     * Nested stores that hold their own save logic; copyFrom and readNbt refill these final
     * instances in place, so references returned by the getters stay current.
     */
    private final PlayerCustomizationData customizations = new PlayerCustomizationData();
    private final PowerAcquisitionHistory powerAcquisitionHistory = new PowerAcquisitionHistory();

    // Null means the caller's fallback is used when the value is read.
    private String laserColor;
    private String graniteColor;
    private Double laserEyeVerticalOffset;
    private Double laserEyeSeparation;
    /**
     * Kept in 0..255 by the setter and by readNbt, which also uses this default of 10 when the key
     * is absent.
     */
    private int superSpeedLevel = 10;
    /**
     * The setters store null for NaN or infinite input instead of clamping, so a bad value reverts
     * to the caller's fallback.
     */
    private Double superSpeedEnergy;
    private Double starlightEnergy;
    /**
     * Tick counters held at zero or above by their setters; this class only stores them and never
     * counts them down.
     */
    private int temporaryPowerTicks;
    private int temporaryVSupplementTicks;
    private int empoweredTicks;
    private boolean permanentEmpowered;
    private boolean receivedBrewingManual;
    private double bloodReserve = MAX_BLOOD_RESERVE;
    /**
     * Percentages held in 0..100 by finitePercent; non-finite input becomes 0 rather than a bound.
     */
    private double vAmount;
    private double vToxicity;
    private double temporaryToxicity;
    private boolean toxicityLethalTriggered;
    /**
     * NaN marks no baseline; writeNbt skips it and readNbt restores NaN when the key is absent.
     */
    private double toxicityEventBaseline = Double.NaN;
    /**
     * -1 marks no mask; any other stored value is limited to the low five bits, 0..31.
     */
    private int toxicityStageMask = -1;
    /**
     * Saved only while its needsTick() returns true.
     */
    private final ImmunoblockerState immunoblockerState = new ImmunoblockerState();
    /**
     * Held in 0..1024 by setGodolkinVirusHits, which readNbt also uses.
     */
    private int godolkinVirusHits;

    // Safe Mode toggle.
    private boolean safeModeEnabled;
    /**
     * One entry per source UUID in insertion order; hasBadOmen is true while any entry remains.
     */
    private final LinkedHashSet<UUID> badOmenSources = new LinkedHashSet<>();
    /**
     * Clamped to -200..200 by setSeaReputationHalfPoints on both set and read.
     */
    private int seaReputationHalfPoints;
    private boolean seaConduitRewarded;
    /**
     * Passive ids are stored as given, with no canonicalization, unlike the powers set.
     */
    private final LinkedHashSet<class_2960> manualPassives = new LinkedHashSet<>();
    private final LinkedHashSet<class_2960> disabledPassives = new LinkedHashSet<>();
    /**
     * Tier per passive id, with stored values held in 1..5; an absent entry reads as tier 0.
     */
    private final Map<class_2960, Integer> passiveTiers = new LinkedHashMap<>();
    private boolean butcherSupportsDeployed;
    /**
     * Only counts while butcherSupportsDeployed is also true; the setter and readNbt force it to
     * false without deployment.
     */
    private boolean butcherTraversalActive;
    /**
     * Up to five ids that passed validCopyPowerId, oldest first, so index 0 is evicted first by
     * appendCopyStoredPower.
     */
    private final List<class_2960> copyStoredPowers = new ArrayList<>();
    /**
     * setCopyActive clears this whenever the resulting tick count is zero, and activating a power
     * resets copyCooldownTicks.
     */
    private class_2960 copyActivePower;
    private int copyActiveTicks;
    private int copyCooldownTicks;
    private int sisterSageLobotomyCooldownTicks;

    /**
     * Returns a snapshot via List.copyOf, so later changes to the slots do not show in a list
     * already returned.
     */
    public List<class_2960> getCopyStoredPowers() {
        return List.copyOf(this.copyStoredPowers);
    }

    public boolean hasCopyStoredPower(class_2960 id) {
        // Matches through samePower, so an alias of a stored id also counts; null is never stored
        // and returns false.
        return id != null && this.copyStoredPowers.stream().anyMatch(value -> PowerRegistry.samePower(value, id));
    }

    /**
     * Replaces every slot: ids that fail validCopyPowerId or repeat are dropped, and only the
     * first five accepted ids are kept, so seven distinct valid ids leave the first five. Null
     * input just empties the slots.
     */
    public void setCopyStoredPowers(Iterable<class_2960> ids) {
        this.copyStoredPowers.clear();
        if (ids == null) {
            return;
        }
        for (class_2960 id : ids) {
            class_2960 valid = validCopyPowerId(id);
            if (valid != null && !this.copyStoredPowers.contains(valid) && this.copyStoredPowers.size() < 5) {
                this.copyStoredPowers.add(valid);
            }
        }
    }

    /**
     * Adds one id at the end, evicting from the front until there is room under a capacity clamped
     * to 1..5. With three stored and capacity 3, a new id removes index 0 and ends as the third
     * entry; capacity 0 acts as 1, leaving only the new id. An invalid id or one already present
     * by samePower changes nothing and keeps the existing order.
     */
    public void appendCopyStoredPower(class_2960 id, int capacity) {
        class_2960 valid = validCopyPowerId(id);
        if (valid == null || this.hasCopyStoredPower(valid)) {
            return;
        }
        int cap = Math.max(1, Math.min(5, capacity));
        while (this.copyStoredPowers.size() >= cap) {
            this.copyStoredPowers.remove(0);
        }
        this.copyStoredPowers.add(valid);
    }

    /**
     * An index outside 0..size-1 returns null and leaves the slots as they are.
     */
    public class_2960 removeCopyStoredPower(int index) {
        return index >= 0 && index < this.copyStoredPowers.size() ? this.copyStoredPowers.remove(index) : null;
    }

    public boolean removeCopyStoredPower(class_2960 id) {
        // Removes every slot matching by samePower and reports whether any was removed.
        return id != null && this.copyStoredPowers.removeIf(value -> PowerRegistry.samePower(value, id));
    }

    public class_2960 getCopyActivePower() {
        return this.copyActivePower;
    }

    public int getCopyActiveTicks() {
        return this.copyActiveTicks;
    }

    /**
     * The id must pass validCopyPowerId and ticks must end up positive, or both fields are
     * cleared. For example (validId, 200) stores the id with 200 ticks and zeroes the cooldown,
     * while (validId, -5) clamps ticks to 0, clears the id and leaves the cooldown untouched.
     */
    public void setCopyActive(class_2960 id, int ticks) {
        this.copyActivePower = validCopyPowerId(id);
        this.copyActiveTicks = this.copyActivePower == null ? 0 : Math.max(0, ticks);
        if (this.copyActiveTicks == 0) {
            this.copyActivePower = null;
        }
        if (this.copyActivePower != null) {
            this.copyCooldownTicks = 0;
        }
    }

    /**
     * Without an active power the ticks stay at 0; setting 0 while a power is active keeps the
     * power set, whereas clearCopyActive clears both fields.
     */
    public void setCopyActiveTicks(int ticks) {
        this.copyActiveTicks = this.copyActivePower == null ? 0 : Math.max(0, ticks);
    }

    public void clearCopyActive() {
        this.copyActivePower = null;
        this.copyActiveTicks = 0;
    }

    public int getCopyCooldownTicks() {
        return this.copyCooldownTicks;
    }

    public void setCopyCooldownTicks(int ticks) {
        this.copyCooldownTicks = Math.max(0, ticks);
    }

    /**
     * Resets slots, active power and copy cooldown; the lobotomy cooldown is separate and stays as
     * it is.
     */
    public void clearCopyState() {
        this.copyStoredPowers.clear();
        this.clearCopyActive();
        this.copyCooldownTicks = 0;
    }

    public int getSisterSageLobotomyCooldownTicks() {
        return this.sisterSageLobotomyCooldownTicks;
    }

    public void setSisterSageLobotomyCooldownTicks(int ticks) {
        this.sisterSageLobotomyCooldownTicks = Math.max(0, ticks);
    }

    /**
     * Returns the id from PowerRegistry.canonicalize, or null when the registry has no power for
     * it, the power is hidden from acquisition, or it is ModPowers.HARPER or ModPowers.COPY
     * itself. The last two are compared by reference.
     */
    private static class_2960 validCopyPowerId(class_2960 id) {
        if (id == null) {
            return null;
        }
        class_2960 canonical = PowerRegistry.canonicalize(id);
        Power power = PowerRegistry.get(canonical);
        return power == null || power.isHiddenFromAcquisition() || power == ModPowers.HARPER || power == ModPowers.COPY
            ? null
            : canonical;
    }

    public boolean areButcherSupportsDeployed() {
        return this.butcherSupportsDeployed;
    }

    public boolean isButcherTraversalActive() {
        // True only when supports are deployed and traversal is set, even if copyFrom brought in
        // traversal without deployment.
        return this.butcherSupportsDeployed && this.butcherTraversalActive;
    }

    /**
     * Traversal is stored only together with deployment, so (false, true) stores both as false.
     */
    public void setButcherSupportState(boolean deployed, boolean traversing) {
        this.butcherSupportsDeployed = deployed;
        this.butcherTraversalActive = deployed && traversing;
    }

    /**
     * Read-only view backed by the live set, so later additions and removals show through it.
     */
    public Set<class_2960> getManualPassives() {
        return Collections.unmodifiableSet(this.manualPassives);
    }

    public boolean addManualPassive(class_2960 id) {
        // Returns true only when the id was not already present; null is ignored.
        return id != null && this.manualPassives.add(id);
    }

    public boolean removeManualPassive(class_2960 id) {
        return id != null && this.manualPassives.remove(id);
    }

    /**
     * Returns how many entries were removed, 0 when none were present.
     */
    public int clearManualPassives() {
        int size = this.manualPassives.size();
        this.manualPassives.clear();
        return size;
    }

    public Set<class_2960> getDisabledPassives() {
        return Collections.unmodifiableSet(this.disabledPassives);
    }

    public boolean disablePassive(class_2960 id) {
        return id != null && this.disabledPassives.add(id);
    }

    public boolean enablePassive(class_2960 id) {
        return id != null && this.disabledPassives.remove(id);
    }

    public int clearDisabledPassives() {
        int size = this.disabledPassives.size();
        this.disabledPassives.clear();
        return size;
    }

    /**
     * Returns 0 both for null and for a passive with no tier entry, since stored tiers are 1..5.
     */
    public int getPassiveTier(class_2960 id) {
        return id == null ? 0 : this.passiveTiers.getOrDefault(id, 0);
    }

    /**
     * Clamps into 1..5 and reports whether the stored value changed. With tier 3 stored, a call
     * with 9 stores 5 and returns true; calling again with 7 clamps to 5, finds 5 already there,
     * and returns false.
     */
    public boolean setPassiveTier(class_2960 id, int tier) {
        if (id == null) {
            return false;
        }
        int clamped = Math.max(1, Math.min(5, tier));
        return !Objects.equals(this.passiveTiers.put(id, clamped), clamped);
    }

    public boolean clearPassiveTier(class_2960 id) {
        // Reports whether an entry existed; afterwards getPassiveTier returns 0.
        return id != null && this.passiveTiers.remove(id) != null;
    }

    public int clearPassiveTiers() {
        int size = this.passiveTiers.size();
        this.passiveTiers.clear();
        return size;
    }

    public boolean isSafeModeEnabled() {
        return this.safeModeEnabled;
    }

    public void setSafeModeEnabled(boolean enabled) {
        this.safeModeEnabled = enabled;
    }

    public boolean hasBadOmen() {
        return !this.badOmenSources.isEmpty();
    }

    public boolean hasBadOmenFrom(UUID sourceUuid) {
        return sourceUuid != null && this.badOmenSources.contains(sourceUuid);
    }

    /**
     * Set semantics: adding a source that is already recorded returns false and changes nothing.
     */
    public boolean addBadOmen(UUID sourceUuid) {
        return sourceUuid != null && this.badOmenSources.add(sourceUuid);
    }

    public boolean removeBadOmen(UUID sourceUuid) {
        return sourceUuid != null && this.badOmenSources.remove(sourceUuid);
    }

    public int clearBadOmen() {
        int count = this.badOmenSources.size();
        this.badOmenSources.clear();
        return count;
    }

    public int getSeaReputationHalfPoints() {
        return this.seaReputationHalfPoints;
    }

    public void setSeaReputationHalfPoints(int halfPoints) {
        // For example 250 is stored as 200 and -300 as -200.
        this.seaReputationHalfPoints = Math.max(-200, Math.min(200, halfPoints));
    }

    public boolean hasSeaConduitReward() {
        return this.seaConduitRewarded;
    }

    /**
     * One-way flag; only copyFrom or readNbt can turn it back off.
     */
    public void markSeaConduitRewarded() {
        this.seaConduitRewarded = true;
    }

    public double getVAmount() {
        return this.vAmount;
    }

    public void setVAmount(double amount) {
        // finitePercent keeps the value in 0..100, so 150 becomes 100 and NaN becomes 0.
        this.vAmount = finitePercent(amount);
    }

    public double getVToxicity() {
        return this.vToxicity;
    }

    public void setVToxicity(double toxicity) {
        this.vToxicity = finitePercent(toxicity);
    }

    public double getTemporaryToxicity() {
        return this.temporaryToxicity;
    }

    public void setTemporaryToxicity(double toxicity) {
        this.temporaryToxicity = finitePercent(toxicity);
    }

    public boolean isToxicityLethalTriggered() {
        return this.toxicityLethalTriggered;
    }

    public void setToxicityLethalTriggered(boolean triggered) {
        this.toxicityLethalTriggered = triggered;
    }

    public double getToxicityEventBaseline() {
        return this.toxicityEventBaseline;
    }

    public void setToxicityEventBaseline(double toxicity) {
        // Unlike setVAmount, NaN or infinite input stores NaN, the no-baseline marker, instead of
        // 0; finite input is clamped to 0..100, so 120 becomes 100.
        this.toxicityEventBaseline = Double.isFinite(toxicity) ? finitePercent(toxicity) : Double.NaN;
    }

    public int getToxicityStageMask() {
        return this.toxicityStageMask;
    }

    public void setToxicityStageMask(int mask) {
        // Any negative value becomes the -1 marker; otherwise only the low five bits are kept, so
        // 37 becomes 5.
        this.toxicityStageMask = mask < 0 ? -1 : mask & 0x1F;
    }

    public ImmunoblockerState getImmunoblockerState() {
        // Returns the live instance, so changes made through it are saved by writeNbt and copied
        // by copyFrom.
        return this.immunoblockerState;
    }

    public int getGodolkinVirusHits() {
        return this.godolkinVirusHits;
    }

    public void setGodolkinVirusHits(int hits) {
        // Values outside 0..1024 are clamped, so -3 becomes 0.
        this.godolkinVirusHits = Math.max(0, Math.min(1024, hits));
    }

    public double getBloodReserve() {
        return this.bloodReserve;
    }

    public void setBloodReserve(double reserve) {
        // Non-finite input refills the reserve to the cap instead of emptying it; finite input is
        // clamped to 0..MAX_BLOOD_RESERVE.
        this.bloodReserve = Double.isFinite(reserve)
            ? Math.max(0.0, Math.min(MAX_BLOOD_RESERVE, reserve))
            : MAX_BLOOD_RESERVE;
    }

    /**
     * Adds Blood but never beyond the storage cap.
     *
     * @return The change actually applied after clamping.
     */
    public double addBloodReserve(double amount) {
        // Works out the applied change from the difference after clamping: with 190 stored, adding
        // 25 stores 200 and returns 10; with 5 stored, adding -20 stores 0 and returns -5. A NaN
        // amount makes the sum non-finite, so the reserve refills to the cap.
        double before = this.bloodReserve;
        this.setBloodReserve(before + amount);
        return this.bloodReserve - before;
    }

    /**
     * Get power seed for random number generation
     */
    public int getPowerSeed(class_2960 id) {
        // Looks up the id after canonicalization; returns 0 when no seed is stored for it.
        return this.powerSeeds.getOrDefault(PowerRegistry.canonicalize(id), 0);
    }
    
    /**
     * Stores the canonicalized id; only a first insertion creates a random seed, so granting again
     * returns false and keeps the seed, while revoke followed by grant gets a new one.
     */
    public boolean grant(class_2960 id) {
        class_2960 canonical = PowerRegistry.canonicalize(id);
        if (this.powers.add(canonical)) {
            // Generate random seed for this power
            this.powerSeeds.put(canonical, new Random().nextInt());
            return true;
        }
        return false;
    }
    
    /**
     * Removes every granted id matching by samePower and their seeds; retained resources, copy
     * slots and passives are left alone.
     */
    public boolean revoke(class_2960 id) {
        boolean removed = this.powers.removeIf(powerId -> PowerRegistry.samePower(powerId, id));
        if (removed) {
            this.powerSeeds.entrySet().removeIf(entry -> PowerRegistry.samePower(entry.getKey(), id));
        }
        return removed;
    }
    
    public boolean has(class_2960 id) {
        // Matches through samePower, so an alias of a granted id also counts.
        return this.powers.stream().anyMatch(powerId -> PowerRegistry.samePower(powerId, id));
    }
    
    public Set<class_2960> getPowers() {
        return Collections.unmodifiableSet(this.powers);
    }

    /**
     * Null ids and NaN or infinite values are ignored; negatives are stored as 0 and an earlier
     * value for the same id is replaced.
     */
    public void retainPowerResource(class_2960 id, double value) {
        if (id == null || !Double.isFinite(value)) {
            return;
        }
        this.retainedPowerResources.put(PowerRegistry.canonicalize(id), Math.max(0.0, value));
    }

    public Double getRetainedPowerResource(class_2960 id) {
        // Null means nothing was retained, which callers can tell apart from a retained 0.
        return id == null ? null : this.retainedPowerResources.get(PowerRegistry.canonicalize(id));
    }

    public String getLaserColor(String fallback) {
        // Returns the raw stored string; it is neither validated here nor when readNbt loads it.
        return this.laserColor == null ? fallback : this.laserColor;
    }

    public void setLaserColor(String laserColor) {
        this.laserColor = laserColor;
    }

    public void resetLaserColor() {
        this.laserColor = null;
    }

    public String getGraniteColor(String fallback) {
        return this.graniteColor == null ? fallback : this.graniteColor;
    }

    public void setGraniteColor(String graniteColor) {
        this.graniteColor = graniteColor;
    }

    public void resetGraniteColor() {
        this.graniteColor = null;
    }

    public int getLaserColorRgb(int fallback) {
        // The string and RGB accessors share one field, so setLaserColorRgb replaces a string set
        // through setLaserColor and the reverse; the same holds for the granite pair below.
        return BeamCustomization.decodeRgb(this.laserColor, fallback);
    }

    public void setLaserColorRgb(int rgb) {
        this.laserColor = BeamCustomization.encodeRgb(rgb);
    }

    public int getGraniteColorRgb(int fallback) {
        return BeamCustomization.decodeRgb(this.graniteColor, fallback);
    }

    public void setGraniteColorRgb(int rgb) {
        this.graniteColor = BeamCustomization.encodeRgb(rgb);
    }

    public boolean hasLaserColorOverride() {
        return this.laserColor != null;
    }

    public boolean hasGraniteColorOverride() {
        return this.graniteColor != null;
    }

    public double getLaserEyeVerticalOffset() {
        // Falls back to -0.06 when no override is set and clamps a stored override again on each
        // read.
        return this.laserEyeVerticalOffset == null
            ? -0.06D
            : BeamCustomization.clampVerticalOffset(this.laserEyeVerticalOffset);
    }

    public void setLaserEyeVerticalOffset(double offset) {
        this.laserEyeVerticalOffset = BeamCustomization.clampVerticalOffset(offset);
    }

    public double getLaserEyeSeparation() {
        // Falls back to 0.18 when no override is set and clamps a stored override again on each
        // read.
        return this.laserEyeSeparation == null
            ? 0.18D
            : BeamCustomization.clampEyeSeparation(this.laserEyeSeparation);
    }

    public void setLaserEyeSeparation(double separation) {
        this.laserEyeSeparation = BeamCustomization.clampEyeSeparation(separation);
    }

    public boolean hasLaserEyeVerticalOverride() {
        return this.laserEyeVerticalOffset != null;
    }

    public boolean hasLaserEyeSeparationOverride() {
        return this.laserEyeSeparation != null;
    }

    /**
     * Clearing both overrides makes the getters return their defaults and writeNbt omit both keys.
     */
    public void resetLaserEyeProfile() {
        this.laserEyeVerticalOffset = null;
        this.laserEyeSeparation = null;
    }

    /**
     * Both phrases are normalized first. The call fails when either is empty, the old one is
     * absent, or the new one already exists as a different phrase; replacing a phrase with the
     * same normalized text returns true and changes nothing.
     */
    public boolean replaceFatherSpeechPhrase(String original, String replacement) {
        String oldValue = normalizeFatherSpeechPhrase(original);
        String newValue = normalizeFatherSpeechPhrase(replacement);
        if (oldValue.isEmpty() || newValue.isEmpty() || !this.fatherSpeechPhrases.contains(oldValue)) {
            return false;
        }
        if (!oldValue.equals(newValue) && this.fatherSpeechPhrases.contains(newValue)) {
            return false;
        }
        // Rebuilding keeps the replaced phrase in its old position: replacing "b" with "x" in [a,
        // b, c] gives [a, x, c], where a remove and add would give [a, c, x].
        LinkedHashSet<String> rebuilt = new LinkedHashSet<>();
        for (String phrase : this.fatherSpeechPhrases) {
            rebuilt.add(phrase.equals(oldValue) ? newValue : phrase);
        }
        this.fatherSpeechPhrases.clear();
        this.fatherSpeechPhrases.addAll(rebuilt);
        return true;
    }

    public int getSuperSpeedLevel() {
        return this.superSpeedLevel;
    }

    public void setSuperSpeedLevel(int superSpeedLevel) {
        // For example 300 is stored as 255 and -1 as 0.
        this.superSpeedLevel = Math.max(0, Math.min(255, superSpeedLevel));
    }

    public double getSuperSpeedEnergy(double fallback) {
        return this.superSpeedEnergy == null ? fallback : this.superSpeedEnergy;
    }

    public void setSuperSpeedEnergy(double energy) {
        // NaN or infinite input clears the stored energy so the getter returns its fallback;
        // negatives become 0.
        this.superSpeedEnergy = Double.isFinite(energy) ? Math.max(0.0D, energy) : null;
    }

    public java.util.Set<String> getFatherSpeechPhrases() {
        return Collections.unmodifiableSet(this.fatherSpeechPhrases);
    }

    public boolean addFatherSpeechPhrase(String phrase) {
        String normalized = normalizeFatherSpeechPhrase(phrase);
        // Returns false for input that normalizes to empty and for a phrase already present after
        // normalization.
        return !normalized.isEmpty() && this.fatherSpeechPhrases.add(normalized);
    }

    public boolean removeFatherSpeechPhrase(String phrase) {
        // Normalizes before removing, so "  hello   world " removes the stored "hello world".
        return this.fatherSpeechPhrases.remove(normalizeFatherSpeechPhrase(phrase));
    }

    public void clearFatherSpeechPhrases() {
        this.fatherSpeechPhrases.clear();
    }

    public double getStarlightEnergy(double fallback) {
        return this.starlightEnergy == null ? fallback : this.starlightEnergy;
    }

    public void setStarlightEnergy(double energy) {
        // Same rule as super-speed energy: non-finite input clears to null, negatives become 0.
        this.starlightEnergy = Double.isFinite(energy) ? Math.max(0.0D, energy) : null;
    }

    public int getTemporaryPowerTicks() {
        return this.temporaryPowerTicks;
    }

    public void setTemporaryPowerTicks(int ticks) {
        this.temporaryPowerTicks = Math.max(0, ticks);
    }

    public boolean hasTemporaryPowerTimer() {
        return this.temporaryPowerTicks > 0;
    }

    public void clearTemporaryPowerTimer() {
        this.temporaryPowerTicks = 0;
    }

    public int getTemporaryVSupplementTicks() {
        return this.temporaryVSupplementTicks;
    }

    public void setTemporaryVSupplementTicks(int ticks) {
        this.temporaryVSupplementTicks = Math.max(0, ticks);
    }

    public int getEmpoweredTicks() {
        return this.empoweredTicks;
    }

    public void setEmpoweredTicks(int ticks) {
        this.empoweredTicks = Math.max(0, ticks);
    }

    public boolean isPermanentlyEmpowered() {
        return this.permanentEmpowered;
    }

    public void setPermanentlyEmpowered(boolean value) {
        this.permanentEmpowered = value;
    }

    /**
     * Also drops the stored tier of the EMPOWERED passive, so getPassiveTier returns 0 for it
     * afterwards.
     */
    public void clearEmpowered() {
        this.empoweredTicks = 0;
        this.permanentEmpowered = false;
        this.passiveTiers.remove(PassiveRegistry.EMPOWERED.id());
    }

    public boolean hasReceivedBrewingManual() {
        return this.receivedBrewingManual;
    }

    public void setReceivedBrewingManual(boolean receivedBrewingManual) {
        this.receivedBrewingManual = receivedBrewingManual;
    }

    /**
     * Builds a map with an entry for every category, creating empty backing lists where none
     * existed. Each list is an unmodifiable view of the live list, so later soul changes show
     * through it.
     */
    public Map<NecromancerCategory, List<NecromancerSoul>> getNecromancerSouls() {
        EnumMap<NecromancerCategory, List<NecromancerSoul>> copy = new EnumMap<>(NecromancerCategory.class);
        for (NecromancerCategory category : NecromancerCategory.values()) {
            copy.put(category, Collections.unmodifiableList(this.souls(category)));
        }
        return Collections.unmodifiableMap(copy);
    }

    public List<NecromancerSoul> getNecromancerSouls(NecromancerCategory category) {
        // Read-only view of the live list; calling it creates an empty list for the category if
        // needed.
        return Collections.unmodifiableList(this.souls(category));
    }

    /**
     * Copies each given list, so later changes to the caller's lists do not affect the stored
     * souls; categories missing from the argument end up empty.
     */
    public void setNecromancerSouls(Map<NecromancerCategory, List<NecromancerSoul>> newSouls) {
        this.necromancerSouls.clear();
        for (Map.Entry<NecromancerCategory, List<NecromancerSoul>> entry : newSouls.entrySet()) {
            this.necromancerSouls.put(entry.getKey(), new ArrayList<>(entry.getValue()));
        }
    }

    public int getNecromancerSoulCount(NecromancerCategory category) {
        return this.souls(category).size();
    }

    public int getNecromancerSoulCount(NecromancerCategory category, class_2960 entityType) {
        // Counts souls whose entity type equals the given id exactly, with no alias matching.
        return (int) this.souls(category).stream().filter(soul -> soul.getEntityType().equals(entityType)).count();
    }

    public void addNecromancerSoul(NecromancerCategory category, class_2960 entityType, int amount) {
        // Passes -1 as the slime size.
        this.addNecromancerSoul(category, entityType, amount, -1);
    }

    /**
     * Appends amount new souls, each with a fresh random UUID and the given slime size; a null
     * entity type or an amount of zero or less adds nothing.
     */
    public void addNecromancerSoul(NecromancerCategory category, class_2960 entityType, int amount, int slimeSize) {
        if (entityType == null || amount <= 0) {
            return;
        }
        List<NecromancerSoul> souls = this.souls(category);
        for (int i = 0; i < amount; i++) {
            souls.add(new NecromancerSoul(UUID.randomUUID(), entityType, null, slimeSize));
        }
    }

    public void addNecromancerSoul(NecromancerCategory category, NecromancerSoul soul) {
        if (category == null || soul == null) {
            return;
        }
        this.souls(category).add(soul);
    }

    /**
     * Swaps the matching soul with its neighbour in the direction's sign, so any positive
     * direction moves one step. In [A, B, C], moving B by +7 gives [A, C, B], while moving C by +1
     * or A by -3 hits an edge and returns false.
     */
    public boolean moveNecromancerSoul(NecromancerCategory category, UUID soulId, int direction) {
        if (category == null || soulId == null || direction == 0) {
            return false;
        }
        List<NecromancerSoul> entries = this.souls(category);
        for (int index = 0; index < entries.size(); index++) {
            if (!entries.get(index).getSoulId().equals(soulId)) {
                continue;
            }
            int destination = index + Integer.signum(direction);
            if (destination < 0 || destination >= entries.size()) {
                return false;
            }
            Collections.swap(entries, index, destination);
            return true;
        }
        return false;
    }

    /**
     * All or nothing: the count is checked first, so asking for 3 souls of a type with only 2
     * returns false and removes none. Otherwise the earliest matching souls in list order are
     * removed.
     */
    public boolean removeNecromancerSoul(NecromancerCategory category, class_2960 entityType, int amount) {
        if (entityType == null || amount <= 0) {
            return false;
        }
        List<NecromancerSoul> souls = this.souls(category);
        int current = this.getNecromancerSoulCount(category, entityType);
        if (current < amount) {
            return false;
        }
        int removed = 0;
        Iterator<NecromancerSoul> iterator = souls.iterator();
        while (iterator.hasNext() && removed < amount) {
            if (iterator.next().getEntityType().equals(entityType)) {
                iterator.remove();
                removed++;
            }
        }
        return true;
    }

    public boolean removeNecromancerSoulById(NecromancerCategory category, UUID soulId) {
        List<NecromancerSoul> souls = this.souls(category);
        // Removes every soul with that id and reports whether any was removed.
        return souls.removeIf(soul -> soul.getSoulId().equals(soulId));
    }

    public NecromancerSoul getNecromancerSoulById(NecromancerCategory category, UUID soulId) {
        // Returns the first soul with that id, or null when the category has none.
        return this.souls(category).stream()
            .filter(soul -> soul.getSoulId().equals(soulId))
            .findFirst()
            .orElse(null);
    }

    public void clearNecromancerSouls() {
        // Drops every category; souls() recreates empty lists when they are next used.
        this.necromancerSouls.clear();
    }

    public ShifterData getShifterData() {
        return this.shifterData;
    }

    public PlayerCustomizationData getCustomizations() {
        return this.customizations;
    }

    public PowerAcquisitionHistory getPowerAcquisitionHistory() {
        return this.powerAcquisitionHistory;
    }

    /**
     * Collections are copied into this instance's own containers, so later changes to one
     * instance's lists or sets leave the other's alone. Soul objects and ids inside them are
     * shared references, and the nested stores are refilled through their own copyFrom.
     */
    public void copyFrom(PlayerPowerData other) {
        this.powers.clear();
        this.powers.addAll(other.powers);
        this.powerSeeds.clear();
        this.powerSeeds.putAll(other.powerSeeds);
        this.retainedPowerResources.clear();
        this.retainedPowerResources.putAll(other.retainedPowerResources);
        this.fatherSpeechPhrases.clear();
        this.fatherSpeechPhrases.addAll(other.fatherSpeechPhrases);
        this.necromancerSouls.clear();
        for (NecromancerCategory category : NecromancerCategory.values()) {
            // Writes a list for every category, including empty ones.
            this.necromancerSouls.put(category, new ArrayList<>(other.souls(category)));
        }
        this.shifterData.copyFrom(other.shifterData);
        this.customizations.copyFrom(other.customizations);
        this.powerAcquisitionHistory.copyFrom(other.powerAcquisitionHistory);
        this.laserColor = other.laserColor;
        this.graniteColor = other.graniteColor;
        this.laserEyeVerticalOffset = other.laserEyeVerticalOffset;
        this.laserEyeSeparation = other.laserEyeSeparation;
        this.superSpeedLevel = other.superSpeedLevel;
        this.superSpeedEnergy = other.superSpeedEnergy;
        this.starlightEnergy = other.starlightEnergy;
        this.temporaryPowerTicks = other.temporaryPowerTicks;
        this.temporaryVSupplementTicks = other.temporaryVSupplementTicks;
        this.empoweredTicks = other.empoweredTicks;
        this.permanentEmpowered = other.permanentEmpowered;
        this.receivedBrewingManual = other.receivedBrewingManual;
        this.bloodReserve = other.bloodReserve;
        this.vAmount = other.vAmount;
        this.vToxicity = other.vToxicity;
        this.temporaryToxicity = other.temporaryToxicity;
        this.toxicityLethalTriggered = other.toxicityLethalTriggered;
        this.toxicityEventBaseline = other.toxicityEventBaseline;
        this.toxicityStageMask = other.toxicityStageMask;
        this.immunoblockerState.copyFrom(other.immunoblockerState);
        this.godolkinVirusHits = other.godolkinVirusHits;

        this.safeModeEnabled = other.safeModeEnabled;
        this.badOmenSources.clear();
        this.badOmenSources.addAll(other.badOmenSources);
        this.seaReputationHalfPoints = other.seaReputationHalfPoints;
        this.seaConduitRewarded = other.seaConduitRewarded;
        this.manualPassives.clear();
        this.manualPassives.addAll(other.manualPassives);
        this.disabledPassives.clear();
        this.disabledPassives.addAll(other.disabledPassives);
        this.passiveTiers.clear();
        this.passiveTiers.putAll(other.passiveTiers);
        this.butcherSupportsDeployed = other.butcherSupportsDeployed;
        this.butcherTraversalActive = other.butcherTraversalActive;
        this.copyStoredPowers.clear();
        this.copyStoredPowers.addAll(other.copyStoredPowers);
        this.copyActivePower = other.copyActivePower;
        this.copyActiveTicks = other.copyActiveTicks;
        this.copyCooldownTicks = other.copyCooldownTicks;
        this.sisterSageLobotomyCooldownTicks = other.sisterSageLobotomyCooldownTicks;
    }

    /**
     * Builds a fresh class_2487. Powers, PowerSeeds, SuperSpeedLevel, BloodReserve, VAmount,
     * VToxicity and FatherSpeechPhrases are always written; most other keys appear only when their
     * field differs from its default or is non-empty.
     */
    public class_2487 writeNbt() {
        class_2487 nbt = new class_2487();
        class_2499 powerList = new class_2499();
        for (class_2960 id : this.powers) {
            // Ids are passed through PowerRegistry.canonicalize again as they are written.
            powerList.add(class_2519.method_23256(PowerRegistry.canonicalize(id).toString()));
        }
        nbt.method_10566(POWERS_KEY, powerList);
        if (!this.copyStoredPowers.isEmpty()) {
            class_2499 stored = new class_2499();
            for (class_2960 id : this.copyStoredPowers) {
                stored.add(class_2519.method_23256(id.toString()));
            }
            nbt.method_10566(COPY_STORED_POWERS_KEY, stored);
        }
        // The active copy is written only with positive ticks, matching the rule setCopyActive
        // applies when readNbt loads it back.
        if (this.copyActivePower != null && this.copyActiveTicks > 0) {
            nbt.method_10582(COPY_ACTIVE_POWER_KEY, this.copyActivePower.toString());
            nbt.method_10569(COPY_ACTIVE_TICKS_KEY, this.copyActiveTicks);
        }
        if (this.copyCooldownTicks > 0) {
            nbt.method_10569(COPY_COOLDOWN_TICKS_KEY, this.copyCooldownTicks);
        }
        if (this.sisterSageLobotomyCooldownTicks > 0) {
            nbt.method_10569(SISTER_SAGE_LOBOTOMY_COOLDOWN_TICKS_KEY, this.sisterSageLobotomyCooldownTicks);
        }

        // Seeds are keyed by the id's string form; readNbt parses these keys back and
        // canonicalizes them.
        class_2487 seedsNbt = new class_2487();
        for (Map.Entry<class_2960, Integer> entry : this.powerSeeds.entrySet()) {
            seedsNbt.method_10569(entry.getKey().toString(), entry.getValue());
        }
        nbt.method_10566("PowerSeeds", seedsNbt);

        if (!this.retainedPowerResources.isEmpty()) {
            class_2487 retained = new class_2487();
            for (Map.Entry<class_2960, Double> entry : this.retainedPowerResources.entrySet()) {
                if (Double.isFinite(entry.getValue())) {
                    retained.method_10549(entry.getKey().toString(), entry.getValue());
                }
            }
            nbt.method_10566(RETAINED_POWER_RESOURCES_KEY, retained);
        }

        if (this.laserColor != null) {
            nbt.method_10582(LASER_COLOR_KEY, this.laserColor);
        }
        if (this.graniteColor != null) {
            nbt.method_10582(GRANITE_COLOR_KEY, this.graniteColor);
        }
        if (this.laserEyeVerticalOffset != null) {
            nbt.method_10549(LASER_EYE_VERTICAL_OFFSET_KEY, this.laserEyeVerticalOffset);
        }
        if (this.laserEyeSeparation != null) {
            nbt.method_10549(LASER_EYE_SEPARATION_KEY, this.laserEyeSeparation);
        }
        // Written even at its default of 10, unlike the optional energy values that follow.
        nbt.method_10569(SUPER_SPEED_LEVEL_KEY, this.superSpeedLevel);
        if (this.superSpeedEnergy != null) {
            nbt.method_10549(SUPER_SPEED_ENERGY_KEY, this.superSpeedEnergy);
        }
        if (this.starlightEnergy != null) {
            nbt.method_10549(STARLIGHT_ENERGY_KEY, this.starlightEnergy);
        }
        if (this.temporaryPowerTicks > 0) {
            nbt.method_10569(TEMPORARY_POWER_TICKS_KEY, this.temporaryPowerTicks);
        }
        if (this.temporaryVSupplementTicks > 0) {
            nbt.method_10569(TEMPORARY_V_SUPPLEMENT_TICKS_KEY, this.temporaryVSupplementTicks);
        }
        // Timed ticks are left out while permanent empowerment is set, so readNbt then restores
        // empoweredTicks as 0.
        if (this.empoweredTicks > 0 && !this.permanentEmpowered) {
            nbt.method_10569(EMPOWERED_TICKS_KEY, this.empoweredTicks);
        }
        if (this.permanentEmpowered) {
            nbt.method_10556(PERMANENT_EMPOWERED_KEY, true);
        }
        if (this.receivedBrewingManual) {
            nbt.method_10556(RECEIVED_BREWING_MANUAL_KEY, true);
        }
        // VAmount is always written, so data from this method always carries the key and readNbt's
        // default of 100, used only when the key is absent, cannot override a saved 0.
        nbt.method_10549(BLOOD_RESERVE_KEY, this.bloodReserve);
        nbt.method_10549(V_AMOUNT_KEY, this.vAmount);
        nbt.method_10549(V_TOXICITY_KEY, this.vToxicity);
        if (this.temporaryToxicity > 0.0D) {
            // This key is a literal rather than a constant, and readNbt uses the same literal, so
            // the two must change together.
            nbt.method_10549("TemporaryToxicity", this.temporaryToxicity);
        }
        if (this.toxicityLethalTriggered) {
            nbt.method_10556(TOXICITY_LETHAL_TRIGGERED_KEY, true);
        }
        if (Double.isFinite(this.toxicityEventBaseline)) {
            nbt.method_10549(TOXICITY_EVENT_BASELINE_KEY, this.toxicityEventBaseline);
        }
        if (this.toxicityStageMask >= 0) {
            nbt.method_10569(TOXICITY_STAGE_MASK_KEY, this.toxicityStageMask);
        }
        // When this block is skipped, readNbt hands null to ImmunoblockerState.readNbt.
        if (this.immunoblockerState.needsTick()) {
            nbt.method_10566(IMMUNOBLOCKER_KEY, this.immunoblockerState.writeNbt());
        }
        if (this.godolkinVirusHits > 0) {
            nbt.method_10569(GODOLKIN_VIRUS_HITS_KEY, this.godolkinVirusHits);
        }

        if (this.safeModeEnabled) {
            nbt.method_10556(SAFE_MODE_KEY, true);
        }

        if (!this.badOmenSources.isEmpty()) {
            class_2499 badOmenList = new class_2499();
            for (UUID sourceUuid : this.badOmenSources) {
                badOmenList.add(class_2519.method_23256(sourceUuid.toString()));
            }
            nbt.method_10566(BAD_OMEN_SOURCES_KEY, badOmenList);
        }
        if (this.seaReputationHalfPoints != 0) {
            nbt.method_10569(SEA_REPUTATION_HALF_POINTS_KEY, this.seaReputationHalfPoints);
        }
        if (this.seaConduitRewarded) {
            nbt.method_10556(SEA_CONDUIT_REWARD_KEY, true);
        }
        if (!this.manualPassives.isEmpty()) {
            class_2499 passiveList = new class_2499();
            for (class_2960 id : this.manualPassives) {
                passiveList.add(class_2519.method_23256(id.toString()));
            }
            nbt.method_10566(MANUAL_PASSIVES_KEY, passiveList);
        }
        if (!this.disabledPassives.isEmpty()) {
            class_2499 passiveList = new class_2499();
            for (class_2960 id : this.disabledPassives) {
                passiveList.add(class_2519.method_23256(id.toString()));
            }
            nbt.method_10566(DISABLED_PASSIVES_KEY, passiveList);
        }
        if (!this.passiveTiers.isEmpty()) {
            class_2487 tiers = new class_2487();
            for (Map.Entry<class_2960, Integer> entry : this.passiveTiers.entrySet()) {
                tiers.method_10569(entry.getKey().toString(), entry.getValue());
            }
            nbt.method_10566(PASSIVE_TIERS_KEY, tiers);
        }
        // Butcher support flags; traversal is only saved while supports are deployed.
        if (this.butcherSupportsDeployed) {
            nbt.method_10556(BUTCHER_SUPPORTS_DEPLOYED_KEY, true);
            if (this.butcherTraversalActive) {
                nbt.method_10556(BUTCHER_TRAVERSAL_ACTIVE_KEY, true);
            }
        }

        // Necromancer soul storage, one ordered list per category
        class_2487 necromancerSoulNbt = new class_2487();
        // Categories with no souls add no list, so the outer compound holds only categories that
        // have souls, and it is attached only as the check below allows.
        for (NecromancerCategory category : NecromancerCategory.values()) {
            class_2499 categoryList = new class_2499();
            for (NecromancerSoul soul : this.souls(category)) {
                categoryList.add(soul.writeNbt());
            }
            if (!categoryList.isEmpty()) {
                necromancerSoulNbt.method_10566(category.name(), categoryList);
            }
        }
        if (!necromancerSoulNbt.method_33133()) {
            nbt.method_10566(NECROMANCER_SOULS_KEY, necromancerSoulNbt);
        }

        // Shifter disguise state.
        class_2487 shifterNbt = this.shifterData.writeNbt();
        if (!shifterNbt.method_33133()) {
            nbt.method_10566(SHIFTER_DATA_KEY, shifterNbt);
        }
        // Customizations are written only when isEmpty() reports false; readNbt then passes an
        // empty class_2487 instead.
        if (!this.customizations.isEmpty()) {
            nbt.method_10566(CUSTOMIZATIONS_KEY, this.customizations.writeNbt());
        }
        class_2487 acquisitionHistoryNbt = this.powerAcquisitionHistory.writeNbt();
        if (!acquisitionHistoryNbt.method_33133()) {
            nbt.method_10566(POWER_ACQUISITION_HISTORY_KEY, acquisitionHistoryNbt);
        }
        // The phrase list is written even when empty, in insertion order.
        class_2499 phraseList = new class_2499();
        for (String phrase : this.fatherSpeechPhrases) {
            phraseList.add(class_2519.method_23256(phrase));
        }
        nbt.method_10566(FATHER_SPEECH_PHRASES_KEY, phraseList);
        
        return nbt;
    }
    
    /**
     * Resets every collection and nested store first, then loads scalars, souls, seeds, powers and
     * copy state in that order. The cleanup rules for copy and power-bound state come after the
     * power list, since they test it. Phrases are added last, through addFatherSpeechPhrase.
     */
    public void readNbt(class_2487 nbt) {
        // Captured before anything is cleared; it decides near the end whether a missing VAmount
        // means 0 or 100.
        boolean storedVAmount = nbt.method_10573(V_AMOUNT_KEY, 6);
        this.powers.clear();
        this.powerSeeds.clear();
        this.retainedPowerResources.clear();
        this.fatherSpeechPhrases.clear();
        this.necromancerSouls.clear();
        // Each nested store's readNbt is called even when its key is absent, with an empty
        // class_2487 or null in its place, so no nested state from before this read is simply
        // kept.
        this.shifterData.readNbt(nbt.method_10573(SHIFTER_DATA_KEY, 10)
            ? nbt.method_10562(SHIFTER_DATA_KEY)
            : new class_2487());
        this.customizations.readNbt(nbt.method_10573(CUSTOMIZATIONS_KEY, 10)
            ? nbt.method_10562(CUSTOMIZATIONS_KEY)
            : new class_2487());
        this.powerAcquisitionHistory.readNbt(nbt.method_10573(POWER_ACQUISITION_HISTORY_KEY, 10)
            ? nbt.method_10562(POWER_ACQUISITION_HISTORY_KEY)
            : null);
        this.badOmenSources.clear();
        this.manualPassives.clear();
        this.disabledPassives.clear();
        this.passiveTiers.clear();
        // Resets copy slots, the active copy and the copy cooldown before they are loaded again
        // further down.
        this.clearCopyState();
        this.butcherSupportsDeployed = nbt.method_10577(BUTCHER_SUPPORTS_DEPLOYED_KEY);
        // Traversal is loaded only when supports are deployed, the same rule
        // setButcherSupportState applies.
        this.butcherTraversalActive = this.butcherSupportsDeployed && nbt.method_10577(BUTCHER_TRAVERSAL_ACTIVE_KEY);
        if (nbt.method_10573(RETAINED_POWER_RESOURCES_KEY, 10)) {
            class_2487 retained = nbt.method_10562(RETAINED_POWER_RESOURCES_KEY);
            // Keys that fail to parse, or whose check with the same key fails, are skipped;
            // retainPowerResource then canonicalizes the id, drops non-finite values and raises
            // negatives to 0.
            for (String key : retained.method_10541()) {
                class_2960 id = class_2960.method_12829(key);
                if (id != null && retained.method_10573(key, 6)) {
                    this.retainPowerResource(id, retained.method_10574(key));
                }
            }
        }
        this.laserColor = nbt.method_10573(LASER_COLOR_KEY, 8) ? nbt.method_10558(LASER_COLOR_KEY) : null;
        this.graniteColor = nbt.method_10573(GRANITE_COLOR_KEY, 8) ? nbt.method_10558(GRANITE_COLOR_KEY) : null;
        // Stored eye offsets are clamped on load; an absent key leaves null, so the getters return
        // their defaults.
        this.laserEyeVerticalOffset = nbt.method_10573(LASER_EYE_VERTICAL_OFFSET_KEY, 6)
            ? BeamCustomization.clampVerticalOffset(nbt.method_10574(LASER_EYE_VERTICAL_OFFSET_KEY))
            : null;
        this.laserEyeSeparation = nbt.method_10573(LASER_EYE_SEPARATION_KEY, 6)
            ? BeamCustomization.clampEyeSeparation(nbt.method_10574(LASER_EYE_SEPARATION_KEY))
            : null;
        // Absent keys restore the same defaults as a new instance: level 10, null energies and
        // zero tick counters.
        this.superSpeedLevel = nbt.method_10573(SUPER_SPEED_LEVEL_KEY, 3)
            ? Math.max(0, Math.min(255, nbt.method_10550(SUPER_SPEED_LEVEL_KEY)))
            : 10;
        this.superSpeedEnergy = nbt.method_10573(SUPER_SPEED_ENERGY_KEY, 6)
            ? Math.max(0.0D, nbt.method_10574(SUPER_SPEED_ENERGY_KEY))
            : null;
        this.starlightEnergy = nbt.method_10573(STARLIGHT_ENERGY_KEY, 6)
            ? Math.max(0.0D, nbt.method_10574(STARLIGHT_ENERGY_KEY))
            : null;
        this.temporaryPowerTicks = nbt.method_10573(TEMPORARY_POWER_TICKS_KEY, 3)
            ? Math.max(0, nbt.method_10550(TEMPORARY_POWER_TICKS_KEY))
            : 0;
        this.temporaryVSupplementTicks = nbt.method_10573(TEMPORARY_V_SUPPLEMENT_TICKS_KEY, 3)
            ? Math.max(0, nbt.method_10550(TEMPORARY_V_SUPPLEMENT_TICKS_KEY))
            : 0;
        this.empoweredTicks = nbt.method_10573(EMPOWERED_TICKS_KEY, 3)
            ? Math.max(0, nbt.method_10550(EMPOWERED_TICKS_KEY))
            : 0;
        this.permanentEmpowered = nbt.method_10577(PERMANENT_EMPOWERED_KEY);
        this.receivedBrewingManual = nbt.method_10577(RECEIVED_BREWING_MANUAL_KEY);
        // Clamped to 0..MAX_BLOOD_RESERVE, with a full reserve when the key is absent.
        this.bloodReserve = nbt.method_10573(BLOOD_RESERVE_KEY, 6)
            ? Math.max(0.0, Math.min(MAX_BLOOD_RESERVE, nbt.method_10574(BLOOD_RESERVE_KEY)))
            : MAX_BLOOD_RESERVE;
        this.vAmount = storedVAmount ? finitePercent(nbt.method_10574(V_AMOUNT_KEY)) : 0.0;
        this.vToxicity = nbt.method_10573(V_TOXICITY_KEY, 6)
            ? finitePercent(nbt.method_10574(V_TOXICITY_KEY))
            : 0.0;
        this.temporaryToxicity = nbt.method_10573("TemporaryToxicity", 6)
            ? finitePercent(nbt.method_10574("TemporaryToxicity"))
            : 0.0;
        this.toxicityLethalTriggered = nbt.method_10577(TOXICITY_LETHAL_TRIGGERED_KEY);
        // A present baseline goes through finitePercent; only an absent key restores NaN.
        this.toxicityEventBaseline = nbt.method_10573(TOXICITY_EVENT_BASELINE_KEY, 6)
            ? finitePercent(nbt.method_10574(TOXICITY_EVENT_BASELINE_KEY))
            : Double.NaN;
        // A present value is masked to 0..31, so a stored 37 becomes 5; only an absent key yields
        // the -1 marker.
        this.toxicityStageMask = nbt.method_10573(TOXICITY_STAGE_MASK_KEY, 3)
            ? nbt.method_10550(TOXICITY_STAGE_MASK_KEY) & 0x1F
            : -1;
        this.immunoblockerState.readNbt(nbt.method_10573(IMMUNOBLOCKER_KEY, 10)
            ? nbt.method_10562(IMMUNOBLOCKER_KEY)
            : null);
        // Goes through the setters so the same clamps apply as at run time.
        this.setGodolkinVirusHits(nbt.method_10573(GODOLKIN_VIRUS_HITS_KEY, 3)
            ? nbt.method_10550(GODOLKIN_VIRUS_HITS_KEY)
            : 0);
        this.safeModeEnabled = nbt.method_10577(SAFE_MODE_KEY);
        this.setSeaReputationHalfPoints(nbt.method_10573(SEA_REPUTATION_HALF_POINTS_KEY, 3)
            ? nbt.method_10550(SEA_REPUTATION_HALF_POINTS_KEY)
            : 0);
        this.seaConduitRewarded = nbt.method_10577(SEA_CONDUIT_REWARD_KEY);
        // Entries are kept in list order, and the set drops a repeated UUID.
        class_2499 badOmenList = nbt.method_10554(BAD_OMEN_SOURCES_KEY, 8);
        for (int index = 0; index < badOmenList.size(); index++) {
            try {
                this.badOmenSources.add(UUID.fromString(badOmenList.method_10608(index)));
            } catch (IllegalArgumentException ignored) {
                // Skip malformed UUID entries.
            }
        }
        // Entries that parse to null are skipped; ids are kept as parsed, without
        // canonicalization.
        class_2499 manualList = nbt.method_10554(MANUAL_PASSIVES_KEY, 8);
        for (int index = 0; index < manualList.size(); index++) {
            class_2960 id = class_2960.method_12829(manualList.method_10608(index));
            if (id != null) {
                this.manualPassives.add(id);
            }
        }
        class_2499 disabledList = nbt.method_10554(DISABLED_PASSIVES_KEY, 8);
        for (int index = 0; index < disabledList.size(); index++) {
            class_2960 id = class_2960.method_12829(disabledList.method_10608(index));
            if (id != null) {
                this.disabledPassives.add(id);
            }
        }
        // Tiers are clamped to 1..5 on load, so a stored 0 becomes 1 and 9 becomes 5.
        if (nbt.method_10573(PASSIVE_TIERS_KEY, 10)) {
            class_2487 tiers = nbt.method_10562(PASSIVE_TIERS_KEY);
            for (String key : tiers.method_10541()) {
                class_2960 id = class_2960.method_12829(key);
                if (id != null) {
                    this.passiveTiers.put(id, Math.max(1, Math.min(5, tiers.method_10550(key))));
                }
            }
        }

        // Each category may hold either of two layouts, chosen by the check on its name; a
        // category matching neither check is left empty.
        if (nbt.method_10573(NECROMANCER_SOULS_KEY, 10)) {
            class_2487 necromancerSoulNbt = nbt.method_10562(NECROMANCER_SOULS_KEY);
            for (NecromancerCategory category : NecromancerCategory.values()) {
                if (necromancerSoulNbt.method_10573(category.name(), 10)) {
                    // Legacy format: entity type -> soul count
                    class_2487 categoryNbt = necromancerSoulNbt.method_10562(category.name());
                    // Counts of zero or less add nothing; every expanded soul gets a fresh random
                    // UUID and no slime size, and writeNbt afterwards saves them in the per-soul
                    // list read by the else branch.
                    for (String key : categoryNbt.method_10541()) {
                        class_2960 id = class_2960.method_12829(key);
                        int count = categoryNbt.method_10550(key);
                        if (id != null && count > 0) {
                            for (int i = 0; i < count; i++) {
                                this.souls(category).add(new NecromancerSoul(UUID.randomUUID(), id, null));
                            }
                        }
                    }
                } else if (necromancerSoulNbt.method_10573(category.name(), 9)) {
                    // Ordered soul list format
                    class_2499 categoryList = necromancerSoulNbt.method_10554(category.name(), 10);
                    // Entries for which NecromancerSoul.readNbt returns null are skipped; the
                    // others keep their saved order.
                    for (int i = 0; i < categoryList.size(); i++) {
                        NecromancerSoul soul = NecromancerSoul.readNbt(categoryList.method_10602(i));
                        if (soul != null) {
                            this.souls(category).add(soul);
                        }
                    }
                }
            }
        }
        
        // Seeds load for every parsable key, including ids that do not appear in the power list.
        if (nbt.method_10573("PowerSeeds", 10)) {
            class_2487 seedsNbt = nbt.method_10562("PowerSeeds");
            for (String key : seedsNbt.method_10541()) {
                class_2960 id = class_2960.method_12829(key);
                if (id != null) {
                    this.powerSeeds.put(PowerRegistry.canonicalize(id), seedsNbt.method_10550(key));
                }
            }
        }
        
        // Parsed ids are canonicalized before insertion, so two aliases of one power collapse into
        // one entry.
        class_2499 powerList = nbt.method_10554(POWERS_KEY, 8);
        for (int i = 0; i < powerList.size(); i++) {
            class_2960 id = class_2960.method_12829(powerList.method_10608(i));
            if (id != null) {
                this.powers.add(PowerRegistry.canonicalize(id));
            }
        }

        // Parsed ids go through setCopyStoredPowers, which drops invalid or repeated ids and keeps
        // at most the first five.
        List<class_2960> storedCopyPowers = new ArrayList<>();
        class_2499 storedCopyList = nbt.method_10554(COPY_STORED_POWERS_KEY, 8);
        for (int index = 0; index < storedCopyList.size(); index++) {
            class_2960 id = class_2960.method_12829(storedCopyList.method_10608(index));
            if (id != null) {
                storedCopyPowers.add(id);
            }
        }
        this.setCopyStoredPowers(storedCopyPowers);
        // setCopyActive discards the id unless it passes validCopyPowerId and the tick count is
        // positive.
        class_2960 activeCopyId = class_2960.method_12829(nbt.method_10558(COPY_ACTIVE_POWER_KEY));
        this.setCopyActive(activeCopyId, nbt.method_10573(COPY_ACTIVE_TICKS_KEY, 3)
            ? nbt.method_10550(COPY_ACTIVE_TICKS_KEY)
            : 0);
        this.setCopyCooldownTicks(nbt.method_10573(COPY_COOLDOWN_TICKS_KEY, 3)
            ? nbt.method_10550(COPY_COOLDOWN_TICKS_KEY)
            : 0);
        this.setSisterSageLobotomyCooldownTicks(nbt.method_10573(SISTER_SAGE_LOBOTOMY_COOLDOWN_TICKS_KEY, 3)
            ? nbt.method_10550(SISTER_SAGE_LOBOTOMY_COOLDOWN_TICKS_KEY)
            : 0);
        if (this.copyActivePower != null) {
            // An active copied power overrides any stored cooldown.
            this.copyCooldownTicks = 0;
        }
        // Must run after the power list is loaded: without COPY granted, every copy field read
        // above is wiped.
        if (!this.has(ModPowers.COPY.getId())) {
            this.clearCopyState();
        }
        if (this.powers.isEmpty()) {
            // Without powers, power-bound state is reset.
            this.clearEmpowered();
            this.temporaryVSupplementTicks = 0;
            this.manualPassives.clear();
            this.disabledPassives.clear();
            this.passiveTiers.clear();
            this.vAmount = 0.0;
            this.temporaryPowerTicks = 0;
        } else if (!storedVAmount) {
            // Saves with powers but no stored V amount default to full.
            this.vAmount = 100.0;
        }

        // Each phrase is normalized again, so over-long entries are cut and entries that become
        // empty or duplicate are dropped.
        class_2499 phraseList = nbt.method_10554(FATHER_SPEECH_PHRASES_KEY, 8);
        for (int i = 0; i < phraseList.size(); i++) {
            addFatherSpeechPhrase(phraseList.method_10608(i));
        }
    }

    /**
     * Trims, turns each run of control characters into one space, collapses whitespace runs into
     * single spaces, and returns "" for null; "  hi\t\tthere " becomes "hi there". Longer results
     * are cut to 180 chars, or 179 when char 180 is a high surrogate so a pair is not split, then
     * trimmed again.
     */
    private static String normalizeFatherSpeechPhrase(String phrase) {
        if (phrase == null) {
            return "";
        }
        String normalized = phrase.trim()
            .replaceAll("\\p{Cntrl}+", " ")
            .replaceAll("\\s+", " ");
        if (normalized.length() <= MAX_FATHER_SPEECH_PHRASE_LENGTH) {
            return normalized;
        }
        int end = MAX_FATHER_SPEECH_PHRASE_LENGTH;
        if (Character.isHighSurrogate(normalized.charAt(end - 1))) {
            end--;
        }
        return normalized.substring(0, end).trim();
    }

    /**
     * Creates and stores an empty list on first use, so even read-only getters add entries to the
     * backing map.
     */
    private List<NecromancerSoul> souls(NecromancerCategory category) {
        return this.necromancerSouls.computeIfAbsent(category, ignored -> new ArrayList<>());
    }

    /**
     * Clamps into 0..100 and maps NaN and both infinities to 0, so -5 becomes 0 and 250 becomes
     * 100.
     */
    private static double finitePercent(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(100.0D, value)) : 0.0D;
    }
}
