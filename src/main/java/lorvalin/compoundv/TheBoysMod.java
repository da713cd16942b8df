/*
 * Serves as the mod's Fabric entry point. When the loader calls onInitialize, it runs a fixed,
 * linear sequence of static register calls across the feature packages, with no branching and no
 * return values checked. It first runs a reflective method dump, then loads the managed config
 * catalog once and pulls three typed configs out of it. Those three objects are the only state
 * carried through the sequence, handed to the Granite blast, laser vision and Soldier Boy
 * managers. The rest of the sequence roughly moves from power and passive registries, through game
 * content, to packet receivers, per-power managers and finally chat commands, ending with one log
 * line.
 */
package lorvalin.compoundv;

import lorvalin.compoundv.blacknoir.BlackNoirGrabManager;
import lorvalin.compoundv.blacknoir.BlackNoirGrabNetworking;
import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.blacknoir.BlackNoirNetworking;
import lorvalin.compoundv.blindspot.BlindSenseManager;
import lorvalin.compoundv.blindspot.BlindSenseNetworking;
import lorvalin.compoundv.blood.BloodExplosionManager;
import lorvalin.compoundv.blood.BloodManipulationManager;
import lorvalin.compoundv.blood.BloodManipulationNetworking;
import lorvalin.compoundv.blood.BloodPiercingManager;
import lorvalin.compoundv.blood.BloodShardManager;
import lorvalin.compoundv.blood.BloodSpillManager;
import lorvalin.compoundv.brewing.ModBrewing;
import lorvalin.compoundv.butcher.ButcherManager;
import lorvalin.compoundv.butcher.ButcherNetworking;
import lorvalin.compoundv.command.AdminFunCommands;
import lorvalin.compoundv.config.ManagedConfigCatalog;
import lorvalin.compoundv.config.PowerConfigCommands;
import lorvalin.compoundv.copy.CopyManager;
import lorvalin.compoundv.copy.CopyNetworking;
import lorvalin.compoundv.customization.CompoundCustomizationNetworking;
import lorvalin.compoundv.customization.CustomizationFoundationNetworking;
import lorvalin.compoundv.deep.DeepBadOmenCommands;
import lorvalin.compoundv.deep.DeepManager;
import lorvalin.compoundv.deep.DeepNetworking;
import lorvalin.compoundv.deep.SeaReputationCommands;
import lorvalin.compoundv.deep.SeaReputationManager;
import lorvalin.compoundv.dragon.DragonEncounterManager;
import lorvalin.compoundv.dragon.DragonRewardChest;
import lorvalin.compoundv.dragon.DragonTestCommands;
import lorvalin.compoundv.dragon.EndCrystalCompatibilityManager;
import lorvalin.compoundv.effect.ModStatusEffects;
import lorvalin.compoundv.entity.ModEntities;
import lorvalin.compoundv.firecracker.FirecrackerManager;
import lorvalin.compoundv.firecracker.FirecrackerNetworking;
import lorvalin.compoundv.flight.FlightAerodynamicsManager;
import lorvalin.compoundv.flight.FlightAscentNetworking;
import lorvalin.compoundv.flight.FlightGroundPoundManager;
import lorvalin.compoundv.flight.PassiveFlightManager;
import lorvalin.compoundv.flight.PassiveFlightNetworking;
import lorvalin.compoundv.godolkin.GodolkinCloudManager;
import lorvalin.compoundv.godolkin.ModGodolkinRecipes;
import lorvalin.compoundv.goldenboy.GoldenBoyGrabManager;
import lorvalin.compoundv.goldenboy.GoldenBoyGrabNetworking;
import lorvalin.compoundv.goldenboy.GoldenBoyManager;
import lorvalin.compoundv.goldenboy.GoldenBoyNetworking;
import lorvalin.compoundv.granite.GraniteBlastConfig;
import lorvalin.compoundv.granite.GraniteBlastManager;
import lorvalin.compoundv.granite.GraniteBlastNetworking;
import lorvalin.compoundv.harper.HarperManager;
import lorvalin.compoundv.homelander.HomelanderAbilityManager;
import lorvalin.compoundv.homelander.HomelanderNetworking;
import lorvalin.compoundv.hughie.HughieNetworking;
import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.intangibility.IntangibilityNetworking;
import lorvalin.compoundv.item.CompoundAdminPanelNetworking;
import lorvalin.compoundv.item.CompoundMobAdminPanelNetworking;
import lorvalin.compoundv.item.ModItemGroups;
import lorvalin.compoundv.item.ModItems;
import lorvalin.compoundv.item.SizeManipulatorNetworking;
import lorvalin.compoundv.item.SyringeInjectionManager;
import lorvalin.compoundv.item.TestingClockNetworking;
import lorvalin.compoundv.jetstreak.JetstreakGrabManager;
import lorvalin.compoundv.jetstreak.JetstreakGrabNetworking;
import lorvalin.compoundv.jetstreak.JetstreakManager;
import lorvalin.compoundv.jetstreak.JetstreakNetworking;
import lorvalin.compoundv.kimiko.KimikoManager;
import lorvalin.compoundv.kimiko.KimikoNetworking;
import lorvalin.compoundv.lamplighter.LamplighterManager;
import lorvalin.compoundv.lamplighter.LamplighterNetworking;
import lorvalin.compoundv.lamplighter.LamplighterResourceManager;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.laser.LaserVisionNetworking;
import lorvalin.compoundv.loot.ModLootTables;
import lorvalin.compoundv.malchemical.MalchemicalAbilityManager;
import lorvalin.compoundv.malchemical.MalchemicalAbilityNetworking;
import lorvalin.compoundv.malchemical.MalchemicalResourceManager;
import lorvalin.compoundv.mixer.ModMixer;
import lorvalin.compoundv.naqib.NaqibManager;
import lorvalin.compoundv.naqib.NaqibNetworking;
import lorvalin.compoundv.necromancer.NecromancerManager;
import lorvalin.compoundv.necromancer.NecromancerNetworking;
import lorvalin.compoundv.necromancer.NecromancerSoulCommands;
import lorvalin.compoundv.ohfather.FatherSpeechCommands;
import lorvalin.compoundv.ohfather.OhFatherManager;
import lorvalin.compoundv.ohfather.OhFatherNetworking;
import lorvalin.compoundv.particle.ModParticles;
import lorvalin.compoundv.passive.NonFlightPassiveAdapters;
import lorvalin.compoundv.passive.PassiveCommands;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.energy.EnergyMeterBootstrap;
import lorvalin.compoundv.portal.UkrainePortal;
import lorvalin.compoundv.potion.ModPotions;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAvailabilityManager;
import lorvalin.compoundv.power.PowerEvents;
import lorvalin.compoundv.power.PowerEvolutionRegistry;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.ability.AbilitySystem;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;
import lorvalin.compoundv.power.mob.MobPowerProgressionState;
import lorvalin.compoundv.shifter.ShifterDailySpawnManager;
import lorvalin.compoundv.shifter.ShifterManager;
import lorvalin.compoundv.shifter.ShifterMobManager;
import lorvalin.compoundv.shifter.ShifterNetworking;
import lorvalin.compoundv.shifter.ShifterTestCommands;
import lorvalin.compoundv.sistersage.SisterSageManager;
import lorvalin.compoundv.sistersage.SisterSageNetworking;
import lorvalin.compoundv.size.EntitySizeCommands;
import lorvalin.compoundv.size.EntitySizeNetworking;
import lorvalin.compoundv.soldierboy.SoldierBoyAbilityManager;
import lorvalin.compoundv.soldierboy.SoldierBoyAbilityNetworking;
import lorvalin.compoundv.soldierboy.SoldierBoyConfig;
import lorvalin.compoundv.soldierboy.SoldierBoyManager;
import lorvalin.compoundv.soldierboy.SoldierBoyNetworking;
import lorvalin.compoundv.sound.ModSounds;
import lorvalin.compoundv.speed.ATrainAbilityManager;
import lorvalin.compoundv.speed.ATrainAbilityNetworking;
import lorvalin.compoundv.speed.ATrainCustomizations;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.speed.SuperSpeedNetworking;
import lorvalin.compoundv.starlight.StarlightGrabManager;
import lorvalin.compoundv.starlight.StarlightGrabNetworking;
import lorvalin.compoundv.starlight.StarlightManager;
import lorvalin.compoundv.starlight.StarlightNetworking;
import lorvalin.compoundv.stealth.StealthDecoyManager;
import lorvalin.compoundv.stealth.StealthDecoyNetworking;
import lorvalin.compoundv.stormfront.StormfrontGrabManager;
import lorvalin.compoundv.stormfront.StormfrontGrabNetworking;
import lorvalin.compoundv.stormfront.StormfrontManager;
import lorvalin.compoundv.stormfront.StormfrontNetworking;
import lorvalin.compoundv.strength.GrabPositionNetworking;
import lorvalin.compoundv.strength.GrabbedBlockManager;
import lorvalin.compoundv.strength.QueenMaeveAbilityManager;
import lorvalin.compoundv.strength.QueenMaeveAbilityNetworking;
import lorvalin.compoundv.strength.SuperStrengthNetworking;
import lorvalin.compoundv.strength.SuperStrengthShockwave;
import lorvalin.compoundv.superjump.SuperJumpManager;
import lorvalin.compoundv.superjump.SuperJumpNetworking;
import lorvalin.compoundv.suppression.PowerSuppressionPylon;
import lorvalin.compoundv.termite.TermiteManager;
import lorvalin.compoundv.termite.TermiteNetworking;
import lorvalin.compoundv.thirdimpact.ThirdImpactCommands;
import lorvalin.compoundv.thirdimpact.ThirdImpactManager;
import lorvalin.compoundv.translucent.TranslucentManager;
import lorvalin.compoundv.translucent.TranslucentNetworking;
import lorvalin.compoundv.translucent.TranslucentRetaliationManager;

