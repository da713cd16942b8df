/*
 * Registers one energy meter per power with EnergyModifiers, so that the shared spend, snapshot
 * and restore logic can read and write each power's own energy store. Each meter is built by
 * meter() from three lambdas: a current-value reader, a maximum reader and a setter, all pointing
 * into that power's manager class. Several powers are given meters backed by the same manager
 * calls, so spending under any of them draws down the same stored value. register() must run
 * before anything looks up a meter, and it runs its body once per class load.
 */
package lorvalin.compoundv.passive.energy;

import lorvalin.compoundv.hughie.HughieManager;
import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.jetstreak.JetstreakManager;
import lorvalin.compoundv.kimiko.KimikoManager;
import lorvalin.compoundv.lamplighter.LamplighterResourceManager;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.malchemical.MalchemicalResourceManager;
import lorvalin.compoundv.naqib.NaqibManager;
import lorvalin.compoundv.necromancer.NecromancerManager;
import lorvalin.compoundv.ohfather.OhFatherManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.soldierboy.SoldierBoyManager;
import lorvalin.compoundv.speed.SuperSpeedConfig;
import lorvalin.compoundv.starlight.StarlightManager;
import lorvalin.compoundv.stormfront.StormfrontManager;
import lorvalin.compoundv.strength.QueenMaeveAbilityManager;
import lorvalin.compoundv.termite.TermiteManager;
import lorvalin.compoundv.translucent.TranslucentManager;

import net.minecraft.class_3222;

/**
 * Registers the energy meters of the player powers.
 */
public final class EnergyMeterBootstrap {
    /**
     * Guards against running the registrations twice. EnergyModifiers.register throws on a second
     * meter for the same power, so a repeated call would fail without this flag.
     */
    private static boolean registered;

    private EnergyMeterBootstrap() {
    }

