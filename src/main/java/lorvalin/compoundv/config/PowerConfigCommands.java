/*
 * Registers the "compound" and "grantpower" command trees and carries out their actions: reading,
 * setting and resetting configuration fields by reflection, assigning or clearing powers on
 * players and mobs, and a two-step reset of every setting. Setting subcommands are built once per
 * registry entry, and each resolves a name through that entry's settings map, parses the text by
 * the field's type or ConfigOptions annotation, then validates, saves and broadcasts. The
 * beamColor setting of "homelander" and "granite_blast" is stored in the caller's own power data
 * instead of the shared config, without the permission check. Global changes pass
 * ensureCanChangeGlobal first, and pending reset confirmations live in a shared concurrent map
 * keyed per command source.
 */
package lorvalin.compoundv.config;

import lorvalin.compoundv.harper.HarperManager;
import lorvalin.compoundv.laser.LaserColor;
import lorvalin.compoundv.passive.PassiveNetworking;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerHudNetworking;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.SafeModeNetworking;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;
import lorvalin.compoundv.power.mob.MobPowerManager;

import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;
import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1675;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2186;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3966;

public final class PowerConfigCommands {
	/**
	 * Window, in server ticks, during which repeating the reset command confirms the pending
	 * reset.
	 */
	private static final int RESET_CONFIRMATION_TICKS = 600;
	/**
	 * Maps a source key (the entity's identifier string, or "console:" plus the source name) to
	 * the tick at which its armed confirmation expires.
	 */
	private static final Map<String, Integer> RESET_CONFIRMATIONS = new ConcurrentHashMap<>();

	/**
	 * Each error type carries a translation key, so messages are localized on the client.
	 */
	private static final SimpleCommandExceptionType UNKNOWN_SETTING = new SimpleCommandExceptionType(class_2561.method_43471("command.compoundv.error.unknown_setting"));
	private static final SimpleCommandExceptionType INVALID_VALUE = new SimpleCommandExceptionType(class_2561.method_43471("command.compoundv.error.invalid_value"));
	private static final SimpleCommandExceptionType NO_PERMISSION = new SimpleCommandExceptionType(class_2561.method_43471("command.compoundv.error.no_permission"));
	private static final SimpleCommandExceptionType UNKNOWN_POWER = new SimpleCommandExceptionType(class_2561.method_43471("command.compoundv.error.unknown_power"));
	private static final SimpleCommandExceptionType NOT_BEAM_POWER = new SimpleCommandExceptionType(class_2561.method_43471("command.compoundv.error.no_beam_color"));
	private static final SimpleCommandExceptionType NO_LOOKED_AT_ENTITY = new SimpleCommandExceptionType(class_2561.method_43471("command.compoundv.error.no_looked_at_entity"));

	private PowerConfigCommands() {
	}

