/*
 * Holds, for mobs, each power's list of MobAbilitySpecs and the set of power ids that may be
 * assigned, both filled once by registerDefaults. Every lookup that reads SPECS or SUPPORTED calls
 * registerDefaults first, so registration happens lazily on first use, and adapters append specs
 * through add or registerRealSpecs. Being assignable and having specs are separate questions:
 * isSupportedAssignment checks SUPPORTED minus UNSUPPORTED, while hasRealAdapter checks for specs.
 * depower and idleTick fan out to each distinct adapter of a power on the server, and
 * canEngageObstructed decides whether a mob may pursue a target it cannot see.
 */
package lorvalin.compoundv.power.mob;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.blacknoir.BlackNoirMobAbilityAdapter;
import lorvalin.compoundv.blood.BloodManipulationMobAbilityAdapter;
import lorvalin.compoundv.butcher.ButcherMobAbilityAdapter;
import lorvalin.compoundv.firecracker.FirecrackerMobAbilityAdapter;
import lorvalin.compoundv.goldenboy.GoldenBoyMobAbilityAdapter;
import lorvalin.compoundv.granite.GraniteMobAbilityAdapter;
import lorvalin.compoundv.heatvision.HeatVisionMobAbilityAdapter;
import lorvalin.compoundv.homelander.HomelanderMobAbilityAdapter;
import lorvalin.compoundv.hughie.HughieMobAbilityAdapter;
import lorvalin.compoundv.intangibility.IntangibilityMobAbilityAdapter;
import lorvalin.compoundv.jetstreak.JetstreakMobAbilityAdapter;
import lorvalin.compoundv.kimiko.KimikoMobAbilityAdapter;
import lorvalin.compoundv.lamplighter.LamplighterMobAbilityAdapter;
import lorvalin.compoundv.littlecricket.LittleCricketMobAbilityAdapter;
import lorvalin.compoundv.malchemical.MalchemicalMobAbilityAdapter;
import lorvalin.compoundv.naqib.NaqibMobAbilityAdapter;
import lorvalin.compoundv.ohfather.OhFatherMobAbilityAdapter;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.caster.MobPowerCaster;
import lorvalin.compoundv.shifter.ShifterMobAbilityAdapter;
import lorvalin.compoundv.soldierboy.SoldierBoyMobAbilityAdapter;
import lorvalin.compoundv.speed.ATrainMobAbilityAdapter;
import lorvalin.compoundv.starlight.StarlightMobAbilityAdapter;
import lorvalin.compoundv.stormfront.StormfrontMobAbilityAdapter;
import lorvalin.compoundv.strength.QueenMaeveMobAbilityAdapter;
import lorvalin.compoundv.termite.TermiteMobAbilityAdapter;
import lorvalin.compoundv.translucent.TranslucentMobAbilityAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_2960;

public final class MobPowerBehaviorRegistry {
    /**
     * Keyed by the power id as given, not canonicalized; map order follows first insertion and
     * each list keeps duplicates in the order added.
     */
    private static final Map<class_2960, List<MobAbilitySpec>> SPECS = new LinkedHashMap<>();
    private static final Set<class_2960> SUPPORTED = new LinkedHashSet<>();
    /**
     * Checked before SUPPORTED, so these ids are refused even if they were also listed as
     * supported.
     */
    private static final Set<class_2960> UNSUPPORTED = Set.of(ModPowers.NECROMANCER.getId(), ModPowers.THE_DEEP.getId());
    private static boolean registered;

    private MobPowerBehaviorRegistry() {}

