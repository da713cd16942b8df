/*
 * Builds the fixed list of power config definitions and, in loadAll, runs each definition's loader
 * in list order. Each result is stored by id and registered with PowerConfigRegistry under its
 * file name. A ConfigDefaultsManager gets the whole definition list before any loader runs, and
 * gets the registry's entries after every config is registered, so all loading happens between
 * those two calls. Callers receive an immutable LoadedConfigs map and fetch a config by id
 * together with its expected class.
 */
package lorvalin.compoundv.config;

import lorvalin.compoundv.blacknoir.BlackNoirConfig;
import lorvalin.compoundv.blindspot.BlindspotConfig;
import lorvalin.compoundv.blood.BloodManipulationConfig;
import lorvalin.compoundv.butcher.ButcherConfig;
import lorvalin.compoundv.copy.CopyConfig;
import lorvalin.compoundv.deep.DeepConfig;
import lorvalin.compoundv.dragon.DragonOverhaulConfig;
import lorvalin.compoundv.firecracker.FirecrackerConfig;
import lorvalin.compoundv.flight.FlightConfig;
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
import lorvalin.compoundv.shifter.ShifterConfig;
import lorvalin.compoundv.sistersage.SisterSageConfig;
import lorvalin.compoundv.soldierboy.SoldierBoyConfig;
import lorvalin.compoundv.speed.SuperSpeedConfig;
import lorvalin.compoundv.starlight.StarlightConfig;
import lorvalin.compoundv.stealth.StealthDecoyConfig;
import lorvalin.compoundv.stormfront.StormfrontConfig;
import lorvalin.compoundv.strength.SuperStrengthConfig;
import lorvalin.compoundv.termite.TermiteConfig;
import lorvalin.compoundv.translucent.TranslucentConfig;

import java.nio.file.Path;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import net.fabricmc.loader.api.FabricLoader;
import net.fabricmc.loader.api.Version;

/** Loads every split power config and owns migration and reset discovery. */
public final class ManagedConfigCatalog {
	/**
	 * Order matters, since loadAll loads and registers in this order and the registry keeps it.
	 * Ids must be unique: both the loaded map and the registry key by id, so a repeat would
	 * replace the earlier config. Trailing names are legacy file names, for example
	 * laser_eyes.json and lasers.json for homelander. The id need not match the file stem, as
	 * the_deep uses deep.json.
	 */
	private static final List<Definition> DEFINITIONS = List.of(
			definition("dragon", "dragon.json", DragonOverhaulConfig::load),
			definition("flight", "flight.json", FlightConfig::load),
			definition("homelander", "homelander.json", LaserConfig::load, "laser_eyes.json", "lasers.json"),
			definition("a_train", "a_train.json", SuperSpeedConfig::load, "super_speed.json"),
			definition("queen_maeve", "queen_maeve.json", SuperStrengthConfig::load, "super_strength.json"),
			definition("oh_father", "oh_father.json", FatherSpeechConfig::load, "father_speech.json"),
			definition("granite_blast", "granite_blast.json", GraniteBlastConfig::load),
			definition("stormfront", "stormfront.json", StormfrontConfig::load),
			definition("starlight", "starlight.json", StarlightConfig::load),
			definition("black_noir", "black_noir.json", BlackNoirConfig::load),
			definition("soldier_boy", "soldier_boy.json", SoldierBoyConfig::load),
			definition("butcher", "butcher.json", ButcherConfig::load),
			definition("translucent", "translucent.json", TranslucentConfig::load),
			definition("necromancer", "necromancer.json", NecromancerConfig::load),
			definition("kimiko", "kimiko.json", KimikoConfig::load),
			definition("jetstreak", "jetstreak.json", JetstreakConfig::load),
			definition("harper", "harper.json", HarperConfig::load),
			definition("copy", "copy.json", CopyConfig::load),
			definition("blood_manipulation", "blood_manipulation.json", BloodManipulationConfig::load),
			definition("love_sausage", "love_sausage.json", LoveSausageConfig::load),
			definition("hughie", "hughie.json", HughieConfig::load),
			definition("intangibility", "intangibility.json", IntangibilityConfig::load),
			definition("the_deep", "deep.json", DeepConfig::load),
			definition("firecracker", "firecracker.json", FirecrackerConfig::load),
			definition("sister_sage", "sister_sage.json", SisterSageConfig::load),
			definition("naqib", "naqib.json", NaqibConfig::load),
			definition("malchemical", "malchemical.json", MalchemicalConfig::load),
			definition("lamplighter", "lamplighter.json", LamplighterConfig::load),
			definition("termite", "termite.json", TermiteConfig::load),
			definition("little_cricket", "little_cricket.json", LittleCricketConfig::load),
			definition("the_shifter", "the_shifter.json", ShifterConfig::load),
			definition("golden_boy", "golden_boy.json", GoldenBoyConfig::load),
			definition("blindspot", "blindspot.json", BlindspotConfig::load),
			definition("stealth_decoys", "stealth_decoys.json", StealthDecoyConfig::load),
			definition("v_system", "v_system.json", VSystemConfig::load),
			definition("mobpowers", "mobpowers.json", MobPowersConfig::load),
			definition("general", "general.json", GeneralConfig::load,
					"uncontrolled_activation.json", "beam_clash.json")
	);

