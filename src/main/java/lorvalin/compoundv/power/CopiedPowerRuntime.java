/*
 * Hooks for a borrowed power's lifecycle on a class_3222. start seeds per-player values and calls
 * grant-style hooks, stop halts the power's running abilities, discardResources zeroes what was
 * seeded, and end runs stop then discardResources. Each method compares the power by reference
 * against ModPowers constants in one if/else chain, so at most one branch runs, and a power with
 * no branch is left untouched. start and discardResources both write the shared per-player data
 * returned by PowerManager.getData.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.blacknoir.BlackNoirGrabManager;
import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.blindspot.BlindspotCombatManager;
import lorvalin.compoundv.blood.BloodManipulationManager;
import lorvalin.compoundv.butcher.ButcherManager;
import lorvalin.compoundv.goldenboy.GoldenBoyManager;
import lorvalin.compoundv.granite.GraniteBlastManager;
import lorvalin.compoundv.homelander.HomelanderAbilityManager;
import lorvalin.compoundv.jetstreak.JetstreakManager;
import lorvalin.compoundv.kimiko.KimikoManager;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.naqib.NaqibManager;
import lorvalin.compoundv.necromancer.NecromancerManager;
import lorvalin.compoundv.necromancer.NecromancerNetworking;
import lorvalin.compoundv.ohfather.OhFatherManager;
import lorvalin.compoundv.shifter.ShifterManager;
import lorvalin.compoundv.soldierboy.SoldierBoyAbilityManager;
import lorvalin.compoundv.soldierboy.SoldierBoyManager;
import lorvalin.compoundv.speed.SuperSpeedConfig;
import lorvalin.compoundv.speed.SuperSpeedManager;
import lorvalin.compoundv.starlight.StarlightConfig;
import lorvalin.compoundv.starlight.StarlightManager;
import lorvalin.compoundv.stormfront.StormfrontManager;
import lorvalin.compoundv.strength.SuperStrengthManager;
import lorvalin.compoundv.termite.TermiteManager;
import lorvalin.compoundv.translucent.TranslucentManager;

import net.minecraft.class_3222;

/**
 * Manages borrowed-power lifecycle without granting or revoking the copier's permanent source.
 */
public final class CopiedPowerRuntime {

    private CopiedPowerRuntime() { }

    /**
     * Super speed gets a level of 10 and full energy from the current SuperSpeedConfig, and
     * starlight energy is set to the passive cap. Necromancer souls start empty and are sent
     * through NecromancerNetworking. The other listed powers delegate to their managers. Null or
     * any unlisted power matches no branch and does nothing.
     */
    public static void start(class_3222 player, Power power) {
        if (power == ModPowers.SUPER_SPEED) {
            // The level is fixed at 10, whatever the copier's own value was.
            PowerManager.getData(player).setSuperSpeedLevel(10);
            PowerManager.getData(player).setSuperSpeedEnergy(SuperSpeedConfig.current().maximumEnergy);
        } else if (power == ModPowers.STARLIGHT) {
            PowerManager.getData(player).setStarlightEnergy(StarlightConfig.current().passiveEnergyCap);
        } else if (power == ModPowers.NECROMANCER) {
            PowerManager.getData(player).clearNecromancerSouls();
            NecromancerNetworking.syncSouls(player, PowerManager.getData(player).getNecromancerSouls());
        } else if (power == ModPowers.BLOOD_MANIPULATION) {
            BloodManipulationManager.onTemporaryCopyStarted(player);
        } else if (power == ModPowers.SOLDIER_BOY || power == ModPowers.BOMBSIGHT) {
            SoldierBoyManager.onGranted(player);
        } else if (power == ModPowers.NAQIB) {
            NaqibManager.onGranted(player);
        } else if (power == ModPowers.GOLDEN_BOY) {
            GoldenBoyManager.onTemporaryCopyStarted(player);
        }
    }