    /**
     * Synchronized together with the flag so that two threads calling at once cannot both pass the
     * check and register duplicates. A second call returns without doing anything.
     */
    public static synchronized void register() {
        if (registered) {
            return;
        }
        // The flag is set before any registration runs, so a call that arrives while this one is
        // still running finds it already set and returns.
        registered = true;

        // Laser eyes, heat vision and sixseven share one energy bank.
        EnergyModifiers.register(ModPowers.LASER_EYES, meter(LaserVisionManager::getEnergy, player -> LaserVisionManager.passiveMaximumEnergy(), LaserVisionManager::setPassiveEnergy));
        // Each registration creates its own meter object, but every one uses the same getter and
        // setter, so energy spent through one power shows up under the others. The maximum lambdas
        // ignore the player, so every player gets the same cap.
        EnergyModifiers.register(ModPowers.HEAT_VISION, meter(LaserVisionManager::getEnergy, player -> LaserVisionManager.passiveMaximumEnergy(), LaserVisionManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.SIXSEVEN, meter(LaserVisionManager::getEnergy, player -> LaserVisionManager.passiveMaximumEnergy(), LaserVisionManager::setPassiveEnergy));

        // Soldier Boy and Bombsight share one pool.
        EnergyModifiers.register(ModPowers.SOLDIER_BOY, meter(SoldierBoyManager::passiveEnergy, player -> SoldierBoyManager.passiveMaximumEnergy(), SoldierBoyManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.BOMBSIGHT, meter(SoldierBoyManager::passiveEnergy, player -> SoldierBoyManager.passiveMaximumEnergy(), SoldierBoyManager::setPassiveEnergy));

        // Naqib and Golden Boy share one bank; Super Speed has its own.
        EnergyModifiers.register(ModPowers.NAQIB, meter(NaqibManager::passiveEnergy, player -> NaqibManager.passiveMaximumEnergy(), NaqibManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.GOLDEN_BOY, meter(NaqibManager::passiveEnergy, player -> NaqibManager.passiveMaximumEnergy(), NaqibManager::setPassiveEnergy));
        // Super Speed reads and writes through the player's PowerManager data rather than a
        // manager's static calls. Its maximum comes from SuperSpeedConfig.current() each time it
        // is read, so a config change takes effect on the next read.
        EnergyModifiers.register(ModPowers.SUPER_SPEED, meter(player -> PowerManager.getData(player).getSuperSpeedEnergy(0.0), player -> SuperSpeedConfig.current().maximumEnergy, (player, value) -> PowerManager.getData(player).setSuperSpeedEnergy(value)));

        EnergyModifiers.register(ModPowers.STORMFRONT, meter(StormfrontManager::passiveEnergy, player -> StormfrontManager.passiveMaximumEnergy(), StormfrontManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.STARLIGHT, meter(StarlightManager::passiveEnergy, player -> StarlightManager.passiveMaximumEnergy(), StarlightManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.JETSTREAK, meter(JetstreakManager::passiveEnergy, player -> JetstreakManager.passiveMaximumEnergy(), JetstreakManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.KIMIKO, meter(KimikoManager::passiveEnergy, player -> KimikoManager.passiveMaximumEnergy(), KimikoManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.FATHER_SPEECH, meter(OhFatherManager::passiveEnergy, player -> OhFatherManager.passiveMaximumEnergy(), OhFatherManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.NECROMANCER, meter(NecromancerManager::passiveEnergy, player -> NecromancerManager.passiveMaximumEnergy(), NecromancerManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.LAMPLIGHTER, meter(LamplighterResourceManager::energy, player -> LamplighterResourceManager.passiveMaximumEnergy(), LamplighterResourceManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.MALCHEMICAL, meter(MalchemicalResourceManager::energy, player -> MalchemicalResourceManager.passiveMaximumEnergy(), MalchemicalResourceManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.HUGHIE, meter(HughieManager::passiveEnergy, player -> HughieManager.passiveMaximumEnergy(), HughieManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.INTANGIBILITY, meter(IntangibilityManager::passiveEnergy, player -> IntangibilityManager.passiveMaximumEnergy(), IntangibilityManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.TRANSLUCENT, meter(TranslucentManager::passiveEnergy, player -> TranslucentManager.passiveMaximumEnergy(), TranslucentManager::setPassiveEnergy));
        EnergyModifiers.register(ModPowers.TERMITE, meter(TermiteManager::energy, player -> TermiteManager.passiveMaximumEnergy(), TermiteManager::setPassiveEnergy));
        // Little Cricket is wired to the same TermiteManager calls as Termite, so the two powers
        // share one pool as well.
        EnergyModifiers.register(ModPowers.LITTLE_CRICKET, meter(TermiteManager::energy, player -> TermiteManager.passiveMaximumEnergy(), TermiteManager::setPassiveEnergy));

        // Super Strength uses Queen Maeve's passive pool.
        EnergyModifiers.register(ModPowers.SUPER_STRENGTH, meter(QueenMaeveAbilityManager::energy, player -> QueenMaeveAbilityManager.passiveMaximumEnergy(), QueenMaeveAbilityManager::setPassiveEnergy));
    }

    /**
     * Adapts the three lambdas to PlayerMeter. Every call goes straight through with nothing
     * cached, so values are always read fresh from the manager.
     */
    private static EnergyModifiers.PlayerMeter meter(Current current, Maximum maximum, Setter setter) {
        return new EnergyModifiers.PlayerMeter() {
            @Override
            public double current(class_3222 player) {
                return current.get(player);
            }

            @Override
            public double maximum(class_3222 player) {
                return maximum.get(player);
            }

            @Override
            public void set(class_3222 player, double value) {
                setter.set(player, value);
            }
        };
    }

    /**
     * Current and Maximum have the same shape. Which role a lambda plays depends only on its
     * position in meter()'s argument list, so swapping the first two arguments would still
     * compile.
     */
    @FunctionalInterface
    private interface Current {
        double get(class_3222 player);
    }

    @FunctionalInterface
    private interface Maximum {
        double get(class_3222 player);
    }

    @FunctionalInterface
    private interface Setter {
        void set(class_3222 player, double value);
    }
}