	private ManagedConfigCatalog() {
	}

	public static LoadedConfigs loadAll() {
		FabricLoader loader = FabricLoader.getInstance();
		// This is the same compoundv folder that MobPowersConfig and VSystemConfig resolve their
		// own files against.
		Path configDirectory = loader.getConfigDir().resolve("compoundv");
		// If the compoundv mod container is absent, loading stops here with an
		// IllegalStateException, before prepare or any loader runs.
		Version installedVersion = loader.getModContainer("compoundv")
				.orElseThrow(() -> new IllegalStateException("Missing Compound V mod metadata"))
				.getMetadata()
				.getVersion();
		// prepare receives every definition, legacy names included, before any loader reads its
		// file.
		ConfigDefaultsManager migration = new ConfigDefaultsManager(configDirectory, installedVersion);
		migration.prepare(DEFINITIONS);
		// The LinkedHashMap keeps definition order while it fills, but the Map.copyOf result at
		// the end has no specified iteration order.
		Map<String, LivePowerConfig> loaded = new LinkedHashMap<>();
		for (Definition definition : DEFINITIONS) {
			// The same instance is stored here and in the registry, so edits made through either
			// are shared. MobPowersConfig and VSystemConfig, for example, also save after a
			// successful load.
			LivePowerConfig config = definition.loader().get();
			loaded.put(definition.id(), config);
			PowerConfigRegistry.register(definition.id(), definition.fileName(), config);
		}
		// finish receives the registry's live values view only after every definition is
		// registered.
		migration.finish(PowerConfigRegistry.entries());
		// Map.copyOf makes the result unmodifiable and throws on a null value, so every loader
		// must return a non-null config.
		return new LoadedConfigs(Map.copyOf(loaded));
	}

	private static Definition definition(String id, String fileName,
										 Supplier<? extends LivePowerConfig> loader,
										 String... legacyFileNames) {
		return new Definition(id, fileName, List.of(legacyFileNames), loader);
	}

	/**
	 * Describes one managed file: its id, current file name, older file names, and the static
	 * loader that produces the live config.
	 */
	public record Definition(
			String id,
			String fileName,
			List<String> legacyFileNames,
			Supplier<? extends LivePowerConfig> loader
	) {
	}

	public record LoadedConfigs(Map<String, LivePowerConfig> configs) {
		/**
		 * An unknown id yields null, which isInstance rejects, so both a missing id and a wrong
		 * type end in IllegalArgumentException rather than a null return.
		 */
		@SuppressWarnings("unchecked")
		public <T extends LivePowerConfig> T get(String id, Class<T> type) {
			LivePowerConfig config = this.configs.get(id);
			if (!type.isInstance(config)) {
				throw new IllegalArgumentException("Missing managed config " + id + " of type " + type.getName());
			}
			return type.cast(config);
		}
	}
}
