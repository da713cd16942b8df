/*
 * Forcibly stops what a living entity is doing with its powers. forceRelease sends players to
 * releasePlayer and mobs to MobPowerManager, then resets termite state for holders of either
 * termite power. releasePlayer switches off toggles and held inputs, releases each numbered
 * ability key, breaks invisibility and intangibility, ends poses, drops owned grabs and flight,
 * and last hands lockTicks to UncontrolledActivationManager. No call checks which power the player
 * holds, so every manager listed must accept a player without its power.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.blacknoir.BlackNoirGrabManager;
import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.blindspot.BlindspotCombatManager;
import lorvalin.compoundv.blood.BloodExplosionManager;
import lorvalin.compoundv.blood.BloodManipulationManager;
import lorvalin.compoundv.blood.BloodPiercingManager;
import lorvalin.compoundv.blood.BloodShardManager;
import lorvalin.compoundv.butcher.ButcherManager;
import lorvalin.compoundv.firecracker.FirecrackerManager;
import lorvalin.compoundv.flight.PassiveFlightManager;
import lorvalin.compoundv.goldenboy.GoldenBoyGrabManager;
import lorvalin.compoundv.goldenboy.GoldenBoyManager;
import lorvalin.compoundv.granite.GraniteBlastManager;
import lorvalin.compoundv.homelander.HomelanderAbilityManager;
import lorvalin.compoundv.hughie.HughieManager;
import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.jetstreak.JetstreakGrabManager;
import lorvalin.compoundv.jetstreak.JetstreakManager;
import lorvalin.compoundv.kimiko.KimikoManager;
import lorvalin.compoundv.lamplighter.LamplighterManager;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.malchemical.MalchemicalAbilityManager;
import lorvalin.compoundv.naqib.NaqibManager;
import lorvalin.compoundv.necromancer.NecromancerManager;
import lorvalin.compoundv.ohfather.OhFatherManager;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.shifter.ShifterManager;
import lorvalin.compoundv.soldierboy.SoldierBoyAbilityManager;
import lorvalin.compoundv.soldierboy.SoldierBoyManager;
import lorvalin.compoundv.speed.ATrainAbilityManager;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.speed.SuperSpeedNetworking;
import lorvalin.compoundv.starlight.StarlightGrabManager;
import lorvalin.compoundv.starlight.StarlightManager;
import lorvalin.compoundv.stormfront.StormfrontGrabManager;
import lorvalin.compoundv.stormfront.StormfrontManager;
import lorvalin.compoundv.strength.GrabbedBlockManager;
import lorvalin.compoundv.strength.QueenMaeveAbilityManager;
import lorvalin.compoundv.termite.TermiteManager;
import lorvalin.compoundv.translucent.TranslucentManager;

import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_3222;

/**
 * Engine boundary for hard ability interruption.
 */
public final class AbilityInterruptionManager {

    /**
     * The bounds are inclusive, so the slot loop makes four passes and calls eight releaseKey
     * methods on each pass.
     */
    private static final int FIRST_ABILITY_SLOT = 1;
    private static final int LAST_ABILITY_SLOT = 4;

    private AbilityInterruptionManager() {}


    /**
     * lockTicks is not used here directly: it reaches MobPowerManager for mobs or
     * UncontrolledActivationManager for players. Returns at once on null, or when method_8608() of
     * the entity's method_37908() is true, and then nothing is cleared.
     */
    public static void forceRelease(class_1309 entity, int lockTicks) {
        if (entity == null || entity.method_37908().method_8608()) return;

        // A living entity that is neither class_3222 nor class_1308 skips both branches and can
        // only reach the termite reset below.
        if (entity instanceof class_3222 player) {
            releasePlayer(player, lockTicks);
        } else if (entity instanceof class_1308 mob) {
            // Mobs release and interrupt their abilities through their own power manager.
            MobPowerManager.releaseAndInterruptAbilities(mob, lockTicks);
        }

        // Termite/Little Cricket holders also reset their termite state.
        if (PowerAbilityAccess.has(entity, ModPowers.TERMITE)
                || PowerAbilityAccess.has(entity, ModPowers.LITTLE_CRICKET)) {
            // The check goes through PowerAbilityAccess.has rather than the player or mob path, so
            // it runs for players and mobs alike, after their own release.
            TermiteManager.reset(entity);
        }
    }