    public static synchronized void registerDefaults() {
        if (registered) return;
        // Set before the adapters run: an adapter calling registerRealSpecs during registration
        // re-enters this method on the same thread (the lock is reentrant) and returns at once
        // instead of recursing.
        registered = true;
        // Powers that may be assigned to mobs.
        Collections.addAll(SUPPORTED, ModPowers.LASER_EYES.getId(), ModPowers.HEAT_VISION.getId(),
                ModPowers.SUPER_STRENGTH.getId(), ModPowers.SUPER_SPEED.getId(),
                ModPowers.GRANITE_BLAST.getId(), ModPowers.FATHER_SPEECH.getId(),
                ModPowers.STORMFRONT.getId(), ModPowers.STARLIGHT.getId(),
                ModPowers.JETSTREAK.getId(), ModPowers.BLACK_NOIR.getId(),
                ModPowers.SOLDIER_BOY.getId(), ModPowers.BOMBSIGHT.getId(),
                ModPowers.BUTCHER.getId(), ModPowers.LOVE_SAUSAGE.getId(),
                ModPowers.TRANSLUCENT.getId(), ModPowers.KIMIKO.getId(), ModPowers.HARPER.getId(),
                ModPowers.COPY.getId(), ModPowers.BLOOD_MANIPULATION.getId(),
                ModPowers.HUGHIE.getId(), ModPowers.INTANGIBILITY.getId(),
                ModPowers.FIRECRACKER.getId(), ModPowers.NAQIB.getId(),
                ModPowers.MALCHEMICAL.getId(), ModPowers.LAMPLIGHTER.getId(),
                ModPowers.TERMITE.getId(), ModPowers.LITTLE_CRICKET.getId(),
                ModPowers.GOLDEN_BOY.getId(), ModPowers.THE_SHIFTER.getId());
        // Each adapter writes its specs into SPECS; this order fixes the order of powers in the
        // map and of specs in a list when several adapters add to one power.
        GraniteMobAbilityAdapter.register(SPECS);
        OhFatherMobAbilityAdapter.register(SPECS);
        HomelanderMobAbilityAdapter.register(SPECS);
        HeatVisionMobAbilityAdapter.register(SPECS);
        QueenMaeveMobAbilityAdapter.register(SPECS);
        SoldierBoyMobAbilityAdapter.register(SPECS);
        StormfrontMobAbilityAdapter.register(SPECS);
        StarlightMobAbilityAdapter.register(SPECS);
        JetstreakMobAbilityAdapter.register(SPECS);
        BlackNoirMobAbilityAdapter.register(SPECS);
        ATrainMobAbilityAdapter.register(SPECS);
        ButcherMobAbilityAdapter.register(SPECS);
        TranslucentMobAbilityAdapter.register(SPECS);
        KimikoMobAbilityAdapter.register(SPECS);
        BloodManipulationMobAbilityAdapter.register(SPECS);
        HughieMobAbilityAdapter.register(SPECS);
        IntangibilityMobAbilityAdapter.register(SPECS);
        FirecrackerMobAbilityAdapter.register(SPECS);
        NaqibMobAbilityAdapter.register(SPECS);
        MalchemicalMobAbilityAdapter.register(SPECS);
        LamplighterMobAbilityAdapter.register(SPECS);
        TermiteMobAbilityAdapter.register(SPECS);
        LittleCricketMobAbilityAdapter.register(SPECS);
        GoldenBoyMobAbilityAdapter.register(SPECS);
        ShifterMobAbilityAdapter.register(SPECS);
    }

