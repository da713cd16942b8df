/*
 * Keeps one State per entity UUID for the golden_boy power and drives its fiery aura, fire bolts,
 * flame streams and self-detonation for players and mobs. Players are ticked from the end of each
 * server tick; mobs only advance when something calls tickMob. The aura is on whenever the manual
 * toggle or the flight flag is set, and while on it damages touching living entities in periodic
 * pulses. Fire generation starts as a held press: releasing before the hold threshold fires a
 * bolt, and holding past it starts a stream that spends energy every tick. Grant, revoke, copy,
 * respawn and world-change hooks rebuild or drop the State and push the active flag to clients,
 * while self-detonation and energy belong to NaqibManager.
 */
package lorvalin.compoundv.goldenboy;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.entity.ModEntities;
import lorvalin.compoundv.flight.PassiveFlightManager;
import lorvalin.compoundv.lamplighter.FlameStreamEngine;
import lorvalin.compoundv.lamplighter.LamplighterManager;
import lorvalin.compoundv.lamplighter.LamplighterNetworking;
import lorvalin.compoundv.naqib.NaqibManager;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.power.CopiedPowerAccess;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.sound.SpatialAbilityAudio;
import lorvalin.compoundv.speed.SandevistanManager;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.EntityTrackingEvents;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.server.MinecraftServer;

public final class GoldenBoyManager {
	public static final class_2960 AURA_ABILITY = class_2960.method_43902("compoundv", "golden_boy_fiery_aura");
	/**
	 * Alias of AURA_ABILITY, holding the same identifier object.
	 */
	public static final class_2960 ABILITY = AURA_ABILITY;
	public static final class_2960 FIRE_GENERATION_ABILITY = class_2960.method_43902("compoundv", "golden_boy_fire_generation");
	public static final class_2960 GRAB_ABILITY = class_2960.method_43902("compoundv", "golden_boy_grab");
	public static final class_2960 SELF_DETONATION_ABILITY = class_2960.method_43902("compoundv", "golden_boy_self_detonation");

	/**
	 * A State's actor reference is replaced on respawn, world change and each lookup through
	 * state(), so isActive and isStreaming also compare actor identity.
	 */
	private static final Map<UUID, State> STATES = new HashMap<>();

	private GoldenBoyManager() {
	}