    /**
     * Every call passes false or a release, so the player ends with inputs lifted and toggles off.
     * Steps run as toggles, key slots, stealth, poses, grabs and flight, with lockTicks handed on
     * last.
     */
    private static void releasePlayer(class_3222 player, int lockTicks) {
        LaserVisionManager.setActive(player, false);

        GraniteBlastManager.setActive(player, false);
        GraniteBlastManager.setHomingInput(player, false);

        ButcherManager.setActive(player, false);
        ButcherManager.setReeling(player, false);

        BloodManipulationManager.setAbilityInput(player, false);

        BloodShardManager.setAbilityInput(player, false);

        BloodExplosionManager.setAbilityInput(player, false);
        BloodPiercingManager.setAbilityInput(player, false);

        KimikoManager.setRegenerating(player, false);
        KimikoManager.setRadiationActive(player, false);
        LamplighterManager.setStreamActive(player, false);
        MalchemicalAbilityManager.setActive(player, false);
        OhFatherManager.setActive(player, false);

        SoldierBoyManager.setActive(player, false);
        SoldierBoyManager.setKimikoActive(player, false);

        // Clear Starlight/Stormfront persistent toggles and held input.
        StarlightManager.setAttackActive(player, false);
        StarlightManager.setAbsorbActive(player, false);
        // All seven flags are passed as false, so every input this setter takes is cleared in one
        // call, and endLightningHold is called separately afterwards.
        StormfrontManager.setInput(player, false, false, false, false, false, false, false);
        StormfrontManager.endLightningHold(player);

        GoldenBoyManager.releaseFireGeneration(player);
        NaqibManager.release(player);

        // This loop drops per-slot key state. Most of the same managers are cleared again below
        // with clear(player, true), so both held keys and owned grabs are let go for them.
        for (int slot = FIRST_ABILITY_SLOT; slot <= LAST_ABILITY_SLOT; slot++) {
            HomelanderAbilityManager.releaseKey(player, slot);
            BlackNoirGrabManager.releaseKey(player, slot);
            JetstreakGrabManager.releaseKey(player, slot);
            SoldierBoyAbilityManager.releaseKey(player, slot);
            ATrainAbilityManager.releaseKey(player, slot);
            StarlightGrabManager.releaseKey(player, slot);
            StormfrontGrabManager.releaseKey(player, slot);
            QueenMaeveAbilityManager.releaseKey(player, slot);
        }

        SandevistanManager.deactivate(player);
        SuperSpeedNetworking.releaseInput(player);

        // Explicitly disrupt invisibility and intangibility.
        TranslucentManager.disruptInvisibility(player);
        IntangibilityManager.disruptIntangibility(player);

        GoldenBoyManager.interrupt(player);
        NecromancerManager.interruptActiveActions(player);
        HughieManager.interruptGrab(player);

        // A hard interruption ends defensive poses and climbing.
        BlackNoirManager.setSwordBlocking(player, false);
        BlackNoirManager.setClimbInput(player, false, false);
        BlindspotCombatManager.setSwordBlocking(player, false);

        // Release active owned grabs and detonators.
        HomelanderAbilityManager.clear(player, true);
        // FirecrackerManager and GoldenBoyGrabManager are cleared only here and are not in the
        // slot loop above.
        BlackNoirGrabManager.clear(player, true);
        FirecrackerManager.clear(player, true);
        GoldenBoyGrabManager.clear(player, true);
        JetstreakGrabManager.clear(player, true);
        SoldierBoyAbilityManager.clear(player, true);
        ATrainAbilityManager.clear(player, true);
        StarlightGrabManager.clear(player, true);
        StormfrontGrabManager.clear(player, true);
        QueenMaeveAbilityManager.clear(player, true);
        GrabbedBlockManager.release(player);

        // Interrupt every flight mode.
        LaserVisionManager.interruptFlight(player);
        StarlightManager.interruptFlight(player);
        JetstreakManager.interruptFlight(player);
        StormfrontManager.interruptFlight(player);
        ShifterManager.interruptFlight(player);
        // Passive flight is cleaned up after the power-specific flight interrupts, with the same
        // true flag the grab clears use.
        PassiveFlightManager.cleanup(player, true);

        // Runs after every other release and is the only player step that receives lockTicks.
        UncontrolledActivationManager.interruptInput(player, lockTicks);
    }
}