    /**
     * ability("dash") gives a TheBoysMod id whose path is mob/dash.
     */
    public static class_2960 ability(String path) { return TheBoysMod.id("mob/" + path); }
    public static boolean isSupportedAssignment(Power power) { return power != null && isSupportedAssignment(power.getId()); }
    public static boolean isSupportedAssignment(class_2960 id) {
        if (id == null) return false;
        registerDefaults();
        class_2960 canonical;
        // Aliases are resolved before the set checks; any runtime exception while canonicalizing
        // counts as unsupported instead of propagating.
        try { canonical = PowerRegistry.canonicalize(id); }
        catch (RuntimeException ignored) { return false; }
        return canonical != null && !UNSUPPORTED.contains(canonical) && SUPPORTED.contains(canonical);
    }
    /** Same as isSupportedAssignment(Power). */
    public static boolean isSupportedPower(Power power) { return isSupportedAssignment(power); }
    public static boolean isRegistered() { return registered; }
    /**
     * Never returns null: a null or unregistered power gives an empty immutable list, otherwise
     * the stored list itself is returned.
     */
    public static List<MobAbilitySpec> specs(Power power) {
        if (power == null) return List.of();
        registerDefaults();
        return SPECS.getOrDefault(power.getId(), List.of());
    }
    public static List<MobAbilitySpec> specs(class_2960 powerId) {
        if (powerId == null) return List.of();
        // Resolves the id to a Power first; if that yields null, specs(Power) returns an empty
        // list.
        Power power = PowerRegistry.get(powerId);
        return specs(power);
    }
    /**
     * A power can be in SUPPORTED with no specs; this reports only whether specs exist.
     */
    public static boolean hasRealAdapter(Power power) { return power != null && !specs(power).isEmpty(); }
    public static Set<class_2960> supportedPowerIds() { registerDefaults(); return Collections.unmodifiableSet(SUPPORTED); }

    public static void add(Map<class_2960, List<MobAbilitySpec>> map, Power power, MobAbilitySpec... specs) {
        // Null or empty spec arrays add nothing and create no map entry; repeated calls for one
        // power append rather than replace.
        if (power == null || specs == null || specs.length == 0) return;
        List<MobAbilitySpec> values = map.computeIfAbsent(power.getId(), ignored -> new ArrayList<>());
        Collections.addAll(values, specs);
    }

    public static void registerRealSpecs(Power power, MobAbilitySpec... specs) {
        registerDefaults();
        add(SPECS, power, specs);
    }

    public static void depower(class_1308 mob, Power power) {
        // Client-side calls return at once (method_8608), so adapters are only told on the server.
        if (mob == null || power == null || mob.method_37908().method_8608()) return;
        // Several specs of one power may share an adapter; the identity set makes each adapter
        // instance run once, whatever its equals says.
        Set<MobPowerAbilityAdapter> adapters = Collections.newSetFromMap(new IdentityHashMap<>());
        for (MobAbilitySpec spec : specs(power)) adapters.add(spec.adapter());
        // A fresh caster is built each call around the mob and its current target (method_5968).
        MobPowerCaster caster = new MobPowerCaster(mob, mob.method_5968());
        for (MobPowerAbilityAdapter adapter : adapters) adapter.depower(caster);
    }

    public static void idleTick(class_1308 mob, Power power) {
        if (mob == null || power == null || mob.method_37908().method_8608()) return;
        Set<MobPowerAbilityAdapter> adapters = Collections.newSetFromMap(new IdentityHashMap<>());
        for (MobAbilitySpec spec : specs(power)) adapters.add(spec.adapter());
        MobPowerCaster caster = new MobPowerCaster(mob, mob.method_5968());
        for (MobPowerAbilityAdapter adapter : adapters) adapter.idleTick(caster);
    }

    public static boolean canEngageObstructed(class_1308 mob, class_1309 target, Power power) {
        if (mob == null || target == null || power == null) return false;
        // Visible targets and intangibility pass at once; next, any spec ignoring sight with the
        // distance inside its inclusive min-max range passes, as does any spec with powered flight
        // at any distance.
        if (mob.method_6057(target)) return true;
        if (PowerRegistry.samePower(power.getId(), ModPowers.INTANGIBILITY.getId())) return true;
        double distance = mob.method_5739(target);
        for (MobAbilitySpec spec : specs(power)) {
            if (spec.ignoreLineOfSight() && distance >= spec.minRange() && distance <= spec.maxRange()) return true;
            if (spec.supportsPoweredFlight()) return true;
        }
        // With safe mode off, any target within 64 blocks passes, so the spec checks above only
        // decide when safe mode is on or the target is past 64. Example: a spec ranged 4 to 20
        // rejects distance 25, yet this still returns true when safe mode is off.
        return !SafeModeManager.isEnabled(mob) && distance <= 64.0D;
    }
}