	public static void register() {
		ServerTickEvents.END_SERVER_TICK.register(GoldenBoyManager::tickServer);
		// A player who starts tracking an entity is told its current aura flag without the toggle
		// animation.
		EntityTrackingEvents.START_TRACKING.register((target, player) -> {
			if (target instanceof class_1309 living) {
				State state = STATES.get(living.method_5667());
				if (state != null) GoldenBoyNetworking.sendState(player, living, state.active, false);
			}
		});
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			// state() creates the entry if it is missing, and the joining player gets an inactive
			// flag for itself.
			if (owns(handler.field_14140)) { state(handler.field_14140); GoldenBoyNetworking.sendState(handler.field_14140, handler.field_14140, false, false); }
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> remove(handler.field_14140, true));
		// The old entity is dropped without a disable broadcast; the new State starts with zeroed
		// counters, so the bolt cooldown resets on respawn.
		ServerPlayerEvents.COPY_FROM.register((oldPlayer, newPlayer, alive) -> {
			remove(oldPlayer, false);
			if (owns(newPlayer)) {
				STATES.put(newPlayer.method_5667(), new State(newPlayer));
				GoldenBoyNetworking.sendState(newPlayer, newPlayer, false, false);
			}
		});
		// Streaming stops without stream-off packets, and both aura flags are cleared; refreshAura
		// then sends the disable without sound only if the aura was active.
		ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
			State state = STATES.get(player.method_5667());
			if (state != null) {
				stopGeneration(state, false);
				state.actor = player;
				state.flightAura = false;
				state.manualAura = false;
				refreshAura(state, false);
			}
		});
		ServerLifecycleEvents.SERVER_STOPPED.register(server -> STATES.clear());
	}

	public static void onGranted(class_3222 player) {
		// Any earlier State and grab state are cleared first, so a repeated grant never keeps
		// stale flags or counters.
		remove(player, true);
		GoldenBoyGrabManager.clear(player, true);
		NaqibManager.onGranted(player);
		STATES.put(player.method_5667(), new State(player));
		GoldenBoyNetworking.sendState(player, player, false, false);
	}

	public static void onRevoked(class_3222 player) {
		remove(player, true);
		GoldenBoyGrabManager.clear(player, true);
		removeCopiedDetonation(player);
		// Energy is cleared only when the player lacks NAQIB, so a player who also holds NAQIB
		// keeps it.
		if (!PowerAbilityAccess.has(player, ModPowers.NAQIB)) NaqibManager.clearEnergy(player);
	}

	public static void onCopied(class_3222 player) {
		remove(player, true);
		GoldenBoyGrabManager.clear(player, true);
		removeCopiedDetonation(player);
		if (owns(player)) {
			NaqibManager.onGranted(player);
			STATES.put(player.method_5667(), new State(player));
			GoldenBoyNetworking.sendState(player, player, false, false);
		}
	}

	/**
	 * Unlike onCopied, grab state is left untouched and ownership is not checked before the State
	 * is created.
	 */
	public static void onTemporaryCopyStarted(class_3222 player) {
		remove(player, true);
		NaqibManager.onGranted(player);
		STATES.put(player.method_5667(), new State(player));
		GoldenBoyNetworking.sendState(player, player, false, false);
	}

	public static void onTemporaryCopyEnded(class_3222 player) {
		remove(player, true);
		GoldenBoyGrabManager.clear(player, true);
		removeCopiedDetonation(player);
		if (!PowerAbilityAccess.has(player, ModPowers.NAQIB)) NaqibManager.clearEnergy(player);
	}

	public static void onMobDepowered(class_1308 mob) {
		remove(mob, true);
		if (!PowerAbilityAccess.has(mob, ModPowers.NAQIB)) NaqibManager.remove(mob);
	}

	public static void toggle(class_3222 player) {
		if (!usable(player)) return;
		State state = state(player);
		// state() runs before the method_5799 check, so a toggle rejected here still leaves an
		// entry behind.
		if (player.method_5799()) return;
		state.manualAura = !state.manualAura;
		refreshAura(state, true);
	}

	/**
	 * Only arms the hold; tickPlayer counts heldTicks and switches to streaming once the threshold
	 * is reached, and a second press while held is ignored.
	 */
	public static void pressFireGeneration(class_3222 player) {
		if (!usable(player) || player.method_5799()) return;
		State state = state(player);
		if (state.generationHeld) return;
		state.generationHeld = true;
		state.heldTicks = 0;
		state.streaming = false;
	}

	public static void releaseFireGeneration(class_3222 player) {
		State state = STATES.get(player.method_5667());
		if (state == null || !state.generationHeld) return;
		boolean wasStreaming = state.streaming;
		state.generationHeld = false;
		// If the hold already became a stream, release just ends it; otherwise the press counts as
		// a tap and tries a bolt, which may still fail on cooldown or energy.
		if (wasStreaming) {
			stopGeneration(state, true);
		} else if (usable(player) && !player.method_5799()) {
			fireBolt(state);
		}
	}

	public static void pressSelfDetonation(class_3222 player) {
		if (usable(player)) NaqibManager.startGoldenBoy(player);
	}

	public static void releaseSelfDetonation(class_3222 player) {
		NaqibManager.release(player);
	}

	public static void cancelSelfDetonation(class_3222 player) {
		NaqibManager.cancel(player);
	}

	public static void interrupt(class_3222 player) {
		State state = STATES.get(player.method_5667());
		if (state == null) return;
		stopGeneration(state, true);
		state.manualAura = false;
		state.flightAura = false;
		refreshAura(state, true);
	}

	/**
	 * Mobs share the player bolt path, so the same per-State cooldown and energy cost apply.
	 */
	public static boolean startMobBolt(class_1308 mob) {
		if (!usable(mob) || mob.method_5799()) return false;
		return fireBolt(state(mob));
	}

	/**
	 * Mobs skip the hold phase and generationHeld stays false; affordability is checked for one
	 * tick's cost, e.g. 40 per second gives 40 / 20 = 2.0.
	 */
	public static boolean startMobStream(class_1308 mob) {
		if (!usable(mob) || mob.method_5799()) return false;
		double tickCost = GoldenBoyConfig.current().fireStreamEnergyPerSecond / 20.0D;
		if (!NaqibManager.canAfford(mob, tickCost)) return false;
		State state = state(mob);
		state.streaming = true;
		state.streamTicks = 0;
		LamplighterNetworking.broadcastPose(mob, true);
		return true;
	}

	public static void stopMobStream(class_1308 mob) {
		State state = mob == null ? null : STATES.get(mob.method_5667());
		if (state != null) stopGeneration(state, true);
	}

	public static boolean isStreaming(class_1309 actor) {
		State state = actor == null ? null : STATES.get(actor.method_5667());
		// A State whose actor field points at a different object than the one passed reports
		// false.
		return state != null && state.actor == actor && state.streaming;
	}

	public static boolean isActive(class_1309 actor) {
		State state = actor == null ? null : STATES.get(actor.method_5667());
		return state != null && state.actor == actor && state.active;
	}

	/**
	 * Only server-side hits between entities in the same world with an active aura ignite; a
	 * config value of zero or less disables ignition.
	 */
	public static void onSuccessfulMeleeHit(class_1309 attacker, class_1309 target) {
		if (attacker == null || target == null || attacker.method_37908().method_8608()
				|| attacker.method_37908() != target.method_37908() || !isActive(attacker)) return;
		int seconds = GoldenBoyConfig.current().meleeIgniteSeconds;
		if (seconds > 0) target.method_5639(seconds);
	}

	public static void tickMob(class_1308 mob) {
		if (mob == null || mob.method_37908().method_8608()) return;
		// Losing the power, dying or being method_31481 drops the State and broadcasts the
		// disable.
		if (!owns(mob) || !mob.method_5805() || mob.method_31481()) { remove(mob, true); return; }
		State state = state(mob);
		// For mobs the aura follows usability directly: on whenever usable and not method_5799,
		// and generation stops whenever it is off.
		state.manualAura = usable(mob) && !mob.method_5799();
		if (!state.manualAura) stopGeneration(state, true);
		// refreshAura runs before tickAura so a fresh activation starts its pulse count at zero on
		// this same tick.
		refreshAura(state, true);
		if (state.active) tickAura(state);
		if (state.streaming && SandevistanManager.shouldAdvance(mob)) tickStream(state);
	}

	private static void tickServer(MinecraftServer server) {
		// Drop states whose actor is missing or removed from the world.
		var iterator = STATES.values().iterator();
		while (iterator.hasNext()) {
			State state = iterator.next();
			if (state.actor == null || state.actor.method_31481()) iterator.remove();
		}
		for (class_3222 player : server.method_3760().method_14571()) tickPlayer(player);
	}

	private static void tickPlayer(class_3222 player) {
		if (!owns(player)) { remove(player, true); return; }
		State state = STATES.get(player.method_5667());
		// Entries are never created here, only by join, grant, copy, respawn, toggle or press
		// paths.
		if (state == null) return;
		state.actor = player;
		// While unusable, everything shuts down each tick; refreshAura does nothing after the
		// first time because active already matches.
		if (!usable(player) || player.method_5799()) {
			state.manualAura = false;
			state.flightAura = false;
			stopGeneration(state, true);
			refreshAura(state, true);
			return;
		}
		boolean flying = PassiveFlightManager.isFlying(player);
		// Only a change in flight status triggers a refresh, so no packets are sent every tick
		// while flying.
		if (state.flightAura != flying) {
			state.flightAura = flying;
			refreshAura(state, true);
		}
		// When SandevistanManager does not advance this actor, hold counting, streaming and aura
		// damage all pause, though the flight check above still runs.
		if (!SandevistanManager.shouldAdvance(player)) return;
		if (state.generationHeld) {
			state.heldTicks++;
			// Example: with a threshold of 10, the tenth advancing tick after the press sets
			// streaming, and tickStream already runs later in this same tick.
			if (!state.streaming && state.heldTicks >= GoldenBoyConfig.current().fireGenerationHoldThresholdTicks) {
				double tickCost = GoldenBoyConfig.current().fireStreamEnergyPerSecond / 20.0D;
				// Failing the check cancels the whole hold, so a later release finds
				// generationHeld false and fires no bolt.
				if (!NaqibManager.canAfford(player, tickCost)) {
					player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
					stopGeneration(state, true);
				} else {
					state.streaming = true;
					state.streamTicks = 0;
					LamplighterNetworking.broadcastPose(player, true);
				}
			}
		}
		if (state.streaming) tickStream(state);
		if (state.active) tickAura(state);
	}

	private static void tickStream(State state) {
		double tickCost = GoldenBoyConfig.current().fireStreamEnergyPerSecond / 20.0D;
		double spent = NaqibManager.spendNaqib(state.actor, tickCost);
		// A non-finite return from spendNaqib is treated as a failed spend and ends the stream.
		if (!Double.isFinite(spent)) {
			if (state.actor instanceof class_3222 player) player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
			stopGeneration(state, true);
			return;
		}
		// Incremented before the call, so FlameStreamEngine sees 1 on the first streamed tick.
		state.streamTicks++;
		FlameStreamEngine.tick(state.actor, ModDamageTypes.GOLDEN_BOY_FIRE, LamplighterManager.FireStyle.NORMAL, FlameStreamEngine.VisualProfile.GOLDEN_BOY, state.streamTicks);
	}

	private static boolean fireBolt(State state) {
		if (!(state.actor.method_37908() instanceof class_3218 world)) return false;
		long tick = world.method_8510();
		GoldenBoyConfig config = GoldenBoyConfig.current();
		// nextBoltTick starts at 0, so the first bolt is never blocked; after one at tick 1000
		// with a 20-tick cooldown, the next is allowed from tick 1020.
		if (tick < state.nextBoltTick) return false;
		if (!NaqibManager.canAfford(state.actor, config.fireBlastEnergyCost)) {
			if (state.actor instanceof class_3222 player) player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
			return false;
		}
		double spent = NaqibManager.spendNaqib(state.actor, config.fireBlastEnergyCost);
		// Even after canAfford passes, a non-finite spend aborts before the bolt spawns and leaves
		// the cooldown unchanged.
		if (!Double.isFinite(spent)) return false;
		class_243 direction = state.actor.method_5720();
		// A near-zero look vector falls back to +Z so that normalizing cannot fail on a zero
		// length.
		if (direction.method_1027() < 1.0E-8D) direction = new class_243(0.0D, 0.0D, 1.0D);
		GoldenBoyFireBlastEntity bolt = new GoldenBoyFireBlastEntity(ModEntities.GOLDEN_BOY_FIRE_BLAST, world);
		bolt.initialize(state.actor, LamplighterManager.rightHandPoint(state.actor), direction.method_1029());
		world.method_8649(bolt);
		state.actor.method_23667(class_1268.field_5808, true);
		world.method_43128(null, state.actor.method_23317(), state.actor.method_23320(), state.actor.method_23321(), class_3417.field_15013, class_3419.field_15248, 1.15F, 0.72F);
		state.nextBoltTick = tick + config.fireBlastCooldownTicks;
		return true;
	}

	private static void tickAura(State state) {
		class_1309 actor = state.actor;
		if (!(actor.method_37908() instanceof class_3218) || !SandevistanManager.shouldAdvance(actor)) return;
		GoldenBoyConfig config = GoldenBoyConfig.current();
		// The loop sound is refreshed only on ticks where field_6012 is a multiple of 10.
		if (actor.field_6012 % 10 == 0) SpatialAbilityAudio.entityLoop(actor, "golden_boy_aura", class_3417.field_14993, class_3419.field_15248, 0.30F, 0.83F, 36.0D, 5);
		state.damageTicks++;
		// damageTicks counts advancing ticks; with an interval of 10, a pulse lands on the tenth
		// tick after activation and then every tenth tick after that.
		if (state.damageTicks < config.damageIntervalTicks) return;
		state.damageTicks = 0;
		damageTouching(actor, config);
	}

	private static void damageTouching(class_1309 actor, GoldenBoyConfig config) {
		class_3218 world = (class_3218) actor.method_37908();
		// The actor's box grown by contactMargin on every side; the actor itself, non-living
		// entities and method_7325 entities are filtered out.
		class_238 area = actor.method_5829().method_1014(config.contactMargin);
		List<class_1309> targets = world.method_8390(class_1309.class, area, target -> target != actor && target.method_5805() && !target.method_7325());
		for (class_1309 target : targets) {
			if (!FlameStreamEngine.pvpAllowed(actor, target)) continue;
			// Each pulse's damage comes from the per-second rate and the interval; a non-positive
			// or non-finite result skips the target.
			double damage = GoldenBoyAuraRules.pulseDamage(config.damagePerSecond, config.damageIntervalTicks);
			if (damage <= 0.0D || !Double.isFinite(damage)) continue;
			target.method_5643(ModDamageTypes.source(world, ModDamageTypes.GOLDEN_BOY_HEAT, actor), (float) damage);
		}
	}

	/**
	 * broadcast is false only on world change; hold and stream counters are cleared even when no
	 * stream was running.
	 */
	private static void stopGeneration(State state, boolean broadcast) {
		if (state.streaming) {
			if (broadcast) {
				LamplighterNetworking.broadcastStream(state.actor, false, class_243.field_1353, class_243.field_1353, 0.0D, 0L);
				LamplighterNetworking.broadcastPose(state.actor, false);
			}
			state.streaming = false;
		}
		state.generationHeld = false;
		state.heldTicks = 0;
		state.streamTicks = 0;
	}

	private static void refreshAura(State state, boolean sound) {
		// The aura is the OR of both sources, so clearing one flag leaves it on while the other
		// still holds.
		boolean active = state.manualAura || state.flightAura;
		if (state.active == active) return;
		state.active = active;
		// Resetting on every transition makes pulse timing start fresh after each activation.
		state.damageTicks = 0;
		if (sound && state.actor.method_37908() instanceof class_3218 world) world.method_8396(null, state.actor.method_24515(), active ? class_3417.field_15013 : class_3417.field_15102, class_3419.field_15248, active ? 0.85F : 0.65F, active ? 0.82F : 1.15F);
		// Stops the loop with 8, the same second argument used in remove.
		if (!active) SpatialAbilityAudio.stopLoop(state.actor, "golden_boy_aura", 8);
		broadcast(state, true);
	}

	private static void broadcast(State state, boolean animate) {
		if (!(state.actor.method_37908() instanceof class_3218)) return;
		// A player actor is not among its own trackers, so it gets a separate packet below.
		for (class_3222 receiver : PlayerLookup.tracking(state.actor)) GoldenBoyNetworking.sendState(receiver, state.actor, state.active, animate);
		if (state.actor instanceof class_3222 player) GoldenBoyNetworking.sendState(player, state.actor, state.active, animate);
	}

	private static void remove(class_1309 actor, boolean broadcastDisable) {
		if (actor == null) return;
		State state = STATES.remove(actor.method_5667());
		if (state == null) return;
		// The passed entity replaces the stored actor so stop packets and audio target the current
		// entity; stream-off is always broadcast, while the aura disable is sent only when asked.
		state.actor = actor;
		stopGeneration(state, true);
		if (state.active) SpatialAbilityAudio.stopLoop(actor, "golden_boy_aura", 8);
		if (broadcastDisable && state.active) {
			state.active = false;
			broadcast(state, true);
		}
	}

	private static State state(class_1309 actor) {
		// Existing entries keep their flags and counters; only the actor reference is refreshed.
		State state = STATES.computeIfAbsent(actor.method_5667(), ignored -> new State(actor));
		state.actor = actor;
		return state;
	}

	/**
	 * Player ownership covers both the permanent power and a copied one.
	 */
	private static boolean owns(class_3222 player) { return player != null && (PowerManager.has(player, ModPowers.GOLDEN_BOY) || CopiedPowerAccess.hasCopiedPower(player, ModPowers.GOLDEN_BOY)); }
	private static boolean owns(class_1308 mob) { return mob != null && MobPowerManager.hasEffectivePower(mob, ModPowers.GOLDEN_BOY); }
	private static void removeCopiedDetonation(class_1309 actor) { if (!PowerAbilityAccess.has(actor, ModPowers.NAQIB)) NaqibManager.remove(actor); }
	/**
	 * Besides liveness and world checks, the actor must not be suppressed and must own the power
	 * through the check that fits its type.
	 */
	private static boolean usable(class_1309 actor) { return actor != null && actor.method_5805() && !actor.method_31481() && !actor.method_7325() && actor.method_37908() instanceof class_3218 && !PassiveAccess.isSuppressed(actor) && (actor instanceof class_3222 player ? owns(player) : actor instanceof class_1308 mob && owns(mob)); }

	/**
	 * active holds the last value that refreshAura applied from manualAura and flightAura;
	 * nextBoltTick is in world time as read from method_8510.
	 */
	private static final class State {
		class_1309 actor;
		boolean active;
		boolean manualAura;
		boolean flightAura;
		boolean generationHeld;
		boolean streaming;
		int heldTicks;
		int streamTicks;
		int damageTicks;
		long nextBoltTick;

		State(class_1309 actor) { this.actor = actor; }
	}
}
