/*
 * Builds the passive levels a power grants to its holder: resistance, strength, regeneration, and
 * two extra levels that only the translucent power fills. forPlayer and forMob first pin the fixed
 * SIXSEVEN profile. When the general config enables randomized power potions, they derive levels
 * from a seed stored for that holder and power; otherwise both fall back to forPower. forPower
 * maps each known power to its config object, and profile(Object) turns that config into a Profile
 * by its runtime type. Levels are read from each config's current() on every call, so a changed
 * config shows on the next lookup.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.blacknoir.BlackNoirConfig;
import lorvalin.compoundv.blindspot.BlindspotConfig;
import lorvalin.compoundv.blood.BloodManipulationConfig;
import lorvalin.compoundv.butcher.ButcherConfig;
import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.copy.CopyConfig;
import lorvalin.compoundv.firecracker.FirecrackerConfig;
import lorvalin.compoundv.goldenboy.GoldenBoyConfig;
import lorvalin.compoundv.granite.GraniteBlastConfig;
import lorvalin.compoundv.harper.HarperConfig;
import lorvalin.compoundv.hughie.HughieConfig;
import lorvalin.compoundv.intangibility.IntangibilityConfig;
import lorvalin.compoundv.jetstreak.JetstreakConfig;
import lorvalin.compoundv.kimiko.KimikoConfig;
import lorvalin.compoundv.lamplighter.LamplighterConfig;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.littlecricket.LittleCricketConfig;
import lorvalin.compoundv.lovesausage.LoveSausageConfig;
import lorvalin.compoundv.malchemical.MalchemicalConfig;
import lorvalin.compoundv.naqib.NaqibConfig;
import lorvalin.compoundv.necromancer.NecromancerConfig;
import lorvalin.compoundv.ohfather.FatherSpeechConfig;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.shifter.ShifterConfig;
import lorvalin.compoundv.sistersage.SisterSageConfig;
import lorvalin.compoundv.soldierboy.SoldierBoyConfig;
import lorvalin.compoundv.speed.SuperSpeedConfig;
import lorvalin.compoundv.starlight.StarlightConfig;
import lorvalin.compoundv.stormfront.StormfrontConfig;
import lorvalin.compoundv.strength.SuperStrengthConfig;
import lorvalin.compoundv.termite.TermiteConfig;
import lorvalin.compoundv.translucent.TranslucentConfig;

import java.util.Random;

import net.minecraft.class_1308;
import net.minecraft.class_1657;

public final class PassiveEffectProfiles {
    private PassiveEffectProfiles() {}

    /**
     * SIXSEVEN is checked before the randomize flag, so its fixed profile is never randomized.
     */
    public static Profile forPlayer(class_1657 player, Power power) {
        if (power == ModPowers.SIXSEVEN) return sixSeven();
        if (GeneralConfig.current().randomizePowerPotions) {
            // The seed comes from the player's stored power data keyed by power id, so the same
            // player and power roll the same levels for as long as that seed stays unchanged.
            int seed = PowerManager.getData(player).getPowerSeed(power.getId());
            // A fresh Random with a fixed seed yields the same sequence on each call. The five
            // draws fill the record fields in order: resistance, strength, invisible resistance
            // and invisible strength land in 0..4, and regeneration in 0..3, since nextInt(4)
            // never returns 4.
            Random random = new Random(seed);
            return new Profile(
                    random.nextInt(5),
                    random.nextInt(5),
                    random.nextInt(4),
                    random.nextInt(5),
                    random.nextInt(5)
            );
        }
        return forPower(power);
    }

    /**
     * Works like forPlayer, with the same draw order and ranges; only the seed source differs,
     * coming from the mob's power data.
     */
    public static Profile forMob(class_1308 mob, Power power) {
        if (power == ModPowers.SIXSEVEN) return sixSeven();
        if (GeneralConfig.current().randomizePowerPotions) {
            int seed = MobPowerManager.getData(mob).getPowerSeed(power.getId());
            Random random = new Random(seed);
            return new Profile(
                    random.nextInt(5),
                    random.nextInt(5),
                    random.nextInt(4),
                    random.nextInt(5),
                    random.nextInt(5)
            );
        }
        return forPower(power);
    }

    /**
     * Non-random lookup, used when randomization is off. It compares the power by identity against
     * the ModPowers constants in order and returns the all-zero NONE for any power not listed.
     */
    public static Profile forPower(Power power) {
        if (power == ModPowers.SIXSEVEN) return sixSeven();
        if (power == ModPowers.LASER_EYES) return profile(LaserConfig.current());
        // Heat vision reads no config of its own here: resistance and strength are fixed at 3, and
        // regeneration follows the super strength config.
        if (power == ModPowers.HEAT_VISION) {
            return new Profile(3, 3, SuperStrengthConfig.current().regenerationLevel, 0, 0);
        }
        if (power == ModPowers.STORMFRONT) return profile(StormfrontConfig.current());
        if (power == ModPowers.SOLDIER_BOY) return profile(SoldierBoyConfig.current());
        // Bombsight reuses the soldier boy config, so changing those levels changes both powers.
        if (power == ModPowers.BOMBSIGHT) return profile(SoldierBoyConfig.current());
        if (power == ModPowers.KIMIKO) return profile(KimikoConfig.current());
        if (power == ModPowers.BLOOD_MANIPULATION) return profile(BloodManipulationConfig.current());
        if (power == ModPowers.GRANITE_BLAST) return profile(GraniteBlastConfig.current());
        if (power == ModPowers.SUPER_SPEED) return profile(SuperSpeedConfig.current());
        if (power == ModPowers.BUTCHER) return profile(ButcherConfig.current());
        if (power == ModPowers.SUPER_STRENGTH) return profile(SuperStrengthConfig.current());
        if (power == ModPowers.STARLIGHT) return profile(StarlightConfig.current());
        if (power == ModPowers.HARPER) return profile(HarperConfig.current());
        if (power == ModPowers.COPY) return profile(CopyConfig.current());
        if (power == ModPowers.NECROMANCER) return profile(NecromancerConfig.current());
        if (power == ModPowers.BLACK_NOIR) return profile(BlackNoirConfig.current());
        // Translucent goes through its own builder because it is the only power whose profile sets
        // the two invisible levels.
        if (power == ModPowers.TRANSLUCENT) return translucent(TranslucentConfig.current());
        if (power == ModPowers.FATHER_SPEECH) return profile(FatherSpeechConfig.current());
        if (power == ModPowers.JETSTREAK) return profile(JetstreakConfig.current());
        if (power == ModPowers.LOVE_SAUSAGE) return profile(LoveSausageConfig.current());
        if (power == ModPowers.HUGHIE) return profile(HughieConfig.current());
        if (power == ModPowers.INTANGIBILITY) return profile(IntangibilityConfig.current());
        if (power == ModPowers.FIRECRACKER) return profile(FirecrackerConfig.current());
        if (power == ModPowers.SISTER_SAGE) return profile(SisterSageConfig.current());
        if (power == ModPowers.NAQIB) return profile(NaqibConfig.current());
        if (power == ModPowers.MALCHEMICAL) return profile(MalchemicalConfig.current());
        if (power == ModPowers.LAMPLIGHTER) return profile(LamplighterConfig.current());
        if (power == ModPowers.TERMITE) return profile(TermiteConfig.current());
        if (power == ModPowers.LITTLE_CRICKET) return profile(LittleCricketConfig.current());
        if (power == ModPowers.THE_SHIFTER) return profile(ShifterConfig.current());
        if (power == ModPowers.GOLDEN_BOY) return profile(GoldenBoyConfig.current());
        if (power == ModPowers.BLINDSPOT) return profile(BlindspotConfig.current());
        return Profile.NONE;
    }

    /**
     * Fixed profile: resistance 4, strength 4, regeneration 5 and no invisible levels.
     */
    private static Profile sixSeven() {
        return new Profile(4, 4, 5, 0, 0);
    }

    /**
     * Dispatches on the config's runtime type; each branch copies resistance, strength and
     * regeneration and leaves both invisible levels at 0. A config of an unlisted type, or null,
     * matches no instanceof check and yields NONE.
     */
    private static Profile profile(Object config) {
        if (config instanceof LaserConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof StormfrontConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof SoldierBoyConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof KimikoConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof BloodManipulationConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof GraniteBlastConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof SuperSpeedConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof ButcherConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof SuperStrengthConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof StarlightConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof HarperConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof CopyConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof NecromancerConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof BlackNoirConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof FatherSpeechConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof JetstreakConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof LoveSausageConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof HughieConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof IntangibilityConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof FirecrackerConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof SisterSageConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof NaqibConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof MalchemicalConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof LamplighterConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof TermiteConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof LittleCricketConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof ShifterConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        // For golden boy, durabilityLevel fills the resistance slot in place of a resistanceLevel
        // field.
        if (config instanceof GoldenBoyConfig c) return new Profile(c.durabilityLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        if (config instanceof BlindspotConfig c) return new Profile(c.resistanceLevel, c.strengthLevel, c.regenerationLevel, 0, 0);
        return Profile.NONE;
    }

    /**
     * Copies all five levels straight from the translucent config, including the two
     * invisible-state levels.
     */
    private static Profile translucent(TranslucentConfig config) {
        return new Profile(config.resistanceLevel, config.strengthLevel, config.regenerationLevel,
                config.invisibleResistanceLevel, config.invisibleStrengthLevel);
    }

    /**
     * Immutable set of five effect levels. The field order must match the constructor calls above,
     * because swapping two int arguments silently swaps the effects.
     */
    public record Profile(int resistanceLevel, int strengthLevel, int regenerationLevel,
                          int invisibleResistanceLevel, int invisibleStrengthLevel) {
        /**
         * Shared all-zero profile returned for unmapped powers and unmatched configs; it is
         * private but reachable from the enclosing class.
         */
        private static final Profile NONE = new Profile(0, 0, 0, 0, 0);
    }
}
