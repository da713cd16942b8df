/*
 * Drives tentacle powers on the server for players and mob casters. Presses become lash taps, held
 * grab batches, rip charges and reels, and latched tentacles pin their target at a tracked hold
 * position. Three concurrent maps keyed by owner UUID hold each owner's ButcherState, the ids of
 * its spawned tentacles and the recovery deadlines of its destroyed tentacles; register() drops
 * all three on disconnect and on world change. Players go through setActive, setReeling and
 * tick(player); mobs go through canStart, start, tick(caster) and stopGeneric; tentacle entities
 * call back through onLashHit, onTentacleLatched, onTentacleRetracting and onTentacleKilled.
 */
package lorvalin.compoundv.butcher;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.PhysicalBloodEffects;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.entity.ModEntities;
import lorvalin.compoundv.lovesausage.LoveSausageConfig;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ForgivingTargeting;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.TentacleRipRules;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.sound.VanillaAbilitySoundscape;
import lorvalin.compoundv.strength.GrabPositionNetworking;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class ButcherManager {
	/**
	 * Fractions of the owner's method_17682 height and a small push along the horizontal look,
	 * used to place tentacle origins. For a height of 1.8 the chest origin sits 1.296 above the
	 * position and the belly origin 0.756 above it, both 0.08 ahead.
	 */
	private static final double CHEST_HEIGHT_FRACTION = 0.72;
	private static final double BELLY_HEIGHT_FRACTION = 0.42;
	private static final double CHEST_FORWARD_OFFSET = 0.08;
	/**
	 * LOVE_SAUSAGE owners are capped at this many attack tentacles. The same value is their
	 * required latch count and the maximum shown in their tendril count.
	 */
	private static final int LOVE_SAUSAGE_MAX_TENTACLES = 1;
	/**
	 * Each killed tentacle adds a deadline this many ticks ahead. A kill at world time 1000 keeps
	 * one slot disabled until time 1100, when destroyedTentacleCount prunes the entry.
	 */
	private static final int DESTROYED_TENTACLE_RECOVERY_TICKS = 100;
	/**
	 * After a rip or a release of a controlled target, seeking tentacles aimed at that target are
	 * refused by spawnTentacle for this many ticks.
	 */
	private static final int GRAB_COOLDOWN_TICKS = 100;
	/**
	 * targetAnchors compares the diagonal between its shoulder and hip anchors against this span.
	 * Below it, a single centre anchor is used, so only one tentacle is needed.
	 */
	private static final double MINIMUM_DUAL_RESTRAINT_SPAN = 0.9;
	/**
	 * MobCast picks between one lashing tentacle and enough seeking tentacles to latch and rip.
	 * MobPowerTick is the result tick(caster) reports back to the caster.
	 */
	public enum MobCast { LASH, LATCH_RIP }public enum MobPowerTick { ACTIVE, FINISHED, ABORTED }

	/**
	 * Per-owner state, created on demand by state() and removed by the register() callbacks,
	 * tick(player), tick(caster), stopGeneric and isActive.
	 */
	private static final Map<UUID, ButcherState> STATES = new ConcurrentHashMap<>();
	/**
	 * Ids of every tentacle spawned for an owner, in spawn order. tentacles() prunes ids that no
	 * longer resolve to a living tentacle.
	 */
	private static final Map<UUID, List<UUID>> TENTACLES_BY_OWNER =
		new ConcurrentHashMap<>();
	/**
	 * One recovery deadline per destroyed tentacle. The number of unexpired entries disables that
	 * many attack slots.
	 */
	private static final Map<UUID, List<Long>> DESTROYED_TENTACLES =
		new ConcurrentHashMap<>();

	private ButcherManager() {}

	public static void register() {
		// Restoration is queued with server.execute, so it runs on the server thread after the
		// join callback has returned.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			server.execute(() -> ButcherSupportManager.restoreAfterJoin(handler.field_14140));
		});

		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
			// These support flags are read before retractAll, whose support cleanup runs first, so
			// the saved resume state reflects the player as they left.
			boolean deployed = ButcherSupportManager.isDeployed(handler.field_14140);
			boolean traversing = ButcherSupportManager.isTraversing(handler.field_14140);
			retractAll(handler.field_14140);
			ButcherSupportManager.saveResumeState(handler.field_14140, deployed, traversing);
			STATES.remove(handler.field_14140.method_5667());
			TENTACLES_BY_OWNER.remove(handler.field_14140.method_5667());
			DESTROYED_TENTACLES.remove(handler.field_14140.method_5667());
		});

		ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player,
			origin, destination) -> {
			// Support cleanup uses the origin world before restoration in the new one. The maps
			// are then cleared, so tracking restarts from nothing in the destination.
			ButcherSupportManager.cleanupAfterDimensionChange(player, origin);
			ButcherSupportManager.restoreAfterJoin(player);
			STATES.remove(player.method_5667());
			TENTACLES_BY_OWNER.remove(player.method_5667());
			DESTROYED_TENTACLES.remove(player.method_5667());
		});
	}

	public static boolean hasTentaclePower(class_3222 player) {
		return PowerAbilityAccess.has(player, ModPowers.BUTCHER) ||
			PowerAbilityAccess.has(player, ModPowers.LOVE_SAUSAGE);
	}

	/**
	 * A press by a BUTCHER player with no supports deployed and nothing aimed deploys the supports
	 * and sets deploymentPressHeld, so that press's release is swallowed. Otherwise the press
	 * starts a hold and arms a rip only if a captured target is aimed at press time. A release
	 * that nothing consumed and that came before holdThresholdTicks counts as a tap, throttled by
	 * nextTapTick.
	 */
	public static void setActive(class_3222 player, boolean active) {
		if (PowerSilenceManager.isSilenced(player) || !hasTentaclePower(player)) return;
		ButcherState state = state(player);

		if (active) {
			// Ignores repeated presses until the release that clears deploymentPressHeld.
			if (state.deploymentPressHeld) return;
			if (PowerAbilityAccess.has(player, ModPowers.BUTCHER) &&
				!ButcherSupportManager.isDeployed(player)) {
				double range = tentacleRange(player);
				// A captured target under the crosshair is tried first. Then any entity is tried
				// with a 0.24 aim tolerance, and either hit skips deployment so the press acts on
				// that target.
				class_1309 aimedTarget = aimedCapturedTarget(player, range);
				if (aimedTarget == null)
					aimedTarget = aimedEntity(player, range, 0.24);
				if (aimedTarget == null) {
					if (ButcherSupportManager.deploy(player))
						state.deploymentPressHeld = true;
					return;
				}
			}
			// Counters are reset only on the first press of a hold, so repeated press events while
			// held leave the running hold intact.
			if (!state.active) {
				state.active = true;
				state.activeTicks = 0;
				state.holdBatchFired = false;
				state.ripInputClaimed = false;
				state.ripArmedForPress =
					aimedCapturedTarget(player, tentacleRange(player)) != null;
			}
			return;
		}

		if (state.deploymentPressHeld) {
			state.deploymentPressHeld = false;
			return;
		}
		if (!state.active) return;
		// A hold counts as consumed once tickActiveInput fired a grab batch or claimed the input
		// for a rip; a consumed hold never also taps on release.
		boolean holdConsumed = state.holdBatchFired || state.ripInputClaimed;
		if (!holdConsumed &&
			state.activeTicks < ButcherConfig.current().holdThresholdTicks) {
			long now = player.method_51469().method_8510();
			// Throttled tap: with tapCooldownTicks 10 and a tap at time 200, any release before
			// time 210 resets the hold without lashing.
			if (now < state.nextTapTick) {
				state.active = false;
				state.activeTicks = 0;
				state.holdBatchFired = false;
				state.ripInputClaimed = false;
				state.ripArmedForPress = false;
				cancelRipCharge(player, state);
				return;
			}
			state.nextTapTick = now + ButcherConfig.current().tapCooldownTicks;
			tap(player, state);
		}
		// Every release that reaches here ends any rip charge, whether or not it tapped.
		cancelRipCharge(player, state);
		state.active = false;
		state.activeTicks = 0;
		state.holdBatchFired = false;
		state.ripInputClaimed = false;
		state.ripArmedForPress = false;
	}

	/**
	 * Stopping plays the release sound only if a reel was running, then clears the reel fields.
	 * Starting needs at least one attack tentacle. An aimed captured target becomes the single
	 * reel target, held at its current distance from the eye; with none aimed, every captured
	 * target is reeled toward captureHoldDistance. LOVE_SAUSAGE owners can reel only an aimed
	 * target.
	 */
	public static void setReeling(class_3222 player, boolean reeling) {
		ButcherState state = STATES.get(player.method_5667());
		if (!reeling) {
			if (state != null) {
				if (state.reeling)
					VanillaAbilitySoundscape.tendrilRelease(
						player.method_51469(),
						chestPosition(player)
					);

				state.reeling = false;
				state.reelingTicks = 0;
				state.reelTargetUuid = null;
				state.reelDistance = 0.0;
			}
			return;
		}
		if (PowerSilenceManager.isSilenced(player) ||
			!hasTentaclePower(player)) {
			return;
		}
		List<ButcherTentacleEntity> attackTentacles = attackTentacles(player);
		if (attackTentacles.isEmpty()) return;
		ButcherState activeState = state(player);
		class_1309 aimedTarget = aimedCapturedTarget(player, tentacleRange(player));
		if (loveSausage(player) && aimedTarget == null) return;
		if (!activeState.reeling) {
			VanillaAbilitySoundscape.tendrilReelStart(
				player.method_51469(),
				chestPosition(player)
			);
		}
		activeState.reeling = true;
		// Resetting reelingTicks restarts the every-8-ticks reel loop sound in handleReel from
		// this call.
		activeState.reelingTicks = 0;
		activeState.reelTargetUuid =
			aimedTarget == null ? null : aimedTarget.method_5667();
		activeState.reelDistance = aimedTarget == null ?
			ButcherConfig.current().captureHoldDistance :
			clampReelDistance(
				player,
				aimedTarget.method_5829().method_1005().method_1022(
					player.method_33571()
				)
			);
	}

	/**
	 * Scroll input moves a single reel target nearer or farther. The target is dropped from the
	 * reel when it is dead or no longer fully captured.
	 */
	public static void adjustReelDistance(class_3222 player,
		double scrollAmount) {
		if (!Double.isFinite(scrollAmount) || scrollAmount == 0.0) return;
		if (PowerSilenceManager.isSilenced(player) ||
			!hasTentaclePower(player)) {
			return;
		}
		ButcherState state = STATES.get(player.method_5667());
		if (state == null || !state.reeling ||
			state.reelTargetUuid == null) {
			return;
		}
		class_1309 target = resolveLiving(player, state.reelTargetUuid);
		if (target == null || !target.method_5805() ||
			!capturedTargets(player).containsKey(target.method_5667())) {
			state.reelTargetUuid = null;
			return;
		}
		// Scroll is clamped to [-4, 4] before scaling. With controlScrollStep 0.5, a scroll of 10
		// becomes 4 and adds 2.0, then the result is clamped by clampReelDistance.
		scrollAmount = Math.max(-4.0, Math.min(4.0, scrollAmount));
		state.reelDistance = clampReelDistance(player,
			state.reelDistance +
				scrollAmount * ButcherConfig.current().controlScrollStep);
	}

	/**
	 * Needs an attack tentacle out and an existing state; releaseAimedCapturedTarget does the
	 * work.
	 */
	public static void releaseAimedTarget(class_3222 player) {
		if (PowerSilenceManager.isSilenced(player) ||
			!hasTentaclePower(player)) {
			return;
		}
		List<ButcherTentacleEntity> attackTentacles = attackTentacles(player);
		if (attackTentacles.isEmpty()) return;
		ButcherState state = STATES.get(player.method_5667());
		if (state != null) releaseAimedCapturedTarget(player, state);
	}

	public static void tick(class_3222 player) {
		// state() runs before the checks, so a player without the power gets an entry that is
		// removed again on the same call.
		ButcherState state = state(player);
		// Losing life, being silenced or losing both powers retracts everything and forgets this
		// player's state.
		if (!player.method_5805() || PowerSilenceManager.isSilenced(player) ||
			!hasTentaclePower(player)) {
			retractAll(player);
			STATES.remove(player.method_5667());
			return;
		}

		if (PowerAbilityAccess.has(player, ModPowers.BUTCHER))
			ButcherSupportManager.tickPlayer(player);

		// The steps run in this order: input, reel, then capture control, so hold positions moved
		// by a reel are applied on the same tick.
		if (state.active) tickActiveInput(player, state);
		if (state.reeling) {
			state.reelingTicks++;
			handleReel(player, state);
		}
		applyCaptureControl(player, state);

		// recallSoundPending is set by retractAll, and the end sound waits until every tentacle,
		// support ones included, is gone from tentacles().
		if (state.recallSoundPending && tentacles(player).isEmpty()) {
			state.recallSoundPending = false;
			VanillaAbilitySoundscape.tendrilRecallEnd(
				player.method_51469(),
				chestPosition(player)
			);
		}
		sendTendrilCount(player);
	}

	/**
	 * Releases grab ownership first, then retracts attack tentacles and support limbs. The recall
	 * start sound and recallSoundPending are set only if something was actually out.
	 * releaseControlledTargets passes an empty captured set, so every controlled target is freed.
	 */
	public static void retractAll(class_3222 player) {
		GrabOwnershipManager.releaseAll(player);
		List<ButcherTentacleEntity> attackTentacles = attackTentacles(player);
		boolean hadDeployedSupports =
			ButcherSupportManager.isDeployed(player);
		if (!attackTentacles.isEmpty() || hadDeployedSupports)
			VanillaAbilitySoundscape.tendrilRecallStart(
				player.method_51469(),
				chestPosition(player)
			);
		for (ButcherTentacleEntity tentacle : attackTentacles) {
			tentacle.beginRetracting();
		}
		ButcherSupportManager.cleanup(player, true);
		ButcherState state = STATES.get(player.method_5667());
		if (state != null) {
			cancelRipCharge(player, state);
			state.reeling = false;
			state.reelTargetUuid = null;
			state.reelDistance = 0.0;
			state.recallSoundPending = !attackTentacles.isEmpty() ||
				hadDeployedSupports;
			state.deploymentPressHeld = false;
			releaseControlledTargets(player, state);
		}
	}

	public static class_243 chestPosition(class_3222 player) {
		return chestPosition((class_1309) player);
	}

	public static class_243 chestPosition(class_1309 player) {
		// The look vector is flattened to the horizontal plane. When looking nearly straight up or
		// down its squared length is at most 1e-5, so it stays unnormalised and the forward offset
		// shrinks to almost nothing.
		class_243 look = player.method_5828(1.0F);
		class_243 horizontal = new class_243(look.field_1352, 0.0, look.field_1350);
		if (horizontal.method_1027() > 1.0e-5) {
			horizontal = horizontal.method_1029();
		}

		return player.method_19538()
			.method_1031(0.0, player.method_17682() * CHEST_HEIGHT_FRACTION, 0.0)
			.method_1019(horizontal.method_1021(CHEST_FORWARD_OFFSET));
	}

	/** Lower tentacle origin, used for Love Sausage tentacles. */
	public static class_243 bellyPosition(class_3222 player) {
		// Casts to class_1309 so the player call reaches the shared overload.
		return bellyPosition((class_1309) player);
	}

	/**
	 * Same construction as chestPosition but at BELLY_HEIGHT_FRACTION of the owner's height.
	 */
	public static class_243 bellyPosition(class_1309 player) {
		class_243 look = player.method_5828(1.0F);
		class_243 horizontal = new class_243(look.field_1352, 0.0, look.field_1350);
		if (horizontal.method_1027() > 1.0e-5) horizontal = horizontal.method_1029();
		return player.method_19538()
			.method_1031(0.0, player.method_17682() * BELLY_HEIGHT_FRACTION, 0.0)
			.method_1019(horizontal.method_1021(CHEST_FORWARD_OFFSET));
	}

	public static class_243 tentacleOrigin(class_3222 player) {
		return tentacleOrigin((class_1309) player);
	}

	public static class_243 tentacleOrigin(class_1309 player) {
		// LOVE_SAUSAGE owners spawn tentacles from the belly; every other owner spawns them from
		// the chest.
		return PowerAbilityAccess.has(player, ModPowers.LOVE_SAUSAGE) ?
			bellyPosition(player) : chestPosition(player);
	}

	/**
	 * The push direction runs from owner to target and falls back to the owner's look when they
	 * overlap. Only its x and z are scaled by knockback, while the vertical kick is always 0.24.
	 * With knockback 1.2 and a push of (0.6, 0, 0.8), method_5762 receives (0.72, 0.24, 0.96).
	 */
	public static void onLashHit(class_3222 owner, ButcherTentacleEntity tentacle,
		class_1309 target) {
		class_243 push = target.method_19538().method_1020(owner.method_19538());

		if (push.method_1027() < 1.0e-5) {
			push = owner.method_5828(1.0F);
		}

		push = push.method_1029();
		// Zeroing field_6008 lets this lash land even right after another hit.
		target.field_6008 = 0;
		target.method_5643(ModDamageTypes.source(
			owner.method_51469(),
			ModDamageTypes.BUTCHER_TENTACLE,
			owner
		), (float) lashDamage(owner));

		double knockback = lashKnockback(owner);
		target.method_5762(
			push.field_1352 * knockback,
			0.24,
			push.field_1350 * knockback
		);
		target.field_6037 = true;

		owner.method_51469().method_43128(
			null,
			target.method_23317(),
			target.method_23318(),
			target.method_23321(),
			class_3417.field_14706,
			class_3419.field_15248,
			0.8F,
			0.7F
		);
	}

	/** Lash hit for any living owner; ignores missing, dead or self targets. */
	public static void onLashHit(class_1309 owner,
		ButcherTentacleEntity tentacle, class_1309 target) {
		// Same behaviour as the player overload, but it gets the world by casting method_37908 to
		// class_3218, so it expects a server world.
		if (owner == null || target == null || owner == target ||
			!owner.method_5805() || !target.method_5805()) return;
		class_243 push = target.method_19538().method_1020(owner.method_19538());
		if (push.method_1027() < 1.0e-5) push = owner.method_5828(1.0F);
		push = push.method_1029();
		target.field_6008 = 0;
		class_3218 world = (class_3218) owner.method_37908();
		target.method_5643(ModDamageTypes.source(world,
			ModDamageTypes.BUTCHER_TENTACLE, owner), (float) lashDamage(owner));
		double knockback = lashKnockback(owner);
		target.method_5762(push.field_1352 * knockback, 0.24, push.field_1350 * knockback);
		target.field_6037 = true;
		world.method_43128(null, target.method_23317(), target.method_23318(), target.method_23321(),
			class_3417.field_14706, class_3419.field_15248, 0.8F, 0.7F);
	}

	/**
	 * Ownership is claimed through GrabOwnershipManager with a callback that releases the target
	 * here. If the claim is refused, the tentacle retracts instead of holding.
	 */
	public static void onTentacleLatched(ButcherTentacleEntity tentacle, class_1309 target) {
		class_1309 owner = ownerOf(tentacle);
		if (owner == null) return;
		if (!GrabOwnershipManager.claim(owner, target, ButcherManager.class,
			() -> releaseCapturedTarget(owner, target.method_5667()))) {
			tentacle.beginRetracting();
			return;
		}
		ButcherState state = state(owner);
		state.controlledTargets.add(target.method_5667());
		// putIfAbsent keeps an existing hold position, so a second tentacle latching onto the same
		// target does not move it back to the lift height.
		state.capturePositions.putIfAbsent(
			target.method_5667(),
			raisedCapturePosition(target)
		);
		// Control is applied at once, but capturedTargets still ignores the target until all
		// required tentacles have latched.
		applyCaptureControl(owner, state);
		((class_3218) owner.method_37908()).method_43128(null,
			target.method_23317(), target.method_23318(), target.method_23321(),
			class_3417.field_14860, class_3419.field_15248, 2.4F, 1.25F);
	}

	/**
	 * Plays the retract sound at the tentacle. The held target is released only when it is gone or
	 * no tentacle in a non-RETRACTING mode still targets it, so the other tentacles of a pair keep
	 * holding.
	 */
	public static void onTentacleRetracting(ButcherTentacleEntity tentacle,
		UUID heldTargetUuid) {
		class_1309 owner = ownerOf(tentacle);
		if (owner == null) return;
		class_243 position = tentacle.method_19538();
		((class_3218) owner.method_37908()).method_43128(null,
			position.field_1352, position.field_1351, position.field_1350,
			class_3417.field_14949, class_3419.field_15248, 0.85F, 0.75F);
		if (heldTargetUuid == null) return;
		class_1297 entity = ((class_3218) owner.method_37908()).method_14190(heldTargetUuid);
		if (!(entity instanceof class_1309 target) ||
			tentaclesLatchedOrSeeking(owner, target) == 0)
			releaseCapturedTarget(owner, heldTargetUuid);
	}

	public static void onTentacleKilled(ButcherTentacleEntity tentacle) {
		onTentacleKilled(tentacle, null);
	}

	/** Puts the destroyed tentacle into recovery and deals backlash damage to its owner. */
	public static void onTentacleKilled(ButcherTentacleEntity tentacle,
		class_1282 damageSource) {
		// Every tentacle on the held target retracts. The owner takes 6.0 backlash damage,
		// attributed to the attacker only when the killer is someone other than the owner, and
		// then remaining controlled targets without a latched or seeking tentacle are released.
		class_1309 owner = ownerOf(tentacle);
		if (owner == null) return;

		// Release the grab this tentacle was holding.
		tentacle.getTargetUuid().ifPresent(target ->
			retractTentaclesOn(owner, target));
		// Adds a recovery deadline DESTROYED_TENTACLE_RECOVERY_TICKS after the current world time.
		DESTROYED_TENTACLES
			.computeIfAbsent(owner.method_5667(), id -> new ArrayList<>())
			.add(owner.method_37908().method_8510() + DESTROYED_TENTACLE_RECOVERY_TICKS);
		// The backlash is only attributed to an attacker other than the owner.
		class_1297 attacker = damageSource == null ? null : damageSource.method_5529();
		class_1282 backlash = attacker != null && attacker != owner ?
			ModDamageTypes.source((class_3218) owner.method_37908(),
				ModDamageTypes.BUTCHER_BACKLASH, attacker) :
			ModDamageTypes.source((class_3218) owner.method_37908(),
				ModDamageTypes.BUTCHER_BACKLASH);
		owner.method_5643(backlash, 6.0F);
		releaseTargetsWithoutTentacles(owner);
		if (owner instanceof class_3222 player) sendTendrilCount(player);
	}

	/** Mob casting: needs a latchable locked target within tentacle range. */
	public static boolean canStart(PowerCaster caster, MobCast cast) {
		// Refuses while a mob cast is already running or any attack tentacle is out. Distance is
		// checked against the configured tentacleRange plus 0.5, so with a range of 12 the target
		// must be within 12.5.
		if (caster == null || cast == null ||
			!genericCanUse(caster.entity())) return false;
		class_1309 target = caster.lockedTarget();
		if (target == null || target == caster.entity() ||
			cannotLatch(caster.entity(), target)) return false;
		ButcherState state = STATES.get(caster.uuid());
		return (state == null || !state.mobActive) &&
			attackTentacles(caster.entity()).isEmpty() &&
			caster.entity().method_5739(target) <=
				ButcherConfig.current().tentacleRange + 0.5;
	}

	/**
	 * Spawns all tentacles for the cast, aimed at the target's bounding-box centre, or none. If
	 * any spawn fails, every attack tentacle retracts and the cast reports failure.
	 */
	public static boolean start(PowerCaster caster, MobCast cast) {
		if (!canStart(caster, cast)) return false;
		class_1309 owner = caster.entity();
		class_1309 target = caster.lockedTarget();
		ButcherState state = state(owner);
		state.mobActive = true;
		state.mobCast = cast;
		state.mobTargetUuid = target.method_5667();
		state.mobHoldTicks = 0;
		state.mobRip = false;
		ButcherTentacleMode mode = cast == MobCast.LATCH_RIP ?
			ButcherTentacleMode.SEEKING : ButcherTentacleMode.LASHING;
		class_243 aim = target.method_5829().method_1005();
		// LATCH_RIP needs one tentacle per required anchor, while LASH fires a single one.
		int count = cast == MobCast.LATCH_RIP ?
			requiredMobTentacles(owner, target) : 1;
		int spawned = 0;
		for (int index = 0; index < count; index++) {
			if (spawnTentacle(owner, mode, aim, target, true) != null)
				spawned++;
		}
		if (spawned < count) {
			for (ButcherTentacleEntity tentacle : attackTentacles(owner))
				tentacle.beginRetracting();
			state.mobActive = false;
			state.mobTargetUuid = null;
			return false;
		}
		return true;
	}

	/**
	 * ABORTED means the caster or target became unusable. FINISHED means nothing is running. LASH
	 * casts stay ACTIVE while any attack tentacle exists. LATCH_RIP counts ticks once every
	 * required tentacle has latched; at max(1, lashHoldTicks) it rips once and stops. With
	 * lashHoldTicks 20 the rip happens on the 20th fully latched tick.
	 */
	public static MobPowerTick tick(PowerCaster caster) {
		if (caster == null) return MobPowerTick.ABORTED;
		class_1309 owner = caster.entity();
		if (!genericCanUse(owner)) {
			stopGeneric(owner);
			return MobPowerTick.ABORTED;
		}
		ButcherState state = STATES.get(owner.method_5667());
		if (state == null || !state.mobActive) return MobPowerTick.FINISHED;
		List<ButcherTentacleEntity> tentacles = attackTentacles(owner);
		// No tentacles left means the cast ended on its own, so ownership and leftover targets are
		// released and the state is dropped.
		if (tentacles.isEmpty()) {
			GrabOwnershipManager.releaseAll(owner);
			releaseTargetsWithoutTentacles(owner);
			state.mobActive = false;
			// The two-argument remove drops the entry only if it still maps to this state object.
			STATES.remove(owner.method_5667(), state);
			return MobPowerTick.FINISHED;
		}
		class_1309 target = resolveLiving(owner, state.mobTargetUuid);
		if (state.mobCast == MobCast.LATCH_RIP) {
			if (target == null || !target.method_5805() ||
				cannotLatch(owner, target)) {
				stopGeneric(owner);
				return MobPowerTick.ABORTED;
			}
			applyCaptureControl(owner, state);
			if (tentaclesLatched(owner, target) >=
				requiredMobTentacles(owner, target)) {
				state.mobHoldTicks++;
				if (state.mobHoldTicks >=
					Math.max(1, ButcherConfig.current().lashHoldTicks)) {
					if (!state.mobRip)
						state.mobRip = ripGeneric(owner, target);
					stopGeneric(owner);
				}
			}
		}
		return state.mobActive ? MobPowerTick.ACTIVE :
			MobPowerTick.FINISHED;
	}

	public static void release(PowerCaster caster) {
		if (caster != null) stopGeneric(caster.entity());
	}

	public static void stop(PowerCaster caster, boolean aborted) {
		if (caster != null) stopGeneric(caster.entity());
	}

	/**
	 * Querying also cleans up: when nothing runs, leftover controlled targets are released and the
	 * state is dropped.
	 */
	public static boolean isActive(PowerCaster caster) {
		if (caster == null) return false;
		ButcherState state = STATES.get(caster.uuid());
		boolean running = (state != null && state.mobActive) ||
			!attackTentacles(caster.entity()).isEmpty();
		if (!running && state != null) {
			releaseTargetsWithoutTentacles(caster.entity());
			STATES.remove(caster.uuid(), state);
		}
		return running;
	}

	public static boolean isFinished(PowerCaster caster) {
		return caster == null || !isActive(caster);
	}

	public static void depower(PowerCaster caster) {
		if (caster != null) stopGeneric(caster.entity());
	}

	/**
	 * Mob-side counterpart of hasTentaclePower, which also requires the owner to be alive.
	 */
	private static boolean genericCanUse(class_1309 owner) {
		return owner != null && owner.method_5805() &&
			(PowerAbilityAccess.has(owner, ModPowers.BUTCHER) ||
				PowerAbilityAccess.has(owner, ModPowers.LOVE_SAUSAGE));
	}

	/**
	 * One tentacle for LOVE_SAUSAGE owners, otherwise the target's anchor count.
	 */
	private static int requiredMobTentacles(class_1309 owner,
		class_1309 target) {
		if (PowerAbilityAccess.has(owner, ModPowers.LOVE_SAUSAGE))
			return LOVE_SAUSAGE_MAX_TENTACLES;
		return requiredTentacles(target);
	}

	/**
	 * Returns false without effect unless the target is alive and fully latched. It then deals
	 * ripHits hits while the target stays alive, each after zeroing field_6008, and picks gore and
	 * sound from whether it died. Unlike rip(), it has no creative exemption and starts no grab
	 * cooldown.
	 */
	private static boolean ripGeneric(class_1309 owner,
		class_1309 target) {
		if (target == null || !target.method_5805() ||
			tentaclesLatched(owner, target) <
				requiredMobTentacles(owner, target)) return false;
		class_3218 world = (class_3218) owner.method_37908();
		for (int hit = 0; hit < ButcherConfig.current().ripHits &&
			target.method_5805(); hit++) {
			target.field_6008 = 0;
			target.method_5643(ModDamageTypes.source(world,
				ModDamageTypes.BUTCHER_RIP, owner), (float) ripDamage(owner));
		}
		boolean eviscerated = !target.method_5805();
		class_243 target_pos = target.method_19538()
			.method_1031(0.0, target.method_17682() * 0.5, 0.0);
		if (eviscerated) PhysicalBloodEffects.goreBurst(world, target, false);
		else PhysicalBloodEffects.targetRupture(world, target);
		world.method_14199(class_2398.field_11209,
			target_pos.field_1352, target_pos.field_1351, target_pos.field_1350, 12, .35, .35, .35, .1);
		world.method_43128(null, target_pos.field_1352, target_pos.field_1351, target_pos.field_1350,
			eviscerated ? class_3417.field_14742 :
			class_3417.field_14562,
			class_3419.field_15248, eviscerated ? .9F : .65F,
			eviscerated ? .78F : 1.15F);
		// Only a player owner gets the personal shake; the broadcast reaches everyone within 32
		// blocks of the target.
		if (owner instanceof class_3222 attacker)
			ScreenShakeNetworking.send(attacker, .85F, 10);
		ScreenShakeNetworking.broadcast(world, target.method_19538(), 32.0, .85F, 10,
			null);
		ripRecoilTentaclesOn(owner, target);
		return true;
	}

	/**
	 * Frees every controlled target by calling method_5875(false) over a copy of the set, clears
	 * the hold maps and retracts all attack tentacles. The state is removed at once for class_1308
	 * owners, and for others only when no attack tentacle remains; retracting tentacles still
	 * count, so a player's state usually survives this call.
	 */
	private static void stopGeneric(class_1309 owner) {
		ButcherState state = STATES.get(owner.method_5667());
		GrabOwnershipManager.releaseAll(owner);
		if (state != null) {
			state.mobActive = false;
			state.mobTargetUuid = null;
			state.mobHoldTicks = 0;
			for (UUID targetUuid : Set.copyOf(state.controlledTargets)) {
				class_1309 target = resolveLiving(owner, targetUuid);
				if (target != null) target.method_5875(false);
			}
			state.controlledTargets.clear();
			state.capturePositions.clear();
		}
		for (ButcherTentacleEntity tentacle : attackTentacles(owner))
			tentacle.beginRetracting();
		if (state != null && (owner instanceof class_1308 ||
			attackTentacles(owner).isEmpty()))
			STATES.remove(owner.method_5667(), state);
	}

	/**
	 * A rip on an armed, fully latched, aimed target takes priority and marks the hold consumed,
	 * so the release will not tap and no grab batch fires. Otherwise a stale charge is cancelled
	 * and the grab batch fires once when activeTicks reaches holdThresholdTicks; with a threshold
	 * of 8 that is the 8th held tick.
	 */
	private static void tickActiveInput(class_3222 player, ButcherState state) {
		state.activeTicks++;

		class_1309 ripTarget = state.ripArmedForPress ?
			ripTarget(player, state) : null;
		if (ripTarget != null) {
			state.ripInputClaimed = true;
			state.holdBatchFired = true;
			tickRipCharge(player, state, ripTarget);
			return;
		}
		if (state.ripTargetUuid != null) cancelRipCharge(player, state);

		if (!state.holdBatchFired &&
			state.activeTicks >= ButcherConfig.current().holdThresholdTicks) {
			fireHoldBatch(player, state);
			state.holdBatchFired = true;
		}
	}

	/**
	 * Keeps the locked rip target while it is still aimed at, alive and fully latched. Otherwise
	 * an aimed, fully latched target becomes the new lock with its charge reset to zero.
	 */
	private static class_1309 ripTarget(class_3222 player, ButcherState state) {
		class_1309 aimed = aimedCapturedTarget(player, tentacleRange(player));
		if (aimed == null) return null;
		class_1309 locked = resolveLiving(player, state.ripTargetUuid);
		if (locked != null && locked.method_5805() &&
			locked.method_5667().equals(aimed.method_5667()) &&
			tentaclesLatched(player, locked) >= requiredTentaclesForOwner(player, locked)) {
			return locked;
		}
		if (aimed != null &&
			tentaclesLatched(player, aimed) >= requiredTentaclesForOwner(player, aimed)) {
			state.ripTargetUuid = aimed.method_5667();
			state.ripChargeTicks = 0;
			state.ripBlockedNoticeSent = false;
			return aimed;
		}
		return null;
	}

	/**
	 * TentacleRipRules gives the required charge ticks. A negative value means immune: the notice
	 * is sent once per lock and the bar stays hidden. Zero rips at once. Otherwise the charge
	 * grows by one tick, capped at the requirement. With required 40, tick 20 gives progress 0.5,
	 * a sound pitch of 1.295 and a victim shake of 0.27.
	 */
	private static void tickRipCharge(class_3222 player, ButcherState state,
		class_1309 target) {
		int required = TentacleRipRules.requiredChargeTicks(target);
		if (required < 0) {
			if (!state.ripBlockedNoticeSent) {
				player.method_7353(class_2561.method_43471(
						"message.compoundv.butcher.rip_immune"),
					true);
				state.ripBlockedNoticeSent = true;
			}
			ButcherNetworking.sendRipState(player, false, 0.0F);
			return;
		}
		state.ripRequiredTicks = required;
		if (required == 0) {
			ButcherNetworking.sendRipState(player, true, 1.0F);
			rip(player, state, target);
			clearRipCharge(state);
			ButcherNetworking.sendRipState(player, false, 0.0F);
			return;
		}
		state.ripChargeTicks = Math.min(required, state.ripChargeTicks + 1);
		float progress = (float) state.ripChargeTicks / (float) required;
		ButcherNetworking.sendRipState(player, true, progress);
		// The grip sound plays on the first charge tick and every 8th tick, rising in pitch as the
		// bar fills.
		if (state.ripChargeTicks == 1 || state.ripChargeTicks % 8 == 0) {
			class_243 position = target.method_5829().method_1005();
			player.method_51469().method_43128(
				null,
				position.field_1352,
				position.field_1351,
				position.field_1350,
				class_3417.field_14860,
				class_3419.field_15248,
				1.15F,
				.72F + progress * 1.15F
			);
		}
		if (state.ripChargeTicks % 5 == 0 && target instanceof class_3222 victim)
			ScreenShakeNetworking.send(victim, .06F + progress * .42F, 6);
		if (state.ripChargeTicks >= required) {
			rip(player, state, target);
			clearRipCharge(state);
			ButcherNetworking.sendRipState(player, false, 0.0F);
		}
	}

	/**
	 * The client is told to hide the rip bar only when a charge was actually in progress, avoiding
	 * a packet on every release.
	 */
	private static void cancelRipCharge(class_3222 player, ButcherState state) {
		if (state.ripTargetUuid != null || state.ripChargeTicks > 0) {
			ButcherNetworking.sendRipState(player, false, 0.0F);
		}
		clearRipCharge(state);
	}

	private static void clearRipCharge(ButcherState state) {
		state.ripTargetUuid = null;
		state.ripChargeTicks = 0;
		state.ripRequiredTicks = 0;
		state.ripBlockedNoticeSent = false;
	}

	private static int requiredTentaclesForOwner(class_1309 owner,
		class_1309 target) {
		if (PowerAbilityAccess.has(owner, ModPowers.LOVE_SAUSAGE))
			return LOVE_SAUSAGE_MAX_TENTACLES;
		return requiredTentacles(target);
	}

	/**
	 * LOVE_SAUSAGE owners with any tentacle already out cannot lash again.
	 */
	private static void tap(class_3222 player, ButcherState state) {
		if (PowerAbilityAccess.has(player, ModPowers.LOVE_SAUSAGE) &&
			!tentacles(player).isEmpty()) {
			return;
		}
		fireLash(player);
	}

	private static void fireLash(class_3222 player) {
		// The lash aims along the look from the tentacle origin and stops at the first block the
		// ray hits within range.
		class_243 start = tentacleOrigin(player);
		class_243 look = player.method_5828(1.0F).method_1029();

		class_243 end = blockLimitedEnd(
			player,
			start,
			look,
			tentacleRange(player)
		);

		spawnTentacle(player, ButcherTentacleMode.LASHING, end, null);
	}

	/**
	 * Runs with no silence check and no tap cooldown, unlike a tap made through setActive.
	 */
	public static void fireUncontrolledTap(class_3222 player) {
		if (!player.method_5805() || !hasTentaclePower(player)) return;
		fireLash(player);
	}

	/** Involuntary tentacle for Mutation: sometimes latches onto a random
	 * nearby target, otherwise lashes out in a random direction. */
	public static void fireUncontrolledTentacle(class_3222 player,
		Set<UUID> mutationTargets) {
		// Limits are made room for once for the whole anchor set, and each spawn passes
		// enforceLimit false, so the tentacles of one grab do not evict each other. The chosen
		// target goes into mutationTargets, which excludes it from later picks and lets
		// releaseUncontrolledTargets free it.
		if (!player.method_5805() || !hasTentaclePower(player)) return;
		ButcherConfig config = ButcherConfig.current();
		// Half of the involuntary attacks try to latch onto a target.
		if (player.method_6051().method_43056()) {
			List<class_1309> targets =
				uncontrolledTargets(player, config, mutationTargets);
			if (!targets.isEmpty()) {
				class_1309 target = targets.get(player.method_6051().method_43048(
					targets.size()
				));
				List<class_243> anchors = targetAnchors(target);
				ensureTentacleLimit(player, anchors.size());
				for (class_243 anchor : anchors) {
					spawnTentacle(
						player,
						ButcherTentacleMode.SEEKING,
						anchor,
						target,
						false
					);
				}
				mutationTargets.add(target.method_5667());
				sendTendrilCount(player);
				return;
			}
		}
		// The random lash starts at the chest, not at tentacleOrigin.
		class_243 start = chestPosition(player);
		class_243 look = randomTentacleDirection(player);
		class_243 end = blockLimitedEnd(player, start, look, tentacleRange(player));
		spawnTentacle(player, ButcherTentacleMode.LASHING, end, null);
		sendTendrilCount(player);
	}

	/** Releases every target grabbed by involuntary Mutation tentacles. */
	public static void releaseUncontrolledTargets(class_3222 player,
		Set<UUID> mutationTargets) {
		// Each recorded target is released through releaseCapturedTarget, which also starts its
		// grab cooldown if it was controlled.
		if (mutationTargets == null || mutationTargets.isEmpty()) return;
		for (UUID target : Set.copyOf(mutationTargets))
			releaseCapturedTarget(player, target);
		mutationTargets.clear();
		sendTendrilCount(player);
	}

	/**
	 * Only the best-aimed candidate is used; if it is on grab cooldown, the whole batch is
	 * cancelled with a message. Spawning starts at the index equal to the count of tentacles
	 * already latched or seeking, so only missing anchors are filled. With two anchors, one
	 * already held and tentaclesPerHoldUse 2, exactly one tentacle spawns. LOVE_SAUSAGE aims a
	 * single tentacle at mid-height.
	 */
	private static void fireHoldBatch(class_3222 player, ButcherState state) {
		ButcherConfig config = ButcherConfig.current();
		boolean loveSausage = PowerAbilityAccess.has(player, ModPowers.LOVE_SAUSAGE);
		if (loveSausage && !tentacles(player).isEmpty()) return;
		List<class_1309> targets = holdTargets(player, config);
		if (!targets.isEmpty()) {
			class_1309 primary = targets.get(0);
			if (grabOnCooldown(player, state, primary)) {
				player.method_7353(class_2561.method_43471(
						"message.compoundv.butcher.grab_cooldown"),
					true);
				return;
			}
			targets = List.of(primary);
		}
		int spawned = 0;
		int toSpawn = loveSausage ? LOVE_SAUSAGE_MAX_TENTACLES :
			config.tentaclesPerHoldUse;
		for (class_1309 target : targets) {
			int alreadyLatched = tentaclesLatchedOrSeeking(player, target);
			List<class_243> anchors = loveSausage ?
				List.of(target.method_19538().method_1031(0.0, target.method_17682() * 0.5, 0.0)) :
				targetAnchors(target);
			for (int index = alreadyLatched; index < anchors.size() &&
				spawned < toSpawn; index++) {
				if (spawnTentacle(
					player,
					ButcherTentacleMode.SEEKING,
					anchors.get(index),
					target
				) != null)
					spawned++;
			}

			if (spawned >= toSpawn) break;
		}

		// An empty target list, or every spawn being refused, ends in the no_targets message
		// instead of the sound.
		if (spawned > 0) {
			player.method_51469().method_43128(
				null,
				player.method_23317(),
				player.method_23318(),
				player.method_23321(),
				class_3417.field_38078,
				class_3419.field_15248,
				0.75F,
				0.65F
			);
		} else {
			player.method_7353(class_2561.method_43471(
					"message.compoundv.butcher.no_targets"),
				true);
		}
	}

	/**
	 * Candidates come from a box of half-size range around the chest, then are kept only within a
	 * sphere of that range measured to their mid-height. They must be latchable, not already in
	 * mutationTargets, not already targeted by this owner and not hidden behind a block.
	 */
	private static List<class_1309> uncontrolledTargets(class_3222 player,
		ButcherConfig config, Set<UUID> mutationTargets) {
		class_243 start = chestPosition(player);
		double range = tentacleRange(player);
		double maxDistanceSq = range * range;
		class_238 area = new class_238(start, start).method_1014(range);
		List<class_1309> results = new ArrayList<>();
		for (class_1309 target : player.method_51469().method_8390(
			class_1309.class,
			area,
			class_1309::method_5805
		)) {
			if (target == player || target.method_7325()) continue;
			if (cannotLatch(player, target)) continue;
			if (mutationTargets.contains(target.method_5667())) continue;
			if (tentaclesLatchedOrSeeking(player, target) > 0) continue;
			class_243 center = target.method_19538().method_1031(0.0, target.method_17682() * 0.5, 0.0);
			if (start.method_1025(center) > maxDistanceSq) continue;
			if (isBehindWall(player, start, center)) continue;
			results.add(target);
		}
		return results;
	}

	/**
	 * The yaw is uniform over a full turn and the vertical component is in [0, 0.85), so
	 * directions point level or upward. The horizontal part is sqrt(1 - v²), which keeps the
	 * vector unit length: v = 0.6 gives 0.8.
	 */
	private static class_243 randomTentacleDirection(class_3222 player) {
		double angle = player.method_6051().method_43058() * Math.PI * 2.0;
		double vertical = player.method_6051().method_43058() * 0.85;
		double horizontal = Math.sqrt(Math.max(0.0, 1.0 - vertical * vertical));
		return new class_243(
			-Math.sin(angle) * horizontal,
			vertical,
			Math.cos(angle) * horizontal
		).method_1029();
	}

	/**
	 * Does nothing unless the target is fully latched. The grab cooldown starts whether the target
	 * dies or survives, and the attached tentacles recoil through ripRecoilTentaclesOn instead of
	 * a plain retract.
	 */
	private static void rip(class_3222 player, ButcherState state,
		class_1309 target) {
		int required = PowerAbilityAccess.has(player, ModPowers.LOVE_SAUSAGE) ?
			LOVE_SAUSAGE_MAX_TENTACLES : requiredTentacles(target);
		if (tentaclesLatched(player, target) < required) return;
		for (int hit = 0; hit < ButcherConfig.current().ripHits &&
			target.method_5805(); hit++) {
			// Clears the vanilla post-hit damage immunity so every rip hit
			// lands in rapid succession.
			target.field_6008 = 0;
			// Creative-mode players are exempt. Mobs and survival players
			// still receive the normal source-owned rip damage.
			if (!(target instanceof class_3222 targetPlayer &&
				targetPlayer.method_31549().field_7477)) {
				target.method_5643(ModDamageTypes.source(
					player.method_51469(), ModDamageTypes.BUTCHER_RIP, player
				), (float) ripDamage(player));
			}
		}
		boolean eviscerated = !target.method_5805();
		class_243 targetPos = target.method_19538()
			.method_1031(0.0, target.method_17682() * 0.5, 0.0);
		startGrabCooldown(player, state, target.method_5667());
		if (eviscerated) {
			PhysicalBloodEffects.goreBurst(player.method_51469(), target, false);
		} else {
			PhysicalBloodEffects.targetRupture(player.method_51469(), target);
		}

		player.method_51469().method_14199(
			class_2398.field_11209,
			targetPos.field_1352,
			targetPos.field_1351,
			targetPos.field_1350,
			12,
			0.35,
			0.35,
			0.35,
			0.1
		);

		player.method_51469().method_43128(
			null,
			targetPos.field_1352,
			targetPos.field_1351,
			targetPos.field_1350,
			eviscerated ? class_3417.field_14742 :
				class_3417.field_14562,
			class_3419.field_15248,
			eviscerated ? 0.9F : 0.65F,
			eviscerated ? 0.78F : 1.15F
		);
		ScreenShakeNetworking.send(player, 0.85F, 10);
		ScreenShakeNetworking.broadcast(
			player.method_51469(),
			target.method_19538(),
			32.0,
			0.85F,
			10,
			null
		);
		ripRecoilTentaclesOn(player, target);
	}

	/**
	 * Counter-grab for BUTCHER owners only: a living, non-spectator attacker that is not a
	 * tentacle, is latchable, lies within tentacle range of the chest and is in line of sight gets
	 * seeking tentacles on all its anchors. Room is made once for the whole set, and each spawn
	 * skips the limit; spawnTentacle still refuses them while the attacker is on grab cooldown.
	 */
	public static void onOwnerDamaged(class_3222 player, class_1282 source) {
		if (!player.method_5805() || PowerSilenceManager.isSilenced(player) ||
			!hasTentaclePower(player)) return;

		if (PowerAbilityAccess.has(player, ModPowers.LOVE_SAUSAGE)) return;

		class_1297 attacker = source.method_5529();

		if (!(attacker instanceof class_1309 livingAttacker) || attacker == player ||
			attacker instanceof ButcherTentacleEntity ||
			livingAttacker.method_7325()) {
			return;
		}

		class_243 start = chestPosition(player);
		if (cannotLatch(player, livingAttacker)) {
			return;
		}

		class_243 target = livingAttacker.method_19538().method_1031(0.0, livingAttacker.method_17682() * 0.5, 0.0);
		double range = tentacleRange(player);

		if (start.method_1025(target) > range * range) return;
		if (isBehindWall(player, start, target)) return;

		List<class_243> anchors = targetAnchors(livingAttacker);
		ensureTentacleLimit(player, anchors.size());
		for (class_243 anchor : anchors)
			spawnTentacle(player, ButcherTentacleMode.SEEKING, anchor, livingAttacker, false);
		sendTendrilCount(player);
	}

	private static ButcherTentacleEntity spawnTentacle(class_1309 player,
		ButcherTentacleMode mode, class_243 target, class_1309 targetEntity) {
		return spawnTentacle(player, mode, target, targetEntity, true);
	}

	/**
	 * Checks run in this order: the player grab cooldown for seeking spawns, then the reduced
	 * limit while any destroyed tentacle is recovering (ensureTentacleLimit is skipped then, so
	 * nothing is evicted), then eviction when enforceLimit is set. With maximum 6, reserved 2,
	 * mirrored 0 and one destroyed tentacle, the limit is 3, so a fourth active tentacle is
	 * refused. A server world is required.
	 */
	private static ButcherTentacleEntity spawnTentacle(class_1309 player,
		ButcherTentacleMode mode, class_243 target,
		class_1309 targetEntity, boolean enforceLimit) {
		if (mode == ButcherTentacleMode.SEEKING && targetEntity != null &&
			player instanceof class_3222 serverPlayer) {
			ButcherState ownerState = state(serverPlayer);
			if (grabOnCooldown(serverPlayer, ownerState, targetEntity)) {
				return null;
			}
		}
		int disabled = destroyedTentacleCount(player);
		if (disabled > 0 && activeTentacles(player).size() >=
			attackTentacleLimit(player, disabled)) return null;
		if (enforceLimit) ensureTentacleLimit(player, 1);
		if (!(player.method_37908() instanceof class_3218 world)) return null;

		ButcherTentacleEntity tentacle = ModEntities.BUTCHER_TENTACLE.method_5883(world);

		if (tentacle == null) return null;
		class_243 origin = tentacleOrigin(player);
		tentacle.method_5808(
			origin.field_1352,
			origin.field_1351,
			origin.field_1350,
			player.method_36454(),
			player.method_36455()
		);

		// Initialisation happens before method_8649 adds the entity, so the tentacle enters the
		// world already bound to its owner and mode.
		tentacle.initialize(player, mode, target, targetEntity);
		if (PowerAbilityAccess.has(player, ModPowers.LOVE_SAUSAGE))
			tentacle.setLoveSausage(true);

		world.method_8649(tentacle);
		// Hitboxes are spawned after the tentacle has been added, and each one references it.
		spawnAttackHitboxes(world, tentacle);

		world.method_43128(
			null,
			origin.field_1352,
			origin.field_1351,
			origin.field_1350,
			class_3417.field_14949,
			class_3419.field_15248,
			0.9F,
			0.9F
		);

		// Tracking the id is what lets tentacles() and every count in this class see the new
		// tentacle.
		TENTACLES_BY_OWNER
			.computeIfAbsent(player.method_5667(), ignored -> new ArrayList<>())
			.add(tentacle.method_5667());

		ButcherSupportManager.assignAttackLimb(player, tentacle);
		return tentacle;
	}

	/**
	 * Creates six segment hitboxes indexed 0 to 5, all first placed at the tentacle's position; a
	 * hitbox that fails to create is skipped and the remaining ones still spawn.
	 */
	private static void spawnAttackHitboxes(class_3218 world, ButcherTentacleEntity tentacle) {
		for (int segment = 0; segment < 6; segment++) {
			ButcherTentacleHitboxEntity hitbox =
				ModEntities.BUTCHER_TENTACLE_HITBOX.method_5883(world);
			if (hitbox == null) continue;
			hitbox.initialize(tentacle, segment);
			hitbox.method_5808(tentacle.method_23317(), tentacle.method_23318(), tentacle.method_23321(), 0.0F, 0.0F);
			world.method_8649(hitbox);
		}
	}

	/**
	 * Registers a tentacle spawned elsewhere in this package so the owner's counts and lookups
	 * include it.
	 */
	static void trackTentacle(class_1309 player, ButcherTentacleEntity tentacle) {
		TENTACLES_BY_OWNER
			.computeIfAbsent(player.method_5667(), ignored -> new ArrayList<>())
			.add(tentacle.method_5667());
	}

	/**
	 * While destroyed tentacles are recovering, eviction is skipped and spawnTentacle refuses
	 * instead; infinite energy without deployed supports skips it too. Otherwise excess tentacles
	 * are evicted from the front of the list sorted by method_5628, together with every tentacle
	 * sharing the first one's target. With limit 4, four active and 2 incoming, the excess is 2,
	 * and if the first holds a pair both retract.
	 */
	private static void ensureTentacleLimit(class_1309 player, int incoming) {
		int destroyed = destroyedTentacleCount(player);
		if (destroyed > 0) return;
		if (GeneralConfig.infiniteEnergy() &&
			!ButcherSupportManager.isDeployed(player)) return;
		int maximum = attackTentacleLimit(player, destroyed);
		List<ButcherTentacleEntity> active = activeTentacles(player);
		int excess = active.size() + incoming - maximum;
		if (excess <= 0) return;
		active.sort(Comparator.comparingInt(class_1297::method_5628));
		while (excess > 0 && !active.isEmpty()) {
			ButcherTentacleEntity oldest = active.get(0);
			Optional<UUID> oldestTarget = oldest.getTargetUuid();
			List<ButcherTentacleEntity> victims = new ArrayList<>();
			if (oldestTarget.isPresent()) {
				for (ButcherTentacleEntity tentacle : active) {
					if (tentacle.getTargetUuid().map(oldestTarget.get()::equals).orElse(false))
						victims.add(tentacle);
				}
			}
			if (victims.isEmpty()) victims.add(oldest);
			for (ButcherTentacleEntity victim : victims) victim.beginRetracting();
			excess -= victims.size();
			// The list is rebuilt after each eviction, so tentacles now in RETRACTING mode drop
			// out of the active count.
			active = activeTentacles(player);
			active.sort(Comparator.comparingInt(class_1297::method_5628));
		}
	}

	/**
	 * Targets that are controlled but no longer captured are released first. Each captured
	 * target's hold position is computed on demand at the lift height, clamped against blocks,
	 * stored back and enforced, and a mob target is pointed at one of the latched tentacles. This
	 * player overload clamps from the chest; the class_1309 one clamps from tentacleOrigin.
	 */
	private static void applyCaptureControl(class_3222 player, ButcherState state) {
		Map<UUID, class_1309> captured = capturedTargets(player);
		releaseMissingControlledTargets(player, state, captured.keySet());
		for (class_1309 target : captured.values()) {
			class_243 desired = state.capturePositions.computeIfAbsent(
				target.method_5667(),
				ignored -> raisedCapturePosition(target)
			);
			desired = clampHeldPosition(player, target, desired);
			state.capturePositions.put(target.method_5667(), desired);
			target.method_5875(true);
			holdCapturedTarget(
				player,
				target,
				desired,
				ButcherConfig.current().captureMoveCorrection
			);
			target.field_6017 = 0.0F;
			state.controlledTargets.add(target.method_5667());
			encourageMobToAttackTentacle(player, target);
		}
	}

	/** Players are teleported to the held position; other entities are
	 * pulled towards it through their velocity. */
	private static void holdCapturedTarget(class_1309 owner,
		class_1309 target, class_243 desired, double correctionVelocity) {
		// A target player is teleported only when more than 0.01 away from the hold (squared
		// distance above 1e-4) and its velocity is zeroed. Other entities get a velocity equal to
		// the offset times correctionVelocity: an offset of (0, 1, 0) with 0.5 gives (0, 0.5, 0).
		if (target instanceof class_3222 targetPlayer) {
			if (targetPlayer.method_19538().method_1025(desired) > 1.0e-4) {
				targetPlayer.method_5859(desired.field_1352, desired.field_1351, desired.field_1350);
			}
			targetPlayer.method_18799(class_243.field_1353);
			targetPlayer.field_6037 = true;
			GrabPositionNetworking.broadcastAuthoritativeHeldPosition(
				owner,
				target,
				desired
			);
			return;
		}
		class_243 correction = desired.method_1020(target.method_19538())
			.method_1021(correctionVelocity);
		target.method_18799(correction);
		target.field_6037 = true;
		GrabPositionNetworking.broadcastAuthoritativeHeldPosition(
			owner,
			target,
			desired
		);
	}

	/**
	 * Hands the first tentacle latched to the mob to method_5980, unless method_5968 already
	 * returns a tentacle, so it is not re-set every tick.
	 */
	private static void encourageMobToAttackTentacle(class_3222 player, class_1309 target) {
		if (!(target instanceof class_1308 mob) ||
			mob.method_5968() instanceof ButcherTentacleEntity) {
			return;
		}

		for (ButcherTentacleEntity tentacle : tentacles(player)) {
			if (tentacle.isLatchedTo(target)) {
				mob.method_5980(tentacle);
				return;
			}
		}
	}

	/**
	 * A reel target that died or stopped being captured is dropped; LOVE_SAUSAGE owners then stop
	 * reeling. The loop sound plays every 8 ticks with pitch 1 - distance/range, so a target 3
	 * away with range 12 gives 0.75. Without a target every captured one is pulled in; with one,
	 * it follows the aim.
	 */
	private static void handleReel(class_3222 player, ButcherState state) {
		double range = tentacleRange(player);
		class_1309 target = resolveLiving(player, state.reelTargetUuid);

		if (target != null &&
			(!target.method_5805() ||
				!capturedTargets(player).containsKey(target.method_5667()))) {
			target = null;
			state.reelTargetUuid = null;
		}

		if (target == null && loveSausage(player)) return;
		if (state.reelingTicks % 8 == 0) {
			double distance = target == null ?
				range : target.method_5829().method_1005().method_1022(
					chestPosition(player)
				);
			float pitch =
				(float) (1.0 - Math.min(1.0, distance / range));
			VanillaAbilitySoundscape.tendrilReelLoop(
				player.method_51469(),
				chestPosition(player),
				pitch
			);
		}
		if (target == null) {
			for (class_1309 captured : capturedTargets(player).values())
				reelCapturedTarget(player, state, captured);
			return;
		}
		moveCapturedTargetToAim(player, state, target);
	}

	/**
	 * The aimed point is the eye plus look times the clamped reel distance, cut short at the first
	 * block. The stored hold is its bottom, half the target's height lower, so the target's centre
	 * sits on the aim line.
	 */
	private static void moveCapturedTargetToAim(class_3222 player,
		ButcherState state, class_1309 target) {
		class_243 eye = player.method_33571();
		class_243 look = player.method_5828(1.0F).method_1029();
		double distance =
			clampReelDistance(player, state.reelDistance);
		state.reelDistance = distance;
		class_243 aimedCenter = blockLimitedEnd(player, eye, look, distance);
		class_243 aimedBottom = aimedCenter.method_1031(
			0.0,
			-target.method_17682() * 0.5,
			0.0
		);
		state.capturePositions.put(
			target.method_5667(),
			clampHeldPosition(player, target, aimedBottom)
		);
	}

	/**
	 * Moves the stored hold so the target's centre steps toward the chest by min(reelSpeed,
	 * distance - captureHoldDistance). With distance 8, hold distance 2.5 and speed 0.6 the step
	 * is 0.6; at 2.9 it is 0.4, so the target stops exactly at the hold distance.
	 */
	private static void reelCapturedTarget(class_3222 player,
		ButcherState state, class_1309 target) {
		class_243 currentBottom = state.capturePositions.computeIfAbsent(
			target.method_5667(),
			ignored -> raisedCapturePosition(target)
		);

		class_243 currentCenter = currentBottom.method_1031(
			0.0,
			target.method_17682() * 0.5,
			0.0
		);

		class_243 chest = chestPosition(player);
		class_243 toChest = chest.method_1020(currentCenter);
		double distance = toChest.method_1033();
		double requiredDistance =
			ButcherConfig.current().captureHoldDistance;

		if (distance <= requiredDistance || distance <= 1.0e-5) return;
		double step = Math.min(
			ButcherConfig.current().reelSpeed,
			distance - requiredDistance
		);

		class_243 nextCenter = currentCenter.method_1019(
			toChest.method_1029().method_1021(step)
		);
		class_243 nextBottom = nextCenter.method_1031(
			0.0,
			-target.method_17682() * 0.5,
			0.0
		);
		state.capturePositions.put(
			target.method_5667(),
			clampHeldPosition(player, target, nextBottom)
		);
	}

	/**
	 * Initial hold: the target's own position raised by captureLiftHeight.
	 */
	private static class_243 raisedCapturePosition(class_1309 target) {
		return target.method_19538().method_1031(
			0.0,
			ButcherConfig.current().captureLiftHeight,
			0.0
		);
	}

	/**
	 * Only a fully captured target under the crosshair is released, with the release sound at its
	 * centre.
	 */
	private static void releaseAimedCapturedTarget(class_3222 player,
		ButcherState state) {
		class_1309 target = aimedCapturedTarget(player, tentacleRange(player));
		if (target != null) {
			VanillaAbilitySoundscape.tendrilRelease(
				player.method_51469(),
				target.method_5829().method_1005()
			);
			releaseCapturedTarget(player, target.method_5667());
			state.capturePositions.remove(target.method_5667());
			state.controlledTargets.remove(target.method_5667());
			target.method_5875(false);
		}
	}

	private static void releaseCapturedTarget(class_3222 player, UUID targetUuid) {
		releaseCapturedTarget((class_1309) player, targetUuid);
	}

	/**
	 * The lower bound is min(minimumControlDistance, range), so it never exceeds the upper bound.
	 * With minimum 2 and range 12, an input of 0.5 gives 2 and 20 gives 12.
	 */
	private static double clampReelDistance(class_3222 player, double distance) {
		double minimum = Math.min(ButcherConfig.current().minimumControlDistance,
			tentacleRange(player));
		return Math.max(minimum, Math.min(tentacleRange(player), distance));
	}

	/**
	 * Starts a grab cooldown only for a player owner whose state lists the target as controlled,
	 * and ends a rip charge on that target. Then it drops ownership, retracts every tentacle
	 * targeting it, forgets its hold and reel data and calls method_5875(false) on it if it still
	 * resolves.
	 */
	private static void releaseCapturedTarget(class_1309 owner, UUID targetUuid) {
		ButcherState existingState = STATES.get(owner.method_5667());
		if (owner instanceof class_3222 player && existingState != null &&
			existingState.controlledTargets.contains(targetUuid)) {
			startGrabCooldown(player, existingState, targetUuid);
		}
		if (owner instanceof class_3222 player && existingState != null &&
			targetUuid.equals(existingState.ripTargetUuid)) {
			cancelRipCharge(player, existingState);
		}
		GrabOwnershipManager.release(owner, targetUuid);
		for (ButcherTentacleEntity tentacle : tentacles(owner)) {
			if (tentacle.getTargetUuid().map(targetUuid::equals).orElse(false))
				tentacle.beginRetracting();
		}
		ButcherState state = STATES.get(owner.method_5667());
		if (state != null) {
			state.capturePositions.remove(targetUuid);
			state.controlledTargets.remove(targetUuid);
			if (targetUuid.equals(state.reelTargetUuid)) {
				state.reelTargetUuid = null;
				state.reelDistance = 0.0;
			}
		}
		class_1297 entity = owner.method_37908() instanceof class_3218 world ?
			world.method_14190(targetUuid) : null;
		if (entity instanceof class_1309 living) living.method_5875(false);
	}

	/**
	 * Collects the alive targets of LATCHED tentacles in the order the tentacles were spawned,
	 * then keeps only those holding at least the required count. A two-anchor target with one
	 * latched tentacle is not captured yet.
	 */
	private static Map<UUID, class_1309> capturedTargets(class_3222 player) {
		Map<UUID, class_1309> targets = new LinkedHashMap<>();
		for (ButcherTentacleEntity tentacle : tentacles(player)) {
			if (tentacle.getTentacleMode() != ButcherTentacleMode.LATCHED) continue;
			tentacle.getTargetUuid().ifPresent(targetUuid -> {
				class_1297 entity = player.method_51469().method_14190(targetUuid);
				if (entity instanceof class_1309 living && living.method_5805())
					targets.put(targetUuid, living);
			});
		}
		// Only targets held by every tentacle they need count as captured.
		targets.values().removeIf(target ->
			tentaclesLatched(player, target) < requiredTentaclesForOwner(player, target));
		return targets;
	}

	/**
	 * Same as the player overload but for any owner, returning an empty map when the owner is not
	 * in a server world.
	 */
	private static Map<UUID, class_1309> capturedTargets(class_1309 owner) {
		Map<UUID, class_1309> targets = new LinkedHashMap<>();
		if (!(owner.method_37908() instanceof class_3218 world)) return targets;
		for (ButcherTentacleEntity tentacle : tentacles(owner)) {
			if (tentacle.getTentacleMode() != ButcherTentacleMode.LATCHED) continue;
			tentacle.getTargetUuid().ifPresent(targetUuid -> {
				class_1297 entity = world.method_14190(targetUuid);
				if (entity instanceof class_1309 living && living.method_5805())
					targets.put(targetUuid, living);
			});
		}
		targets.values().removeIf(target ->
			tentaclesLatched(owner, target) < requiredTentaclesForOwner(owner, target));
		return targets;
	}

	private static boolean isCapturedBy(class_3222 player, class_1309 target) {
		return tentaclesLatched(player, target) > 0;
	}

	private static int tentaclesLatched(class_3222 player, class_1309 target) {
		return tentaclesLatched((class_1309) player, target);
	}

	/**
	 * Counts only tentacles whose isLatchedTo matches, so seeking ones do not count toward a rip
	 * or a capture.
	 */
	private static int tentaclesLatched(class_1309 player, class_1309 target) {
		int count = 0;
		for (ButcherTentacleEntity tentacle : tentacles(player)) {
			if (tentacle.isLatchedTo(target)) count++;
		}
		return count;
	}

	private static int tentaclesLatchedOrSeeking(class_3222 player, class_1309 target) {
		return tentaclesLatchedOrSeeking((class_1309) player, target);
	}

	/**
	 * Counts every tentacle targeting this entity in a mode other than RETRACTING, latched or
	 * still seeking.
	 */
	private static int tentaclesLatchedOrSeeking(class_1309 player, class_1309 target) {
		int count = 0;
		for (ButcherTentacleEntity tentacle : tentacles(player)) {
			if (tentacle.getTargetUuid().map(target.method_5667()::equals).orElse(false) &&
				tentacle.getTentacleMode() != ButcherTentacleMode.RETRACTING)
				count++;
		}
		return count;
	}

	private static void retractTentaclesOn(class_3222 player, class_1309 target) {
		retractTentaclesOn(player, target.method_5667());
		target.method_5875(false);
	}

	private static void retractTentaclesOn(class_1309 player, class_1309 target) {
		retractTentaclesOn(player, target.method_5667());
		target.method_5875(false);
	}

	/**
	 * Ownership is released first, then the attached tentacles recoil from the target's centre
	 * instead of simply retracting. No grab cooldown is set here; rip() sets its own.
	 */
	private static void ripRecoilTentaclesOn(class_1309 owner, class_1309 target) {
		UUID targetUuid = target.method_5667();
		class_243 center = target.method_19538()
			.method_1031(0.0, target.method_17682() * 0.5, 0.0);
		GrabOwnershipManager.release(owner, targetUuid);
		List<ButcherTentacleEntity> attached = tentacles(owner).stream()
			.filter(tentacle -> tentacle.getTargetUuid().map(targetUuid::equals).orElse(false))
			.toList();
		for (ButcherTentacleEntity tentacle : attached) tentacle.beginRipRecoil(center);
		ButcherState state = STATES.get(owner.method_5667());
		if (state != null) {
			state.capturePositions.remove(targetUuid);
			state.controlledTargets.remove(targetUuid);
			if (targetUuid.equals(state.reelTargetUuid)) {
				state.reelTargetUuid = null;
				state.reelDistance = 0.0;
			}
		}
		target.method_5875(false);
	}

	private static void retractTentaclesOn(class_3222 player, UUID targetUuid) {
		GrabOwnershipManager.release(player, targetUuid);
		for (ButcherTentacleEntity tentacle : tentacles(player)) {
			if (tentacle.getTargetUuid().map(targetUuid::equals).orElse(false))
				tentacle.beginRetracting();
		}
		ButcherState state = STATES.get(player.method_5667());
		if (state != null) {
			state.capturePositions.remove(targetUuid);
			state.controlledTargets.remove(targetUuid);
		}
		class_1297 entity = player.method_51469().method_14190(targetUuid);
		if (entity instanceof class_1309 living) living.method_5875(false);
	}

	private static void encourageMobToAttackTentacle(class_1309 owner, class_1309 target) {
		if (!(target instanceof class_1308 mob) ||
			mob.method_5968() instanceof ButcherTentacleEntity) {
			return;
		}

		for (ButcherTentacleEntity tentacle : tentacles(owner)) {
			if (tentacle.isLatchedTo(target)) {
				mob.method_5980(tentacle);
				return;
			}
		}
	}

	/**
	 * Owner-generic version used by latching callbacks and mob casts, with clamping from
	 * tentacleOrigin.
	 */
	private static void applyCaptureControl(class_1309 owner, ButcherState state) {
		Map<UUID, class_1309> captured = capturedTargets(owner);
		releaseMissingControlledTargets(owner, state, captured.keySet());
		for (class_1309 target : captured.values()) {
			class_243 desired = state.capturePositions.computeIfAbsent(
				target.method_5667(),
				ignored -> raisedCapturePosition(target)
			);
			desired = clampHeldPosition(owner, target, desired);
			state.capturePositions.put(target.method_5667(), desired);
			target.method_5875(true);
			holdCapturedTarget(
				owner,
				target,
				desired,
				ButcherConfig.current().captureMoveCorrection
			);
			target.field_6017 = 0.0F;
			state.controlledTargets.add(target.method_5667());
			encourageMobToAttackTentacle(owner, target);
		}
	}

	private static void retractTentaclesOn(class_1309 player, UUID targetUuid) {
		GrabOwnershipManager.release(player, targetUuid);
		for (ButcherTentacleEntity tentacle : tentacles(player)) {
			if (tentacle.getTargetUuid().map(targetUuid::equals).orElse(false))
				tentacle.beginRetracting();
		}
		ButcherState state = STATES.get(player.method_5667());
		if (state != null) {
			state.capturePositions.remove(targetUuid);
			state.controlledTargets.remove(targetUuid);
			if (targetUuid.equals(state.reelTargetUuid)) {
				state.reelTargetUuid = null;
				state.reelDistance = 0.0;
			}
		}
		class_1297 entity = player.method_37908() instanceof class_3218 world ?
			world.method_14190(targetUuid) : null;
		if (entity instanceof class_1309 living) living.method_5875(false);
	}

	private static void releaseTargetsWithoutTentacles(class_3222 player) {
		// Stricter than the class_1309 overload: anything not fully captured is released.
		ButcherState state = STATES.get(player.method_5667());
		if (state == null) return;
		Map<UUID, class_1309> captured = capturedTargets(player);
		releaseMissingControlledTargets(player, state, captured.keySet());
	}

	/**
	 * A controlled target stays while any tentacle is still latched to it or seeking it; others
	 * are freed and released from ownership. Capture positions for targets that are no longer
	 * controlled are pruned afterwards.
	 */
	private static void releaseTargetsWithoutTentacles(class_1309 player) {
		ButcherState state = STATES.get(player.method_5667());
		if (state == null) return;
		for (UUID targetUuid : Set.copyOf(state.controlledTargets)) {
			class_1309 target = resolveLiving(player, targetUuid);
			if (target != null && tentaclesLatchedOrSeeking(player, target) > 0) continue;
			if (target != null) target.method_5875(false);
			GrabOwnershipManager.release(player, targetUuid);
			state.controlledTargets.remove(targetUuid);
		}
		state.capturePositions.keySet().removeIf(targetUuid ->
			!state.controlledTargets.contains(targetUuid));
	}

	private static void releaseMissingControlledTargets(class_3222 player,
		ButcherState state, Set<UUID> stillCaptured) {
		// The iterator's remove is used so entries can be dropped while walking the set.
		Iterator<UUID> iterator = state.controlledTargets.iterator();
		while (iterator.hasNext()) {
			UUID targetUuid = iterator.next();
			if (stillCaptured.contains(targetUuid)) continue;
			class_1297 entity = player.method_51469().method_14190(targetUuid);
			if (entity instanceof class_1309 living) living.method_5875(false);
			GrabOwnershipManager.release(player, targetUuid);
			state.capturePositions.remove(targetUuid);
			iterator.remove();
		}
	}

	private static void releaseMissingControlledTargets(class_1309 owner,
		ButcherState state, Set<UUID> stillCaptured) {
		Iterator<UUID> iterator = state.controlledTargets.iterator();
		while (iterator.hasNext()) {
			UUID targetUuid = iterator.next();
			if (stillCaptured.contains(targetUuid)) continue;
			class_1309 target = resolveLiving(owner, targetUuid);
			if (target != null) target.method_5875(false);
			GrabOwnershipManager.release(owner, targetUuid);
			state.capturePositions.remove(targetUuid);
			iterator.remove();
		}
	}

	private static void releaseControlledTargets(class_3222 player,
		ButcherState state) {
		releaseMissingControlledTargets(player, state, Set.of());
	}

	/**
	 * LOVE_SAUSAGE reports one slot, free only when no tentacle at all is out. With infinite
	 * energy the ready count is maximum - reserved - destroyed, so 6 - 2 - 1 gives 3. Otherwise
	 * used slots are active - mirrored + reserved + destroyed, capped at the maximum: 3 - 1 + 2 +
	 * 1 = 5 of 6 leaves 1 available.
	 */
	private static void sendTendrilCount(class_3222 player) {
		if (PowerAbilityAccess.has(player, ModPowers.LOVE_SAUSAGE)) {
			int outside = tentacles(player).isEmpty() ? 0 : 1;
			ButcherNetworking.sendTendrilCount(
				player,
				LOVE_SAUSAGE_MAX_TENTACLES - outside,
				LOVE_SAUSAGE_MAX_TENTACLES,
				!attackTentacles(player).isEmpty()
			);
			return;
		}

		ButcherConfig.current();
		int maximum = maximumActiveTentacles(player);
		int destroyed = destroyedTentacleCount(player);
		if (GeneralConfig.infiniteEnergy()) {
			int ready = Math.max(
				0,
				maximum - ButcherSupportManager.reservedSlots(player) -
					destroyed
			);
			ButcherNetworking.sendTendrilCount(player, ready, maximum,
				!attackTentacles(player).isEmpty());
			return;
		}
		int deployed = Math.min(maximum, activeTentacles(player).size() -
			ButcherSupportManager.mirroredAttackCount(player) +
			ButcherSupportManager.reservedSlots(player) + destroyed);
		int available = Math.max(0, maximum - deployed);
		ButcherNetworking.sendTendrilCount(player, available, maximum, !attackTentacles(player).isEmpty());
	}

	/**
	 * Look-target search with a tolerance radius that never returns a tentacle.
	 */
	private static class_1309 aimedEntity(class_3222 player, double range, double radius) {
		return ForgivingTargeting.findLookTarget(
			player,
			range,
			radius,
			entity -> !(entity instanceof ButcherTentacleEntity)
		);
	}

	/**
	 * Look search limited to fully captured targets, with a wider 0.35 tolerance; it returns null
	 * without a search when nothing is captured.
	 */
	private static class_1309 aimedCapturedTarget(class_3222 player, double range) {
		Map<UUID, class_1309> captured = capturedTargets(player);
		if (captured.isEmpty()) return null;
		return ForgivingTargeting.findLookTarget(
			player,
			range,
			0.35,
			entity -> captured.containsKey(entity.method_5667())
		);
	}

	/**
	 * Builds a view frame from look × up, falling back to +x when looking straight up or down.
	 * Candidates must lie ahead within range, at most 4 to the side and 2.5 vertically off the aim
	 * line, and not behind a wall. They are ranked by side offset plus a quarter of vertical
	 * offset: 1.0 sideways and 2.0 up scores 1.5. Ties go to the nearer target, and at most
	 * maximumTargetsPerHoldUse are returned.
	 */
	private static List<class_1309> holdTargets(class_3222 player,
		ButcherConfig config) {
		class_243 origin = player.method_33571();
		class_243 look = player.method_5828(1.0F).method_1029();
		class_243 right = look.method_1036(new class_243(0.0, 1.0, 0.0));

		if (right.method_1027() < 1.0e-5) {
			right = new class_243(1.0, 0.0, 0.0);
		} else {
			right = right.method_1029();
		}

		class_243 up = right.method_1036(look).method_1029();
		double range = tentacleRange(player);

		// The box spans eye to range end, inflated by 5, 3 and 5, so targets slightly off the aim
		// line are included before the precise filter.
		class_238 area = new class_238(origin, origin.method_1019(look.method_1021(range))).method_1009(5.0, 3.0, 5.0);

		List<TargetCandidate> candidates = new ArrayList<>();

		for (class_1309 target : player.method_51469().method_8390(class_1309.class, area,
			class_1309::method_5805)) {
			if (cannotLatch(player, target)) continue;
			class_243 center = target.method_19538().method_1031(0.0, target.method_17682() * 0.5, 0.0);
			class_243 offset = center.method_1020(origin);
			double distanceAlongAim = offset.method_1026(look);
			if (distanceAlongAim < 0.0 || distanceAlongAim > range)
				continue;
			class_243 perpendicular =
				offset.method_1020(look.method_1021(distanceAlongAim));
			double horizontal = Math.abs(perpendicular.method_1026(right));
			double vertical = Math.abs(perpendicular.method_1026(up));
			if (horizontal > 4.0 || vertical > 2.5) continue;
			if (isBehindWall(player, origin, center)) continue;
			candidates.add(new TargetCandidate(
				target,
				horizontal + vertical * 0.25,
				player.method_5858(target)
			));
		}

		candidates.sort(
			Comparator.comparingDouble(TargetCandidate::aimDistance)
				.thenComparingDouble(TargetCandidate::distanceSquared)
		);

		List<class_1309> result = new ArrayList<>();
		for (TargetCandidate candidate : candidates) {
			if (result.size() >= config.maximumTargetsPerHoldUse) break;
			result.add(candidate.target());
		}

		return result;
	}

	/**
	 * Returns the block hit position if the ray meets a block, otherwise the full-range end.
	 */
	private static class_243 blockLimitedEnd(class_3222 player, class_243 start, class_243 direction,
		double range) {
		class_243 end = start.method_1019(direction.method_1021(range));
		class_3965 hit = player.method_51469().method_17742(new class_3959(
			start,
			end,
			class_3959.class_3960.field_17558,
			class_3959.class_242.field_1348,
			player
		));
		return hit.method_17783() == class_239.class_240.field_1332 ? hit.method_17784() : end;
	}

	/**
	 * A wall counts only if the block hit is measurably nearer than the end. The 0.04 slack is in
	 * squared distance: with the end 5 away (25) and a hit at squared 24.99, 24.99 + 0.04 is not
	 * below 25, so it is not behind a wall.
	 */
	private static boolean isBehindWall(class_3222 player, class_243 start, class_243 end) {
		class_3965 hit = player.method_51469().method_17742(new class_3959(
			start,
			end,
			class_3959.class_3960.field_17558,
			class_3959.class_242.field_1348,
			player
		));
		return hit.method_17783() == class_239.class_240.field_1332 &&
			hit.method_17784().method_1025(start) + 0.04 < end.method_1025(start);
	}

	/**
	 * Casts from the chest to the desired centre. On a block hit, the centre is pulled back from
	 * the hit along that ray by max(0.65, 0.75 × method_17681), so width 0.6 gives 0.65 and 1.4
	 * gives 1.05, and the bottom is returned. A zero-length ray returns the owner's position.
	 */
	private static class_243 clampHeldPosition(class_3222 player, class_1309 target,
		class_243 desiredBottom) {
		class_243 chest = chestPosition(player);
		class_243 desiredCenter = desiredBottom.method_1031(0.0, target.method_17682() * 0.5, 0.0);
		class_3965 hit = player.method_51469().method_17742(new class_3959(
			chest,
			desiredCenter,
			class_3959.class_3960.field_17558,
			class_3959.class_242.field_1348,
			player
		));
		if (hit.method_17783() != class_239.class_240.field_1332) return desiredBottom;
		class_243 direction = desiredCenter.method_1020(chest);
		if (direction.method_1027() < 1.0e-5) return player.method_19538();
		class_243 clampedCenter = hit.method_17784().method_1020(direction.method_1029().method_1021(
			Math.max(0.65, target.method_17681() * 0.75)
		));
		return clampedCenter.method_1031(0.0, -target.method_17682() * 0.5, 0.0);
	}

	private static class_243 clampHeldPosition(class_1309 owner, class_1309 target,
		class_243 desiredBottom) {
		// Same clamp for any owner, casting from tentacleOrigin and leaving the position unclamped
		// outside a server world.
		class_243 chest = tentacleOrigin(owner);
		class_243 desiredCenter = desiredBottom.method_1031(0.0, target.method_17682() * 0.5, 0.0);
		if (!(owner.method_37908() instanceof class_3218 world)) return desiredBottom;
		class_3965 hit = world.method_17742(new class_3959(
			chest,
			desiredCenter,
			class_3959.class_3960.field_17558,
			class_3959.class_242.field_1348,
			owner
		));
		if (hit.method_17783() != class_239.class_240.field_1332) return desiredBottom;
		class_243 direction = desiredCenter.method_1020(chest);
		if (direction.method_1027() < 1.0e-5) return owner.method_19538();
		class_243 clampedCenter = hit.method_17784().method_1020(direction.method_1029().method_1021(
			Math.max(0.65, target.method_17681() * 0.75)
		));
		return clampedCenter.method_1031(0.0, -target.method_17682() * 0.5, 0.0);
	}

	/**
	 * Two diagonal anchors, the shoulder on the right side and the hip on the left, are derived
	 * from field_6283 in degrees. For height 1.8 and width 0.6, lateral is 0.168, shoulder 1.476
	 * and hip 0.324, giving a span of 1.2 and two anchors. For 0.5 by 0.5 the span is about 0.42,
	 * giving one centre anchor.
	 */
	private static List<class_243> targetAnchors(class_1309 target) {
		double height = Math.max(0.1, target.method_17682());
		double lateral = Math.max(0.08, target.method_17681() * 0.28);
		double shoulderY = height * 0.82;
		double hipY = Math.max(0.1, height * 0.18);

		double span = Math.sqrt(
			(shoulderY - hipY) * (shoulderY - hipY) +
				(lateral * 2.0) * (lateral * 2.0)
		);

		// Small targets are held by a single tentacle at their center.
		if (span < MINIMUM_DUAL_RESTRAINT_SPAN) {
			return List.of(target.method_19538().method_1031(0.0, height * 0.5, 0.0));
		}

		double yaw = Math.toRadians(target.field_6283);
		class_243 right = new class_243(Math.cos(yaw), 0.0, Math.sin(yaw));

		return List.of(
			target.method_19538().method_1019(right.method_1021(lateral)).method_1031(0.0, shoulderY, 0.0),
			target.method_19538().method_1020(right.method_1021(lateral)).method_1031(0.0, hipY, 0.0)
		);
	}

	public static boolean cannotLatch(class_3222 player, class_1309 target) {
		return cannotLatch((class_1309) player, target);
	}

	/**
	 * Null, the caster itself, tentacles, spectators and three fixed entity types can never be
	 * latched.
	 */
	public static boolean cannotLatch(class_1309 player, class_1309 target) {
		if (target == null) return true;
		class_1299<?> type = target.method_5864();
		return target == player || target instanceof ButcherTentacleEntity ||
			target.method_7325() ||
			type == class_1299.field_6116 ||
			type == class_1299.field_6119 ||
			type == class_1299.field_38095;
	}

	/**
	 * Non-LOVE_SAUSAGE owners need one latched tentacle per anchor: one for small targets, two
	 * otherwise.
	 */
	private static int requiredTentacles(class_1309 target) {
		return targetAnchors(target).size();
	}

	/**
	 * Expired entries are pruned on every check. A cooldown set at time 500 blocks the target
	 * until time 600, and at 600 it is free.
	 */
	private static boolean grabOnCooldown(class_3222 player, ButcherState state,
		class_1309 target) {
		long now = player.method_51469().method_8510();
		state.grabCooldownUntil.entrySet().removeIf(entry ->
			entry.getValue() == null || entry.getValue() <= now);
		return state.grabCooldownUntil.getOrDefault(target.method_5667(), 0L) > now;
	}

	private static void startGrabCooldown(class_3222 player, ButcherState state,
		UUID targetUuid) {
		if (targetUuid == null) return;
		state.grabCooldownUntil.put(
			targetUuid,
			player.method_51469().method_8510() + GRAB_COOLDOWN_TICKS
		);
	}

	private static boolean loveSausage(class_1309 owner) {
		return PowerAbilityAccess.has(owner, ModPowers.LOVE_SAUSAGE);
	}

	/**
	 * Base from config, adjusted through EmpoweredPowerModifiers for this owner.
	 */
	public static int maximumActiveTentacles(class_1309 owner) {
		return EmpoweredPowerModifiers.effectiveLevel(
			owner,
			EmpoweredPowerModifiers.Numeric.BUTCHER_MAXIMUM_TENTACLES,
			ButcherConfig.current().maximumActiveTentacles
		);
	}

	/**
	 * Configured tentacleRange passed through EmpoweredPowerModifiers with the
	 * LOVE_SAUSAGE_RANGE_MULTIPLIER numeric.
	 */
	public static double tentacleRange(class_1309 owner) {
		return EmpoweredPowerModifiers.effective(
			owner,
			EmpoweredPowerModifiers.Numeric.LOVE_SAUSAGE_RANGE_MULTIPLIER,
			ButcherConfig.current().tentacleRange
		);
	}

	/**
	 * The health multiplier comes from the owner's power, applied to one shared base value.
	 */
	public static double tentacleHealth(class_1309 owner) {
		EmpoweredPowerModifiers.Numeric modifier =
			loveSausage(owner) ?
				EmpoweredPowerModifiers.Numeric.LOVE_SAUSAGE_TENTACLE_HEALTH_MULTIPLIER :
				EmpoweredPowerModifiers.Numeric.BUTCHER_TENTACLE_HEALTH_MULTIPLIER;
		return EmpoweredPowerModifiers.effective(
			owner,
			modifier,
			ButcherConfig.current().tentacleHealth
		);
	}

	/**
	 * Lash and rip values come from LoveSausageConfig for LOVE_SAUSAGE owners and from
	 * ButcherConfig otherwise.
	 */
	private static double lashDamage(class_1309 owner) {
		return loveSausage(owner) ? LoveSausageConfig.current().lashDamage :
			ButcherConfig.current().lashDamage;
	}

	private static double lashKnockback(class_1309 owner) {
		return loveSausage(owner) ? LoveSausageConfig.current().lashKnockback :
			ButcherConfig.current().lashKnockback;
	}

	private static double ripDamage(class_1309 owner) {
		return loveSausage(owner) ? LoveSausageConfig.current().ripDamage :
			ButcherConfig.current().ripDamagePerHit;
	}

	/**
	 * Creates an empty id list when none exists yet, and drops every id when the owner is not in a
	 * server world. The returned tentacles keep spawn order, which capturedTargets depends on.
	 */
	private static List<ButcherTentacleEntity> tentacles(class_1309 player) {
		List<UUID> ids = TENTACLES_BY_OWNER.computeIfAbsent(player.method_5667(), ignored -> new ArrayList<>());
		List<ButcherTentacleEntity> result = new ArrayList<>();

		// Drops the ids of tentacles that no longer exist or have died.
		ids.removeIf(id -> {
			class_1937 level = player.method_37908();
			if (!(level instanceof class_3218 world)) return true;

			class_1297 entity = world.method_14190(id);

			if (entity instanceof ButcherTentacleEntity tentacle && tentacle.method_5805()) {
				result.add(tentacle);
				return false;
			}

			return true;
		});

		return result;
	}

	/**
	 * Attack tentacles still working: supports and those in RETRACTING mode are left out. This
	 * list drives limits and eviction.
	 */
	private static List<ButcherTentacleEntity> activeTentacles(class_1309 player) {
		List<ButcherTentacleEntity> result = new ArrayList<>();
		for (ButcherTentacleEntity tentacle : tentacles(player)) {
			if (!tentacle.isSupportTentacle() &&
				tentacle.getTentacleMode() != ButcherTentacleMode.RETRACTING)
				result.add(tentacle);
		}
		return result;
	}

	/**
	 * All non-support tentacles, retracting ones included, so an owner counts as busy until they
	 * are gone.
	 */
	private static List<ButcherTentacleEntity> attackTentacles(class_1309 player) {
		List<ButcherTentacleEntity> result = new ArrayList<>();
		for (ButcherTentacleEntity tentacle : tentacles(player)) {
			if (!tentacle.isSupportTentacle()) result.add(tentacle);
		}
		return result;
	}

	/**
	 * LOVE_SAUSAGE owners get one slot. Others get maximum - reserved + mirrored, minus disabled
	 * slots, floored at zero: 6 - 2 + 1 = 5, and 4 with one disabled.
	 */
	private static int attackTentacleLimit(class_1309 owner, int disabled) {
		int active = PowerAbilityAccess.has(owner, ModPowers.LOVE_SAUSAGE) ? 1 :
			Math.max(
				0,
				maximumActiveTentacles(owner) -
					ButcherSupportManager.reservedSlots(owner) +
					ButcherSupportManager.mirroredAttackCount(owner)
			);
		return Math.max(0, active - disabled);
	}

	/**
	 * Prunes expired deadlines and returns how many remain.
	 */
	private static int destroyedTentacleCount(class_1309 owner) {
		List<Long> recoveries = DESTROYED_TENTACLES.get(owner.method_5667());
		if (recoveries == null) return 0;
		long now = owner.method_37908().method_8510();
		recoveries.removeIf(until -> until == null || until <= now);
		if (recoveries.isEmpty()) {
			// The two-argument remove drops the entry only if it still maps to this list.
			DESTROYED_TENTACLES.remove(owner.method_5667(), recoveries);
			return 0;
		}
		return recoveries.size();
	}

	/**
	 * Resolves the owner UUID in the tentacle's server world; returns null when it is missing or
	 * not a class_1309.
	 */
	private static class_1309 ownerOf(ButcherTentacleEntity tentacle) {
		if (!(tentacle.method_37908() instanceof class_3218 world)) return null;
		return tentacle.getOwnerUuid()
			.map(world::method_14190)
			.filter(class_1309.class::isInstance)
			.map(class_1309.class::cast)
			.orElse(null);
	}

	private static ButcherState state(class_3222 player) {
		return STATES.computeIfAbsent(player.method_5667(), ignored -> new ButcherState());
	}

	private static ButcherState state(class_1309 player) {
		return STATES.computeIfAbsent(player.method_5667(), ignored -> new ButcherState());
	}

	/**
	 * Does not check whether the entity is alive; callers check method_5805 themselves where
	 * needed.
	 */
	private static class_1309 resolveLiving(
		class_1309 owner,
		UUID targetUuid
	) {
		if (targetUuid == null || !(owner.method_37908() instanceof class_3218 world)) {
			return null;
		}
		class_1297 entity = world.method_14190(targetUuid);
		return entity instanceof class_1309 living ? living : null;
	}

	/**
	 * Ranking entry for holdTargets: aim score first, squared distance as tie-break.
	 */
	private record TargetCandidate(
		class_1309 target,
		double aimDistance,
		double distanceSquared
	) {}

	private static final class ButcherState {
		/**
		 * Hold-input state: whether a press is running, its tick count and whether its grab batch
		 * already fired.
		 */
		private boolean active;
		private int activeTicks;
		private boolean holdBatchFired;

		/**
		 * Reel state: reelTargetUuid null means every captured target is pulled in, and
		 * reelDistance is the aim distance for a single target.
		 */
		private boolean reeling;
		private int reelingTicks;
		private UUID reelTargetUuid;
		private double reelDistance;
		private boolean recallSoundPending;
		/**
		 * World time before which a new tap is dropped.
		 */
		private long nextTapTick;

		/**
		 * Targets this owner is holding, kept so they can be freed once no longer captured.
		 */
		private final Set<UUID> controlledTargets = new HashSet<>();
		/**
		 * Hold positions are stored as the target's bottom; its centre is derived by adding half
		 * its height.
		 */
		private final Map<UUID, class_243> capturePositions = new HashMap<>();
		/**
		 * Per-target world time when grabbing is allowed again.
		 */
		private final Map<UUID, Long> grabCooldownUntil = new HashMap<>();
		/**
		 * Rip charge: the locked target, ticks charged and ticks required for the bar.
		 */
		private UUID ripTargetUuid;
		private int ripChargeTicks;
		private int ripRequiredTicks;
		/**
		 * Set once a rip claims the press, so the release does not tap.
		 */
		private boolean ripInputClaimed;
		/**
		 * Fixed at press time; only a press that began on a captured target can charge a rip.
		 */
		private boolean ripArmedForPress;
		private boolean ripBlockedNoticeSent;

		// Mob casting state; independent of held input.
		private boolean mobActive, mobRip;
		private MobCast mobCast;
		private UUID mobTargetUuid;
		private int mobHoldTicks;
		/**
		 * Set by a press that deployed supports, so that press's release is ignored.
		 */
		private boolean deploymentPressHeld;
	}
}