    /**
     * Null returns immediately, and an unlisted power falls through every branch with no effect.
     * Laser eyes and heat vision share one branch that also clears Homelander grabs with
     * clear(player, true). Blindspot similarly clears Black Noir grabs. Apart from those hooks, no
     * energy value is written here.
     */
    public static void stop(class_3222 player, Power power) {
        if (power == null) {
            return;
        }

        if (power == ModPowers.LASER_EYES || power == ModPowers.HEAT_VISION) {
            LaserVisionManager.stop(player);
            HomelanderAbilityManager.clear(player, true);
        } else if (power == ModPowers.GRANITE_BLAST) {
            GraniteBlastManager.stop(player);
        } else if (power == ModPowers.SOLDIER_BOY || power == ModPowers.BOMBSIGHT) {
            SoldierBoyAbilityManager.clear(player, true);
            SoldierBoyManager.stop(player);
        } else if (power == ModPowers.STORMFRONT) {
            StormfrontManager.stop(player);
        } else if (power == ModPowers.STARLIGHT) {
            StarlightManager.remove(player);
        } else if (power == ModPowers.FATHER_SPEECH) {
            OhFatherManager.stop(player);
        } else if (power == ModPowers.BUTCHER || power == ModPowers.LOVE_SAUSAGE) {
            ButcherManager.retractAll(player);
        } else if (power == ModPowers.BLACK_NOIR) {
            BlackNoirManager.remove(player);
        } else if (power == ModPowers.SUPER_SPEED) {
            SuperSpeedManager.onRevoked(player);
        } else if (power == ModPowers.SUPER_STRENGTH) {
            SuperStrengthManager.stop(player);
        } else if (power == ModPowers.TRANSLUCENT) {
            TranslucentManager.remove(player);
        } else if (power == ModPowers.NECROMANCER) {
            NecromancerManager.onPowerRevoked(player);
        } else if (power == ModPowers.KIMIKO) {
            KimikoManager.stopCopiedRuntime(player);
        } else if (power == ModPowers.JETSTREAK) {
            JetstreakManager.stop(player, true);
        } else if (power == ModPowers.BLOOD_MANIPULATION) {
            BloodManipulationManager.onTemporaryCopyEnded(player);
        } else if (power == ModPowers.TERMITE || power == ModPowers.LITTLE_CRICKET) {
            TermiteManager.onPowerLost(player);
        } else if (power == ModPowers.THE_SHIFTER) {
            ShifterManager.onPowerUnavailable(player);
        } else if (power == ModPowers.NAQIB) {
            NaqibManager.cancel(player);
        } else if (power == ModPowers.GOLDEN_BOY) {
            GoldenBoyManager.onTemporaryCopyEnded(player);
        } else if (power == ModPowers.BLINDSPOT) {
            // Remove Blindspot combat state and any grab it holds.
            BlindspotCombatManager.remove(player);
            BlackNoirGrabManager.clear(player, true);
        }
    }

    /**
     * Undoes what start seeded: super speed and starlight energy go to 0.0, necromancer souls are
     * cleared and synced again, and Soldier Boy, Bombsight and Naqib energy is cleared through
     * their managers. The super speed level set by start is not reset here. Powers with no branch,
     * including null, keep their data.
     */
    public static void discardResources(class_3222 player, Power power) {
        if (power == ModPowers.SUPER_SPEED) {
            PowerManager.getData(player).setSuperSpeedEnergy(0.0D);
        } else if (power == ModPowers.STARLIGHT) {
            PowerManager.getData(player).setStarlightEnergy(0.0D);
        } else if (power == ModPowers.NECROMANCER) {
            PowerManager.getData(player).clearNecromancerSouls();
            NecromancerNetworking.syncSouls(player, PowerManager.getData(player).getNecromancerSouls());
        } else if (power == ModPowers.BLOOD_MANIPULATION) {
            BloodManipulationManager.onTemporaryCopyEnded(player);
        } else if (power == ModPowers.SOLDIER_BOY || power == ModPowers.BOMBSIGHT) {
            SoldierBoyManager.clearEnergy(player);
        } else if (power == ModPowers.NAQIB) {
            NaqibManager.clearEnergy(player);
        }
    }

    /**
     * stop runs first, so active abilities end while their resources are still present, and
     * discardResources then empties them.
     */
    public static void end(class_3222 player, Power power) {
        stop(player, power);
        discardResources(player, power);
    }
}