	/**
	 * The tree is rebuilt from the current PowerConfigRegistry entries every time the registration
	 * callback fires.
	 */
	public static void register() {
		CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
			LiteralArgumentBuilder<class_2168> root = class_2170.method_9247("compound");
			// The permission requirement hides this node at parse time, and resetAllConfigurations
			// checks it again before acting.
			root.then(class_2170.method_9247("reset")
				.requires(source -> source.method_9259(2))
				.executes(context -> resetAllConfigurations(context.getSource())));
			// This branch has no requires clause, so "get" works for any source while "reset" and
			// "set" check permission inside their handlers.
			root.then(class_2170.method_9247("activePower")
				.then(class_2170.method_9244("targets", class_2186.method_9308())
					.then(class_2170.method_9247("get")
						.executes(context -> getActivePower(context.getSource(), class_2186.method_9312(context, "targets"))))
					.then(class_2170.method_9247("reset")
						.executes(context -> resetActivePower(context.getSource(), class_2186.method_9312(context, "targets"))))
					.then(class_2170.method_9247("set")
						.then(class_2170.method_9244("power", StringArgumentType.word())
							.suggests((context, builder) -> {
								// Only the id path is suggested; power() adds the "compoundv:"
								// namespace back when the typed id has none.
								PowerRegistry.obtainableValues().forEach(power -> builder.suggest(power.getId().method_12832()));
								return builder.buildFuture();
							})
							.executes(context -> setActivePower(context.getSource(), class_2186.method_9312(context, "targets"), StringArgumentType.getString(context, "power")))))));
			// One literal per registry entry; the suggested setting names come from its settings
			// map, but any word parses here and unknown names fail later in setting().
			for (PowerConfigRegistry.Entry entry : PowerConfigRegistry.entries()) {
				root.then(class_2170.method_9247(entry.powerId())
					.then(class_2170.method_9244("setting", StringArgumentType.word())
						.suggests((context, builder) -> {
							entry.settings().keySet().forEach(builder::suggest);
							return builder.buildFuture();
						})
						.then(class_2170.method_9247("get")
							.executes(context -> get(context.getSource(), entry, StringArgumentType.getString(context, "setting"))))
						.then(class_2170.method_9247("reset")
							.executes(context -> reset(context.getSource(), entry, StringArgumentType.getString(context, "setting"))))
						.then(class_2170.method_9247("set")
							.then(class_2170.method_9244("value", StringArgumentType.word())
								.suggests((context, builder) -> suggestValues(entry, StringArgumentType.getString(context, "setting"), builder))
								.executes(context -> set(context.getSource(), entry, StringArgumentType.getString(context, "setting"), StringArgumentType.getString(context, "value")))))));
			}
			dispatcher.register(root);
			// Without a targets argument the executing player becomes the only target.
			dispatcher.register(class_2170.method_9247("grantpower")
				.requires(source -> source.method_9259(2))
				.then(class_2170.method_9247("random")
					.executes(context -> grantPower(context.getSource(), "random", List.of(context.getSource().method_44023())))
					.then(class_2170.method_9244("targets", class_2186.method_9306())
						.executes(context -> grantPower(context.getSource(), "random", class_2186.method_9317(context, "targets")))))
				.then(class_2170.method_9244("power", StringArgumentType.string())
					.suggests((context, builder) -> {
						builder.suggest("none");
						builder.suggest("random");
						PowerRegistry.obtainableValues().forEach(power -> builder.suggest(power.getId().method_12832()));
						return builder.buildFuture();
					})
					.executes(context -> grantPower(context.getSource(), StringArgumentType.getString(context, "power"), List.of(context.getSource().method_44023())))
					.then(class_2170.method_9244("targets", class_2186.method_9306())
						.executes(context -> grantPower(context.getSource(), StringArgumentType.getString(context, "power"), class_2186.method_9317(context, "targets"))))));
		});
	}

	/**
	 * Two-step reset of every setting; the caller must hold permission level 2.
	 */
	private static int resetAllConfigurations(class_2168 source) throws CommandSyntaxException {
		ensureCanChangeGlobal(source);
		// Entity sources are keyed by their identifier string, so the same player confirms from
		// any position; the console falls back to its name.
		String confirmationKey = source.method_9228() == null ? "console:" + source.method_9214() : source.method_9228().method_5845();
		int now = source.method_9211().method_3780();
		// Removing the entry consumes it: a confirmation can be used only once, and an expired one
		// is dropped and armed again below. Example: armed at tick 1000, it expires at 1600; a
		// repeat at 1500 resets, while one at 1700 re-arms until 2300.
		Integer expiresAt = RESET_CONFIRMATIONS.remove(confirmationKey);
		// The first call only arms a confirmation; repeating it before expiry performs the reset.
		if (expiresAt == null || expiresAt < now) {
			RESET_CONFIRMATIONS.put(confirmationKey, now + RESET_CONFIRMATION_TICKS);
			class_2561 warning = class_2561.method_43471("command.compoundv.reset.warning.prefix")
				.method_27692(class_124.field_1054)
				.method_10852(class_2561.method_43471("command.compoundv.reset.warning.all").method_27695(class_124.field_1067, class_124.field_1061))
				.method_10852(class_2561.method_43471("command.compoundv.reset.warning.suffix").method_27692(class_124.field_1054));
			source.method_9226(() -> warning, false);
			// Returning 0 signals that nothing changed yet.
			return 0;
		}
		try {
			// The number of settings restored becomes the command result.
			int resetSettings = PowerConfigRegistry.resetAllToDefaults();
			syncGeneralConfigClients(source);
			source.method_9226(() -> class_2561.method_43469("command.compoundv.reset.success", resetSettings), true);
			return resetSettings;
		} catch (IllegalStateException exception) {
			throw INVALID_VALUE.create();
		}
	}

	/**
	 * Resolves the power once before the loop, so an unknown id fails before any target changes,
	 * except for "random", which draws separately per target. Each player or mob loses its
	 * previous powers before the new grant; entities of any other kind are skipped, and the result
	 * counts only grants that succeeded.
	 */
	private static int grantPower(class_2168 source, String rawPowerId, Collection<? extends class_1297> targets) throws CommandSyntaxException {
		ensureCanChangeGlobal(source);
		if (rawPowerId.equalsIgnoreCase("none")) return resetEntityPowers(source, targets);
		boolean random = rawPowerId.equalsIgnoreCase("random");
		Power selected = random ? null : power(rawPowerId);
		int changed = 0;
		int grantedMobCount = 0;
		// More than eight targets counts as a bulk grant, which staggers combat activation.
		boolean bulkGrant = targets.size() > 8;
		for (class_1297 target : targets) {
			if (target instanceof class_3222 player) {
				Power grant = random ? randomPlayerPower(player) : selected;
				if (grant == null) continue;
				PowerManager.revokeAll(player);
				if (PowerManager.grant(player, grant)) changed++;
			} else if (target instanceof class_1308 mob) {
				Power grant = random ? randomMobPower(mob) : selected;
				// Mobs only receive powers that MobPowerBehaviorRegistry reports as supported;
				// others are skipped before their existing powers are revoked.
				if (grant == null || !MobPowerBehaviorRegistry.isSupportedAssignment(grant)) continue;
				MobPowerManager.revokeAll(mob);
				if (MobPowerManager.grant(mob, grant)) {
					changed++;
					if (bulkGrant) {
						// Small jitter avoids activating all granted mobs in the same tick.
						MobPowerManager.deferCombatActivation(mob, 1 + (grantedMobCount % 60));
						// The counter advances only for granted mobs, so delays run 1, 2, …, 60
						// and the 61st mob wraps back to 1.
						grantedMobCount++;
					}
				}
			}
		}
		// Copied into an effectively final local so the feedback lambda can capture it.
		int changedCount = changed;
		if (random)
			source.method_9226(() -> class_2561.method_43469("command.compoundv.power.set_random", changedCount), true);
		else
			source.method_9226(() -> class_2561.method_43469("command.compoundv.power.set_entities", changedCount, class_2561.method_43471(selected.getTranslationKey())), true);
		return changed;
	}

	/**
	 * Counts only entities whose revokeAll reports a change, so targets without a power add
	 * nothing.
	 */
	private static int resetEntityPowers(class_2168 source, Collection<? extends class_1297> targets) {
		int changed = 0;
		for (class_1297 target : targets) {
			if (target instanceof class_3222 player && PowerManager.revokeAll(player)) changed++;
			else if (target instanceof class_1308 mob && MobPowerManager.revokeAll(mob)) changed++;
		}
		int changedCount = changed;
		source.method_9226(() -> class_2561.method_43469("command.compoundv.power.reset_entities", changedCount), true);
		return changed;
	}

	/**
	 * Picks uniformly with the player's own random source; an empty pool yields null and
	 * grantPower skips that player.
	 */
	private static Power randomPlayerPower(class_3222 player) {
		List<Power> pool = PowerRegistry.obtainableValues();
		return pool.isEmpty() ? null : pool.get(player.method_6051().method_43048(pool.size()));
	}

	/**
	 * Draws only from powers that mobs support, so the random pick never fails the later
	 * supported-assignment check.
	 */
	private static Power randomMobPower(class_1308 mob) {
		List<Power> pool = new ArrayList<>();
		for (Power candidate : PowerRegistry.obtainableValues()) if (MobPowerBehaviorRegistry.isSupportedAssignment(candidate)) pool.add(candidate);
		return pool.isEmpty() ? null : pool.get(mob.method_6051().method_43048(pool.size()));
	}

	/**
	 * Applies the color to the calling player alone.
	 */
	private static int setCurrentBeamColor(class_2168 source, String rawColor) throws CommandSyntaxException {
		class_3222 player = source.method_44023();
		return setBeamColor(source, rawColor, List.of(player));
	}

	/**
	 * The color is parsed before the loop, so an invalid name fails before any entity changes.
	 * Granite Blast users get the granite color and Laser Eyes or Heat Vision users get the laser
	 * color; other entities, and mobs without power data, are skipped. If nothing changed, the
	 * command fails with the no-beam-color error.
	 */
	private static int setBeamColor(class_2168 source, String rawColor, Collection<? extends class_1297> targets) throws CommandSyntaxException {
		String color = parseBeamColor(rawColor);
		int changed = 0;
		for (class_1297 entity : targets) {
			if (!(entity instanceof class_1309 living)) continue;
			Power activePower = activePower(living);
			if (activePower != null && PowerRegistry.samePower(activePower.getId(), ModPowers.GRANITE_BLAST.getId())) {
				if (living instanceof class_3222 player) PowerManager.getData(player).setGraniteColor(color);
				else if (living instanceof class_1308 mob && MobPowerManager.getData(mob) != null) MobPowerManager.getData(mob).setGraniteColor(color);
				else continue;
				changed++;
				source.method_9226(() -> class_2561.method_43469("command.compoundv.beam_color.granite_set", living.method_5476(), color), false);
			} else if (activePower != null && (PowerRegistry.samePower(activePower.getId(), ModPowers.LASER_EYES.getId())
				|| PowerRegistry.samePower(activePower.getId(), ModPowers.HEAT_VISION.getId()))) {
				if (living instanceof class_3222 player) PowerManager.getData(player).setLaserColor(color);
				else if (living instanceof class_1308 mob && MobPowerManager.getData(mob) != null) MobPowerManager.getData(mob).setLaserColor(color);
				else continue;
				changed++;
				source.method_9226(() -> class_2561.method_43469("command.compoundv.beam_color.laser_set", living.method_5476(), color), false);
			}
		}
		if (changed == 0) throw NOT_BEAM_POWER.create();
		return changed;
	}

	/**
	 * Players are checked through HarperManager's effective power and mobs through their active
	 * power; any other living entity counts as having none.
	 */
	private static Power activePower(class_1309 entity) {
		if (entity instanceof class_3222 player) return HarperManager.getEffectivePower(player);
		if (entity instanceof class_1308 mob) return MobPowerManager.getActivePower(mob);
		return null;
	}

	/**
	 * Picks the living entity under the player's crosshair within 64 blocks.
	 */
	private static class_1309 findLookedAtEntity(class_2168 source) throws CommandSyntaxException {
		class_3222 player = source.method_44023();
		double range = 64.0;
		class_243 start = player.method_5836(1.0F);
		class_243 direction = player.method_5828(1.0F);
		class_243 end = start.method_1019(direction.method_1021(range));
		// The entity search is capped at the squared distance to where a block raycast of the same
		// range ends, so an entity beyond the first block in the line of sight is not returned.
		double maximumDistanceSquared = start.method_1025(player.method_5745(range, 1.0F, false).method_17784());
		// The box spans the player's bounds swept along the full look vector and grown by one
		// block, covering every candidate along the ray.
		class_238 searchBox = player.method_5829().method_18804(direction.method_1021(range)).method_1014(1.0);
		class_3966 hit = class_1675.method_18075(player, start, end, searchBox, entity -> entity instanceof class_1309 && entity.method_5805() && !entity.method_7325(), maximumDistanceSquared);
		if (hit != null && hit.method_17782() instanceof class_1309 living) return living;
		throw NO_LOOKED_AT_ENTITY.create();
	}

	/**
	 * Input is lowercased and hyphens become underscores before matching LaserColor names, so
	 * "Dark-Red" is compared as "dark_red"; the canonical color name is returned.
	 */
	private static String parseBeamColor(String rawColor) throws CommandSyntaxException {
		String normalized = rawColor == null ? "" : rawColor.toLowerCase(Locale.ROOT).replace('-', '_');
		for (LaserColor color : LaserColor.values())
			if (color.colorName().equals(normalized)) return color.colorName();
		throw INVALID_VALUE.create();
	}

	/**
	 * Reports each target's power, V amount and toxicity as percentages, with no permission check;
	 * the result is the number of targets listed.
	 */
	private static int getActivePower(class_2168 source, Collection<class_3222> targets) {
		for (class_3222 target : targets) {
			Power power = PowerManager.getActivePower(target);
			PlayerPowerData powerData = PowerManager.getData(target);
			class_2561 powerName = power == null ? class_2561.method_43471("command.compoundv.power.none") : class_2561.method_43471(power.getTranslationKey());
			source.method_9226(() -> class_2561.method_43469("command.compoundv.power.current", target.method_5476(), powerName,
				formatPercent(VSystemManager.getVAmount(powerData)), formatPercent(VSystemManager.getTotalToxicity(target))), false);
		}
		return targets.size();
	}

	/** Clamps to 0-100 and formats whole values without a decimal. */
	private static String formatPercent(double value) {
		// Non-finite input shows as 0 and the rest is clamped, so 150 shows "100" and 42.25 shows
		// "42.3".
		double percent = Double.isFinite(value) ? Math.max(0.0, Math.min(100.0, value)) : 0.0;
		// The tolerance lets values such as 41.9999999 print as "42" instead of "42.0".
		if (Math.abs(percent - Math.rint(percent)) < 1.0e-6) return Long.toString(Math.round(percent));
		return String.format(Locale.ROOT, "%.1f", percent);
	}

	/**
	 * The result counts only players whose powers were actually revoked.
	 */
	private static int resetActivePower(class_2168 source, Collection<class_3222> targets) throws CommandSyntaxException {
		ensureCanChangeGlobal(source);
		int changed = 0;
		for (class_3222 target : targets)
			if (PowerManager.revokeAll(target)) changed++;
		int changedCount = changed;
		source.method_9226(() -> class_2561.method_43469("command.compoundv.power.reset", changedCount), true);
		return changed;
	}

	/**
	 * Every target is revoked and then granted; the reported count is the number of targets,
	 * whatever each grant returns.
	 */
	private static int setActivePower(class_2168 source, Collection<class_3222> targets, String powerId) throws CommandSyntaxException {
		ensureCanChangeGlobal(source);
		Power power = power(powerId);
		for (class_3222 target : targets) {
			PowerManager.revokeAll(target);
			PowerManager.grant(target, power);
		}
		source.method_9226(() -> class_2561.method_43469("command.compoundv.power.set", targets.size(), class_2561.method_43471(power.getTranslationKey())), true);
		return targets.size();
	}

	/**
	 * Bare ids get the "compoundv" namespace, so "laser_eyes" becomes "compoundv:laser_eyes". An
	 * unparsable id, an unknown id and a power hidden from acquisition all fail with the same
	 * error.
	 */
	private static Power power(String rawId) throws CommandSyntaxException {
		class_2960 id = class_2960.method_12829(rawId.contains(":") ? rawId : "compoundv:" + rawId);
		Power power = id == null ? null : PowerRegistry.get(id);
		if (power == null || power.isHiddenFromAcquisition()) throw UNKNOWN_POWER.create();
		return power;
	}

	/**
	 * For a personal beamColor, only the caller's stored color is cleared, with no permission
	 * check, and the reported value is the config fallback. Otherwise the field returns to its
	 * default, then the config is validated, saved and broadcast.
	 */
	private static int reset(class_2168 source, PowerConfigRegistry.Entry entry, String setting) throws CommandSyntaxException {
		Field field = setting(entry, setting);
		if (isPersonalBeamColor(entry, setting)) {
			if (entry.powerId().equals("granite_blast")) PowerManager.getData(source.method_44023()).resetGraniteColor();
			else PowerManager.getData(source.method_44023()).resetLaserColor();
			// For "homelander" this field is laserBeamColor, resolved through settingName.
			String value = LaserColor.fromName((String) readField(field, entry.config())).colorName();
			source.method_9226(() -> class_2561.method_43469("command.compoundv.setting.reset", entry.powerId() + ".beamColor", value), false);
			return 1;
		}
		ensureCanChangeGlobal(source);
		try {
			// mobPowerChance is restored from the config's internal chance rather than from the
			// defaults object.
			if (entry.config() instanceof MobPowersConfig mobConfig && setting.equals("mobPowerChance")) {
				field.set(entry.config(), mobConfig.internalMobPowerChance);
			} else {
				field.set(entry.config(), field.get(entry.defaults()));
			}
			entry.config().validate();
			entry.config().save();
			if (entry.config() instanceof GeneralConfig) syncGeneralConfigClients(source);
			PassiveNetworking.sendAll(source.method_9211());
			// Read back after validate and save, so the message shows the value that was stored.
			Object value = field.get(entry.config());
			source.method_9226(() -> class_2561.method_43469("command.compoundv.setting.reset", entry.powerId() + "." + setting, formatValue(value)), true);
			return 1;
		} catch (IllegalAccessException exception) {
			throw INVALID_VALUE.create();
		}
	}

	/**
	 * A personal beamColor reports the caller's stored color, or the config value when the caller
	 * has none.
	 */
	private static int get(class_2168 source, PowerConfigRegistry.Entry entry, String setting) throws CommandSyntaxException {
		Field field = setting(entry, setting);
		if (isPersonalBeamColor(entry, setting)) {
			String fallback = LaserColor.fromName((String) readField(field, entry.config())).colorName();
			String value = entry.powerId().equals("granite_blast")
				? PowerManager.getData(source.method_44023()).getGraniteColor(fallback)
				: PowerManager.getData(source.method_44023()).getLaserColor(fallback);
			source.method_9226(() -> class_2561.method_43469("command.compoundv.setting.get", entry.powerId() + ".beamColor", value), false);
			return 1;
		}
		try {
			Object value = field.get(entry.config());
			source.method_9226(() -> class_2561.method_43469("command.compoundv.setting.get", entry.powerId() + "." + setting, formatValue(value)), false);
			return 1;
		} catch (IllegalAccessException exception) {
			throw UNKNOWN_SETTING.create();
		}
	}

	private static int set(class_2168 source, PowerConfigRegistry.Entry entry, String setting, String rawValue) throws CommandSyntaxException {
		Field field = setting(entry, setting);
		if (isPersonalBeamColor(entry, setting)) {
			// Parsing through the config field means its ConfigOptions annotation limits which
			// colors the caller may store.
			String value = (String) parse(field, rawValue);
			if (entry.powerId().equals("granite_blast")) PowerManager.getData(source.method_44023()).setGraniteColor(value);
			else PowerManager.getData(source.method_44023()).setLaserColor(value);
			source.method_9226(() -> class_2561.method_43469("command.compoundv.setting.set", entry.powerId() + ".beamColor", value), false);
			return 1;
		}
		ensureCanChangeGlobal(source);
		try {
			// Parsing happens before the field is written, so a malformed number raises
			// NumberFormatException first, which becomes INVALID_VALUE below.
			field.set(entry.config(), parse(field, rawValue));
			entry.config().validate();
			entry.config().save();
			// Changes to GeneralConfig push HUD and safe-mode state to every online player; every
			// config change sends passive data to all players.
			if (entry.config() instanceof GeneralConfig) syncGeneralConfigClients(source);
			PassiveNetworking.sendAll(source.method_9211());
			Object savedValue = field.get(entry.config());
			source.method_9226(() -> class_2561.method_43469("command.compoundv.setting.set", entry.powerId() + "." + setting, formatValue(savedValue)), true);
			return 1;
		} catch (IllegalAccessException | NumberFormatException exception) {
			throw INVALID_VALUE.create();
		}
	}

	/**
	 * Resends the active-power HUD and the safe-mode sync to each player currently online.
	 */
	private static void syncGeneralConfigClients(class_2168 source) {
		source.method_9211().method_3760().method_14571().forEach(player -> {
			PowerHudNetworking.sendActivePower(player);
			SafeModeNetworking.sendSync(player);
		});
	}

	/**
	 * Looks up the mapped name, so a personal beamColor on "homelander" resolves to the
	 * laserBeamColor field.
	 */
	private static Field setting(PowerConfigRegistry.Entry entry, String name) throws CommandSyntaxException {
		Field field = entry.settings().get(settingName(entry, name));
		if (field == null) throw UNKNOWN_SETTING.create();
		return field;
	}

	/** Homelander's personal beamColor falls back to the global laserBeamColor setting. */
	private static String settingName(PowerConfigRegistry.Entry entry, String name) {
		return isPersonalBeamColor(entry, name) && entry.powerId().equals("homelander") ? "laserBeamColor" : name;
	}

	/**
	 * True only for the exact setting "beamColor" on the two entries whose color is stored per
	 * player.
	 */
	private static boolean isPersonalBeamColor(PowerConfigRegistry.Entry entry, String setting) {
		return ((entry.powerId().equals("homelander") || entry.powerId().equals("granite_blast")) && setting.equals("beamColor"));
	}

	/**
	 * Requires permission level 2 for any change to shared state.
	 */
	private static void ensureCanChangeGlobal(class_2168 source) throws CommandSyntaxException {
		if (!source.method_9259(2)) throw NO_PERMISSION.create();
	}

	/**
	 * Turns a reflection failure into the invalid-value command error.
	 */
	private static Object readField(Field field, Object target) throws CommandSyntaxException {
		try {
			return field.get(target);
		} catch (IllegalAccessException exception) {
			throw INVALID_VALUE.create();
		}
	}

	/**
	 * Suggests the annotated options, or true and false for boolean fields; other types and
	 * unknown settings get no suggestions.
	 */
	private static CompletableFuture<Suggestions> suggestValues(PowerConfigRegistry.Entry entry, String setting, SuggestionsBuilder builder) {
		Field field = entry.settings().get(settingName(entry, setting));
		if (field != null) {
			ConfigOptions options = field.getAnnotation(ConfigOptions.class);
			if (options != null)
				for (String option : options.value()) builder.suggest(option);
			else if (field.getType() == boolean.class) {
				builder.suggest("true");
				builder.suggest("false");
			}
		}
		return builder.buildFuture();
	}

	/**
	 * Annotated options match without regard to case but return the annotation's own spelling.
	 * Booleans accept only true or false, numbers use the standard parsers, and arrays go through
	 * arrayEntries; any other field type is rejected.
	 */
	private static Object parse(Field field, String value) throws CommandSyntaxException {
		Class<?> type = field.getType();
		ConfigOptions options = field.getAnnotation(ConfigOptions.class);
		if (options != null) {
			for (String option : options.value()) if (option.equalsIgnoreCase(value)) return option;
			throw INVALID_VALUE.create();
		}
		if (type == boolean.class) {
			String normalized = value.toLowerCase(Locale.ROOT);
			if (!normalized.equals("true") && !normalized.equals("false")) throw INVALID_VALUE.create();
			return Boolean.parseBoolean(normalized);
		} else if (type == int.class) return Integer.parseInt(value);
		else if (type == double.class) return Double.parseDouble(value);
		else if (type == float.class) return Float.parseFloat(value);
		else if (type == String.class) return value;
		else if (type == int[].class) {
			String[] entries = arrayEntries(value);
			int[] parsed = new int[entries.length];
			for (int index = 0; index < entries.length; index++) parsed[index] = Integer.parseInt(entries[index]);
			return parsed;
		} else if (type == double[].class) {
			String[] entries = arrayEntries(value);
			double[] parsed = new double[entries.length];
			for (int index = 0; index < entries.length; index++) parsed[index] = Double.parseDouble(entries[index]);
			return parsed;
		}
		throw INVALID_VALUE.create();
	}

	/**
	 * Optional surrounding brackets are dropped and entries split on commas and trimmed, so "[1,
	 * 2,3]" gives "1", "2" and "3". Blank content fails, and an empty entry such as the middle of
	 * "1,,2" fails later in number parsing.
	 */
	private static String[] arrayEntries(String value) throws CommandSyntaxException {
		String normalized = value.trim();
		if (normalized.startsWith("[") && normalized.endsWith("]"))
			normalized = normalized.substring(1, normalized.length() - 1);
		if (normalized.isBlank()) throw INVALID_VALUE.create();
		return Arrays.stream(normalized.split(",")).map(String::trim).toArray(String[]::new);
	}

	/**
	 * Arrays print without spaces, as "[1,2,3]", a form that set accepts back unchanged.
	 */
	private static String formatValue(Object value) {
		if (value instanceof int[] entries) return Arrays.toString(entries).replace(" ", "");
		if (value instanceof double[] doubleEntries) return Arrays.toString(doubleEntries).replace(" ", "");
		return String.valueOf(value);
	}
}