import net.fabricmc.api.ModInitializer;
import net.minecraft.class_2960;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class TheBoysMod implements ModInitializer {
    /**
     * Used both as the logger name and as the namespace of every identifier built through id(), so
     * changing it renames all identifiers created that way.
     */
    public static final String MOD_ID = "compoundv";
    /**
     * Public and static so other classes can log under the same "compoundv" logger name instead of
     * creating their own.
     */
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    /**
     * Pairs the fixed MOD_ID namespace with the caller's path through the two-argument class_2960
     * constructor; for example id("syringe") yields namespace "compoundv" with path "syringe".
     */
    public static class_2960 id(String path) {
        return new class_2960(MOD_ID, path);
    }

    /**
     * Fabric invokes this through the ModInitializer interface during startup. Every statement
     * below runs synchronously in source order, and nothing here catches exceptions, so one
     * register call that throws stops all later calls, including the final log line.
     */
    @Override
    public void onInitialize() {
        // Runs before config loading; dump catches its own exceptions, so a failed file write
        // prints a stack trace but does not abort initialization.
        WardenMethodDumper.dump();
        // The catalog is loaded once, and the result is used only for the three typed lookups
        // below; the looked-up objects stay in locals until their managers are registered further
        // down.
        ManagedConfigCatalog.LoadedConfigs configs = ManagedConfigCatalog.loadAll();
        // The "homelander" entry is read as a LaserConfig and goes to LaserVisionManager, while
        // HomelanderAbilityManager is registered without any config argument.
        LaserConfig laserConfig = configs.get("homelander", LaserConfig.class);
        // Handed to GraniteBlastManager.register further down, after the Granite receivers are
        // registered.
        GraniteBlastConfig graniteBlastConfig = configs.get("granite_blast", GraniteBlastConfig.class);
        // Handed to SoldierBoyManager.register in the manager block further down.
        SoldierBoyConfig soldierBoyConfig = configs.get("soldier_boy", SoldierBoyConfig.class);
        // Power definitions, evolution defaults, availability and passive registries come first,
        // ahead of content and networking. Before moving any of these later, check whether a
        // subsequent register call reads them.
        ModPowers.register();
        ATrainCustomizations.register();
        PowerEvolutionRegistry.registerDefaults();
        PowerAvailabilityManager.register();
        PassiveRegistry.registerDefaults();
        NonFlightPassiveAdapters.register();
        SuperJumpManager.register();
        PassiveCommands.register();
        PassiveFlightManager.register();
        // These three flight and jump receivers are registered here with the passive and flight
        // managers, separately from the large receiver block further down.
        PassiveFlightNetworking.registerServerReceiver();
        FlightAscentNetworking.registerServerReceiver();
        SuperJumpNetworking.registerServerReceiver();
        FlightAerodynamicsManager.register();
        FlightGroundPoundManager.register();
        MobPowerBehaviorRegistry.registerDefaults();
        MobPowerProgressionState.register();
        // Content registrations (effects, potions, recipes, particles, entities and so on) follow
        // the power and mob-progression setup.
        ModStatusEffects.register();
        ModPotions.register();
        ModGodolkinRecipes.register(); // Register Godolkin recipes
        ModParticles.register();
        ModEntities.register();
        ModMixer.register();
        UkrainePortal.register();
        PowerSuppressionPylon.register();
        // ModItems.register runs before the syringe, item-group, brewing and loot calls that
        // follow it.
        ModItems.register();
        SyringeInjectionManager.register();
        ModItemGroups.register();
        ModBrewing.register();
        ModLootTables.register();
        ModSounds.register();
        // Receivers for the admin panels and the customization screens are grouped here, before
        // the ability system and power events are registered.
        CompoundAdminPanelNetworking.registerServerReceivers();
        CompoundMobAdminPanelNetworking.registerServerReceivers();
        CompoundCustomizationNetworking.registerServerReceivers();
        CustomizationFoundationNetworking.registerServerReceivers();
        AbilitySystem.register();
        PowerEvents.register();
        // Dragon encounter, reward chest, end crystal handling and the dragon test commands are
        // registered together.
        DragonEncounterManager.register();
        DragonRewardChest.register();
        EndCrystalCompatibilityManager.register();
        DragonTestCommands.register();
        // Referenced by its fully qualified name because SafeModeNetworking is not among the
        // imports above.
        lorvalin.compoundv.power.SafeModeNetworking.registerServerReceivers();

        // Register Godolkin Cloud manager
        GodolkinCloudManager.register();

        // Register shared grab ownership manager
        GrabOwnershipManager.register();

        // Register grabbed block manager
        GrabbedBlockManager.register();

        // Uses register() rather than registerServerReceivers(), unlike most networking classes
        // here; the matching size commands are registered near the end.
        EntitySizeNetworking.register();

        // Register Termite manager
        TermiteManager.register();

        // Register Shifter managers
        ShifterManager.register();
        // The mob-side and daily-spawn Shifter managers follow the player-side one; the Shifter
        // receivers and test commands are registered further down.
        ShifterMobManager.register();
        ShifterDailySpawnManager.register();
        // Registered inside the Shifter group; OhFather's receivers and speech commands are
        // registered further down in their own blocks.
        UncontrolledActivationManager.register();
        OhFatherManager.register();

        // Register server-side shockwave handler
        SuperStrengthShockwave.register();

        // Register server-side packet receivers
        LaserVisionNetworking.registerServerReceivers();
        // Most per-power server receivers sit in this one block, ahead of the managers for the
        // same powers registered after it.
        HomelanderNetworking.registerServerReceivers();
        BlackNoirGrabNetworking.registerServerReceivers();
        SoldierBoyAbilityNetworking.registerServerReceivers();
        QueenMaeveAbilityNetworking.registerServerReceivers();
        ATrainAbilityNetworking.registerServerReceivers();
        JetstreakGrabNetworking.registerServerReceivers();
        StarlightGrabNetworking.registerServerReceivers();
        StormfrontGrabNetworking.registerServerReceivers();
        SuperSpeedNetworking.registerServerReceivers();
        TestingClockNetworking.registerServerReceivers();
        SizeManipulatorNetworking.registerServerReceivers();
        SuperStrengthNetworking.registerServerReceivers();
        GrabPositionNetworking.registerServerReceivers();
        GraniteBlastNetworking.registerServerReceivers();
        OhFatherNetworking.registerServerReceivers();
        StormfrontNetworking.registerServerReceivers();
        StarlightNetworking.registerServerReceivers();
        BlackNoirNetworking.registerServerReceivers();
        BlindSenseNetworking.registerServerReceivers();
        SoldierBoyNetworking.registerServerReceivers();
        ButcherNetworking.registerServerReceivers();
        TranslucentNetworking.registerServerReceivers();
        NecromancerNetworking.registerServerReceivers();
        DeepNetworking.registerServerReceivers();
        FirecrackerNetworking.registerServerReceivers();
        SisterSageNetworking.registerServerReceivers();
        MalchemicalAbilityNetworking.registerServerReceivers();
        LamplighterNetworking.registerServerReceivers();
        TermiteNetworking.registerServerReceivers();
        ShifterNetworking.registerServerReceivers();
        GoldenBoyNetworking.registerServerReceivers();
        GoldenBoyGrabNetworking.registerServerReceivers();
        StealthDecoyNetworking.registerServerReceivers();
        KimikoNetworking.registerServerReceivers();
        JetstreakNetworking.registerServerReceivers();
        BloodManipulationNetworking.registerServerReceivers();
        CopyNetworking.registerServerReceivers();
        HughieNetworking.registerServerReceivers();
        // Uses register() instead of registerServerReceivers(); IntangibilityManager itself is
        // registered later in the manager block.
        IntangibilityNetworking.register();

        // Register Granite server-side blast manager
        GraniteBlastManager.register(graniteBlastConfig);

        // Register Homelander's server-side effects
        LaserVisionManager.register(laserConfig);
        HomelanderAbilityManager.register();

        // Register Black Noir's grab system
        BlackNoirGrabManager.register();

        // Register Soldier Boy's ability system
        SoldierBoyAbilityManager.register();

        // Register Queen Maeve's ability manager
        QueenMaeveAbilityManager.register();

        // Register A-Train ability manager
        ATrainAbilityManager.register();

        // Register Sandevistan manager
        SandevistanManager.register();

        // Register Jetstreak grab system
        JetstreakGrabManager.register();

        // Register Starlight's grab system
        StarlightGrabManager.register();

        // Register Stormfront's grab system
        StormfrontGrabManager.register();
        // From here the per-power managers are registered back to back; their receivers were
        // registered in the earlier block, except Naqib's, which is done inside this run.
        StormfrontManager.register();
        StarlightManager.register();
        BlackNoirManager.register();
        BlindSenseManager.register();
        // The only manager in this run that is passed a config object.
        SoldierBoyManager.register(soldierBoyConfig);
        ButcherManager.register();
        TranslucentManager.register();
        // Registered right after TranslucentManager, as a separate manager for the same power.
        TranslucentRetaliationManager.register();
        NecromancerManager.register();
        DeepManager.register();
        // SeaReputationManager is registered with the Deep manager here, and its commands are
        // registered later with DeepBadOmenCommands.
        SeaReputationManager.register();
        FirecrackerManager.register();
        SisterSageManager.register();
        NaqibManager.register();
        GoldenBoyGrabManager.register();
        // NaqibNetworking receivers are registered here among the managers, not in the receiver
        // block above.
        NaqibNetworking.registerServerReceivers();
        GoldenBoyManager.register();
        // For Malchemical and Lamplighter alike, the resource manager is registered immediately
        // before the matching ability manager.
        MalchemicalResourceManager.register();
        MalchemicalAbilityManager.register();
        LamplighterResourceManager.register();
        LamplighterManager.register();
        StealthDecoyManager.register();
        KimikoManager.register();
        IntangibilityManager.register();
        JetstreakManager.register();
        EnergyMeterBootstrap.register();
        HarperManager.register();
        CopyManager.register();
        // The five blood managers are registered consecutively; BloodManipulationNetworking's
        // receivers were registered in the receiver block.
        BloodSpillManager.register();
        BloodManipulationManager.register();
        BloodShardManager.register();
        BloodExplosionManager.register();
        BloodPiercingManager.register();
        // Chat command registrations are gathered at the end, after all managers.
        FatherSpeechCommands.register();
        NecromancerSoulCommands.register();
        DeepBadOmenCommands.register();
        SeaReputationCommands.register();
        AdminFunCommands.register();
        PowerConfigCommands.register();
        EntitySizeCommands.register();
        ShifterTestCommands.register();

        // Register Third Impact manager and commands
        ThirdImpactManager.register();
        // Third Impact commands follow their manager, the last registrations before the log line.
        ThirdImpactCommands.register();

        // Logged only if every call above returned without throwing.
        LOGGER.info("The Boys Mod initialized.");
    }
}
