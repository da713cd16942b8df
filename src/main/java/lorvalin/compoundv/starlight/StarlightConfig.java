/*
 * Holds the tunable numbers for the Starlight power, read from and written to starlight.json in
 * the compoundv config folder through Gson. Only the non-transient fields go into the file. Gson
 * skips transient fields, so those keep their initializers or are recomputed inside validate()
 * from stored values. load() builds or parses an instance, validates it, publishes it as current()
 * and rewrites the file. save() validates again before every write, so both paths store the same
 * clamped values.
 */
package lorvalin.compoundv.starlight;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.LivePowerConfig;
import lorvalin.compoundv.power.PassiveEffectConfig;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * validate() passes the three effect levels through PassiveEffectConfig.level with these defaults.
 * current starts as a plain default instance, so current() returns usable values even before
 * load() runs.
 */
public final class StarlightConfig implements LivePowerConfig {public int resistanceLevel = 3;public int strengthLevel = 3;public int regenerationLevel = 2;private static final Gson GSON=new GsonBuilder().setPrettyPrinting().create();private static final Path PATH=FabricLoader.getInstance().getConfigDir().resolve("compoundv").resolve("starlight.json");private static StarlightConfig current=new StarlightConfig();
/**
 * validate() resets each of these stored values to its default unless it is finite and
 * non-negative. chargedLightDamageMultiplier also scales the transient flashMinimumDamage and
 * flashMaximumDamage.
 */
public double tapLightDamage = 25, chargedLightDamageMultiplier = 1, chargedExplosionRadius = 30, chargedExplosionCenterDamage = 40;
/**
 * validate() replaces zero or a negative value with 15.
 */
public int chargedExplosionExpansionTicks = 15;
/**
 * energyAbsorbRateMultiplier drives the two transient absorb rates. flightSpeed and
 * flightSlamDamage are copied into maximumFlightSpeed and landingSlamDamage, so those copies
 * always follow the stored values.
 */
public double energyAbsorbRateMultiplier = 1,flightSpeed=5,flightSlamDamage=10;public boolean redstoneDevicesReduceCost=true;public double empoweredSunlightEnergyPerSecond=10;
/**
 * These are never read from the file, but validate() still clamps them: maximumEnergy is forced to
 * at least 300, and passiveEnergyCap is held inside 0..maximumEnergy, so a cap of 500 becomes 300.
 */
public transient double maximumEnergy=300,passiveEnergyCap=100,passiveRechargePerSecond=1,hoverEnergyPerSecond=1,risingEnergyPerSecond=2,flightEnergyPerSecond=2,slamEnergyCost=10,absorbRadius=15,maximumFlightSpeed=5,landingSlamRadius=8,landingSlamDamage=10,landingSlamKnockback=1.65;
/**
 * validate() keeps absorbFlickerMaxTicks at least absorbFlickerMinTicks; a minimum of 2 with a
 * maximum of 1 ends as 2 and 2.
 */
public transient int absorbFlickerMinTicks = 2, absorbFlickerMaxTicks = 12, stunTicks = 30;
/**
 * validate() overwrites the first two with 2 and 30 times energyAbsorbRateMultiplier, so a
 * multiplier of 1.5 gives 3 and 45 per second.
 */
public transient double absorbEnergyPerBlockPerSecond=2,absorbMaximumEnergyPerSecond=30,glowstoneAbsorbEnergy=15,redstoneLampAbsorbEnergy=8,redstoneComponentAbsorbEnergy=4;
/**
 * validate() never lets this drop below 100 ticks.
 */
public transient int flashChargeTicks = 100;
/**
 * validate() recomputes the two damage values as 16 and 32 times chargedLightDamageMultiplier, and
 * raises the maximum cost to at least the minimum cost.
 */
public transient double flashMinimumEnergyCost=20,flashMaximumEnergyCost=60,flashMinimumDamage=16,flashMaximumDamage=32;
public transient double flashTapEnergyCost = 20;
/**
 * A cooldown of zero or less falls back to 10 ticks.
 */
public transient int flashTapCooldownTicks = 10;
/**
 * load() keeps defaults when the file is absent or parses to null. Keys missing from the file keep
 * their initializers, because Gson builds the object through the no-arg constructor. A stored
 * tapLightDamage of exactly 20 becomes 25, and an empoweredSunlightEnergyPerSecond of exactly 5
 * becomes 10. Any I/O or runtime error falls back to fresh defaults and leaves the file as it is.
 * The result always becomes current(); a loaded one is written back, so the file holds validated
 * values.
 */
public transient double flashTapDamage=25,flashTapRadius=5.1,flashTapDistance=2.2,flashChargedBaseEnergyCost=50,flashChargedMaximumEnergyCost=100,flashChargedRangeMultiplier=1.5,flashChargedSizeMultiplier=1.5;public transient int flashMinimumBlindnessTicks=40,flashMaximumBlindnessTicks=100;public transient double flashMinimumKnockback=.55,flashMaximumKnockback=1.55,flashRange=14,flashEndRadius=4;public transient double flightUpwardAcceleration=.18,hoverHeight=10,hoverDamping=.62;public static StarlightConfig load(){StarlightConfig config=new StarlightConfig();try{Files.createDirectories(PATH.getParent());if(Files.exists(PATH))try(Reader reader=Files.newBufferedReader(PATH,StandardCharsets.UTF_8)){StarlightConfig loaded=GSON.fromJson(reader,StarlightConfig.class);if(loaded!=null){if(loaded.tapLightDamage==20)loaded.tapLightDamage=25;if(loaded.empoweredSunlightEnergyPerSecond==5)loaded.empoweredSunlightEnergyPerSecond=10;config=loaded;}}config.validate();}catch(IOException|RuntimeException error){TheBoysMod.LOGGER.warn("Could not load Starlight configuration from {}. Using defaults.",PATH,error);config=new StarlightConfig();current=config;return config;}current=config;config.save();return config;}
/**
 * validate() runs in dependency order. Each multiplier and each minimum is settled before the
 * values derived from it, so no derived field sees a NaN or negative input. Paired maxima are
 * raised to their minima, and flashTapDamage, maximumFlightSpeed and landingSlamDamage are copied
 * from stored fields. flashTapRadius is kept at least 5.1, and hoverDamping ends inside 0..1.
 */
public static StarlightConfig current(){return current;}@Override public void validate(){resistanceLevel=PassiveEffectConfig.level(resistanceLevel,3);strengthLevel=PassiveEffectConfig.level(strengthLevel,3);regenerationLevel=PassiveEffectConfig.level(regenerationLevel,2);maximumEnergy=Math.max(300,validNonNegative(maximumEnergy,300));passiveEnergyCap=Math.max(0,Math.min(maximumEnergy,validNonNegative(passiveEnergyCap,100)));passiveRechargePerSecond=validNonNegative(passiveRechargePerSecond,1);hoverEnergyPerSecond=validNonNegative(hoverEnergyPerSecond,1);risingEnergyPerSecond=validNonNegative(risingEnergyPerSecond,2);flightEnergyPerSecond=validNonNegative(flightEnergyPerSecond,2);slamEnergyCost=validNonNegative(slamEnergyCost,10);absorbRadius=validNonNegative(absorbRadius,15);absorbFlickerMinTicks=validPositive(absorbFlickerMinTicks,2);absorbFlickerMaxTicks=Math.max(absorbFlickerMinTicks,validPositive(absorbFlickerMaxTicks,12));tapLightDamage=validNonNegative(tapLightDamage,25);chargedLightDamageMultiplier=validNonNegative(chargedLightDamageMultiplier,1);chargedExplosionRadius=validNonNegative(chargedExplosionRadius,30);chargedExplosionCenterDamage=validNonNegative(chargedExplosionCenterDamage,40);chargedExplosionExpansionTicks=validPositive(chargedExplosionExpansionTicks,15);energyAbsorbRateMultiplier=validNonNegative(energyAbsorbRateMultiplier,1);flightSpeed=validNonNegative(flightSpeed,5);flightSlamDamage=validNonNegative(flightSlamDamage,10);empoweredSunlightEnergyPerSecond=validNonNegative(empoweredSunlightEnergyPerSecond,10);absorbEnergyPerBlockPerSecond=2*energyAbsorbRateMultiplier;absorbMaximumEnergyPerSecond=30*energyAbsorbRateMultiplier;glowstoneAbsorbEnergy=validNonNegative(glowstoneAbsorbEnergy,15);redstoneLampAbsorbEnergy=validNonNegative(redstoneLampAbsorbEnergy,8);redstoneComponentAbsorbEnergy=validNonNegative(redstoneComponentAbsorbEnergy,4);flashChargeTicks=Math.max(100,validPositive(flashChargeTicks,100));flashMinimumEnergyCost=validNonNegative(flashMinimumEnergyCost,20);flashMaximumEnergyCost=Math.max(flashMinimumEnergyCost,validNonNegative(flashMaximumEnergyCost,60));flashMinimumDamage=16*chargedLightDamageMultiplier;flashMaximumDamage=32*chargedLightDamageMultiplier;flashTapEnergyCost=validNonNegative(flashTapEnergyCost,20);flashTapCooldownTicks=validPositive(flashTapCooldownTicks,10);flashTapDamage=tapLightDamage;flashTapRadius=Math.max(5.1,validNonNegative(flashTapRadius,5.1));flashTapDistance=validNonNegative(flashTapDistance,2.2);flashChargedBaseEnergyCost=validNonNegative(flashChargedBaseEnergyCost,50);flashChargedMaximumEnergyCost=Math.max(flashChargedBaseEnergyCost,validNonNegative(flashChargedMaximumEnergyCost,100));flashChargedRangeMultiplier=validNonNegative(flashChargedRangeMultiplier,1.5);flashChargedSizeMultiplier=validNonNegative(flashChargedSizeMultiplier,1.5);flashMinimumBlindnessTicks=validPositive(flashMinimumBlindnessTicks,40);flashMaximumBlindnessTicks=Math.max(flashMinimumBlindnessTicks,validPositive(flashMaximumBlindnessTicks,100));flashMinimumKnockback=validNonNegative(flashMinimumKnockback,.55);flashMaximumKnockback=Math.max(flashMinimumKnockback,validNonNegative(flashMaximumKnockback,1.55));flashRange=validNonNegative(flashRange,14);flashEndRadius=validNonNegative(flashEndRadius,4);maximumFlightSpeed=flightSpeed;landingSlamRadius=validNonNegative(landingSlamRadius,8);landingSlamDamage=flightSlamDamage;landingSlamKnockback=validNonNegative(landingSlamKnockback,1.65);stunTicks=validPositive(stunTicks,30);flightUpwardAcceleration=validNonNegative(flightUpwardAcceleration,.18);hoverHeight=validNonNegative(hoverHeight,10);hoverDamping=Math.max(0,Math.min(1,validNonNegative(hoverDamping,.62)));}
/**
 * save() logs a write failure and leaves the in-memory values as they are. validNonNegative
 * returns the fallback for NaN, infinities and negatives, so -3 becomes its default. validPositive
 * turns 0 or less into its fallback.
 */
@Override public void save(){validate();try{Files.createDirectories(PATH.getParent());try(Writer writer=Files.newBufferedWriter(PATH,StandardCharsets.UTF_8)){GSON.toJson(this,writer);}}catch(IOException error){TheBoysMod.LOGGER.warn("Could not save Starlight configuration to {}.",PATH,error);}}private static double validNonNegative(double value,double fallback){return Double.isFinite(value)&&value>=0?value:fallback;}private static double validRange(double value,double fallback,double minimum,double maximum){return Double.isFinite(value)&&value>=minimum&&value<=maximum?value:fallback;}private static int validPositive(int value,int fallback){return value>0?value:fallback;}}
