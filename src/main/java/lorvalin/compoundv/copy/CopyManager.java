/*
 * Runs the server side of the Copy power for both players and mobs. A mob copier is handed the
 * target's power at once. A player instead gets a timed candidate held in CANDIDATES, must confirm
 * it to append it to a capped stored list, and later activates a stored slot to borrow that power
 * for activeDurationTicks, followed by a cooldown. The per-tick methods count down the active time
 * and cooldown and expire candidates. The grant, revoke, respawn, join and world-change hooks
 * resync clients through CopyNetworking and HarperNetworking display broadcasts. Persistent state
 * lives in PlayerPowerData, and only pending candidates are kept in memory here.
 */
package lorvalin.compoundv.copy;

import lorvalin.compoundv.harper.HarperNetworking;
import lorvalin.compoundv.passive.PassiveGrantService;
import lorvalin.compoundv.passive.PassiveNetworking;
import lorvalin.compoundv.power.CopiedPowerAccess;
import lorvalin.compoundv.power.CopiedPowerRuntime;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerAvailabilityManager;
import lorvalin.compoundv.power.PowerHudNetworking;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.mob.MobPowerCombatManager;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.entity.event.v1.ServerEntityWorldChangeEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class CopyManager {
	/**
	 * Extra ticks that a display status stays up past its expiry time.
	 */
	private static final int EXPIRED_DISPLAY_TICKS = 100;
	/**
	 * Keyed by player UUID and cleared on disconnect, so a pending candidate never outlives the
	 * session.
	 */
	private static final Map<UUID, Candidate> CANDIDATES = new ConcurrentHashMap<>();

	private CopyManager() {}

	public static void register() {
		// On join, Copy holders get their own status, and every joining player learns which other
		// players are currently borrowing a power.
		ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
			class_3222 player = handler.field_14140;
			if (PowerManager.has(player, ModPowers.COPY)) sync(player);
			syncDisplayStates(player);
		});
		ServerPlayConnectionEvents.DISCONNECT.register((handler, server) ->
			CANDIDATES.remove(handler.field_14140.method_5667()));
		ServerEntityWorldChangeEvents.AFTER_PLAYER_CHANGE_WORLD.register((player, origin, destination) -> {
			if (PowerManager.has(player, ModPowers.COPY)) sync(player);
			syncDisplayStates(player);
		});
	}

	public static Power getCopiedPower(class_1657 player) {
		if (player == null) return null;
		PlayerPowerData data = PowerManager.getData(player);
		// Returns null when the player lacks Copy or the active timer has reached zero, even if an
		// active id is still stored.
		if (!data.has(ModPowers.COPY.getId()) || data.getCopyActiveTicks() <= 0) return null;
		return PowerRegistry.get(data.getCopyActivePower());
	}

	public static void tryCapture(class_1309 copier, class_1309 target) {
		if (copier == null || target == null || copier == target || !target.method_5805()) return;
		if (copier instanceof class_1308 mob) {
			MobPowerData data = MobPowerManager.getData(mob);
			// The mob path skips confirmation and storage, and a mob already holding a copied
			// power is left alone.
			if (data == null || !data.getPowers().contains(ModPowers.COPY.getId()) || data.hasCopiedPower()) return;
			Power power = validTargetPower(CopiedPowerAccess.effectivePower(target));
			if (power != null) {
				MobPowerCombatManager.copySupportedPower(mob, power, CopyConfig.current().activeDurationTicks);
			}
			return;
		}
		// A player cannot capture while a copied power is active.
		if (!(copier instanceof class_3222 player) || !PowerManager.has(player, ModPowers.COPY) || getCopiedPower(player) != null) return;
		Power candidate = validTargetPower(CopiedPowerAccess.effectivePower(target));
		if (candidate == null) return;
		PlayerPowerData data = PowerManager.getData(player);
		if (data.hasCopyStoredPower(candidate.getId())) {
			player.method_7353(class_2561.method_43469("message.compoundv.copy.duplicate",
				class_2561.method_43471(candidate.getTranslationKey())), true);
			return;
		}
		// Expiry is an absolute world time: at time 1000 with the default 200 ticks, the candidate
		// expires at 1200.
		long expiresAt = player.method_51469().method_8510() + CopyConfig.current().captureConfirmationTicks;
		// Replaces any earlier candidate this player had.
		CANDIDATES.put(player.method_5667(), new Candidate(candidate, expiresAt));
		CopyNetworking.sendCandidate(player, candidate, CopyConfig.current().captureConfirmationTicks);
	}

	public static void confirmCandidate(class_3222 player) {
		// The candidate is removed and the client prompt is cleared first, so every confirm uses
		// it up whether or not it succeeds.
		Candidate candidate = CANDIDATES.remove(player.method_5667());
		CopyNetworking.sendCandidate(player, null, 0);
		if (!PowerManager.has(player, ModPowers.COPY) || getCopiedPower(player) != null
			|| candidate == null || player.method_51469().method_8510() >= candidate.expiresAt()) {
			player.method_7353(class_2561.method_43471("message.compoundv.copy.candidate_expired"), true);
			return;
		}
		// Checked again because the power may have been disabled or hidden since capture.
		Power power = validTargetPower(candidate.power());
		PlayerPowerData data = PowerManager.getData(player);
		if (power == null || data.hasCopyStoredPower(power.getId())) {
			player.method_7353(class_2561.method_43469("message.compoundv.copy.duplicate",
				power == null ? class_2561.method_43470("?") : class_2561.method_43471(power.getTranslationKey())), true);
			return;
		}
		// When the list is already at capacity, the message names the first entry as evicted
		// before the same capacity is passed to the append.
		class_2960 evicted = data.getCopyStoredPowers().size() >= CopyConfig.current().storageCapacity
			? data.getCopyStoredPowers().get(0) : null;
		data.appendCopyStoredPower(power.getId(), CopyConfig.current().storageCapacity);
		if (evicted != null) {
			player.method_7353(class_2561.method_43469("message.compoundv.copy.stored_evicted",
				name(evicted), class_2561.method_43471(power.getTranslationKey())), true);
		} else {
			player.method_7353(class_2561.method_43469("message.compoundv.copy.stored",
				class_2561.method_43471(power.getTranslationKey())), true);
		}
		sync(player);
	}

	public static void activate(class_3222 player, int slot, class_2960 expectedId) {
		if (!PowerManager.has(player, ModPowers.COPY)) return;
		PlayerPowerData data = PowerManager.getData(player);
		if (getCopiedPower(player) != null) return;
		if (data.getCopyCooldownTicks() > 0) {
			player.method_7353(class_2561.method_43469("message.compoundv.copy.cooldown",
				(data.getCopyCooldownTicks() + 19) / 20), true);
			sync(player);
			return;
		}
		if (slot < 0 || slot >= data.getCopyStoredPowers().size()) {
			player.method_7353(class_2561.method_43471("message.compoundv.copy.invalid_selection"), true);
			return;
		}
		class_2960 stored = data.getCopyStoredPowers().get(slot);
		// The client sends the id it expects in the slot; if the list changed since its last
		// status, the request is rejected and the client is resynced.
		if (!PowerRegistry.samePower(stored, expectedId)) {
			player.method_7353(class_2561.method_43471("message.compoundv.copy.invalid_selection"), true);
			sync(player);
			return;
		}
		Power power = validTargetPower(PowerRegistry.get(stored));
		// Activation takes the power out of storage, so each stored copy can be used once.
		if (power == null || data.removeCopyStoredPower(slot) == null) return;
		CANDIDATES.remove(player.method_5667());
		CopyNetworking.sendCandidate(player, null, 0);
		data.setCopyActive(power.getId(), CopyConfig.current().activeDurationTicks);
		// The cooldown stays at zero while active; endActive sets it when the borrowed time runs
		// out.
		data.setCopyCooldownTicks(0);
		CopiedPowerRuntime.start(player, power);
		PassiveGrantService.reconcileOwnership(player);
		PowerHudNetworking.sendResetBars(player);
		PassiveNetworking.sendSnapshot(player);
		player.method_7353(class_2561.method_43469("message.compoundv.copy.activated",
			class_2561.method_43471(power.getTranslationKey())), true);
		broadcastActive(player);
		sync(player);
	}

	public static void tickTimers(class_3222 player) {
		PlayerPowerData data = PowerManager.getData(player);
		if (!data.has(ModPowers.COPY.getId())) return;
		Candidate candidate = CANDIDATES.get(player.method_5667());
		if (candidate != null && player.method_51469().method_8510() >= candidate.expiresAt()) {
			CANDIDATES.remove(player.method_5667());
			CopyNetworking.sendCandidate(player, null, 0);
		}
		// The cooldown only counts down while nothing is active.
		if (data.getCopyActiveTicks() > 0) {
			data.setCopyActiveTicks(data.getCopyActiveTicks() - 1);
			if (data.getCopyActiveTicks() == 0) {
				// The tick that brings the count from 1 to 0 ends the power with a cooldown and
				// the expiry message.
				endActive(player, true, "message.compoundv.copy.expired");
			} else if (data.getCopyActiveTicks() % 20 == 0) {
				sync(player); // re-sync so the remaining-time HUD stays current
			}
		} else if (data.getCopyCooldownTicks() > 0) {
			data.setCopyCooldownTicks(data.getCopyCooldownTicks() - 1);
			// Resyncs once every 20 ticks, so the HUD updates each second.
			if (data.getCopyCooldownTicks() % 20 == 0) sync(player);
		}
	}

	public static void tickBorrowedPower(class_3222 player) {
		Power power = getCopiedPower(player);
		if (power != null) power.serverTick(player);
	}

	public static void onEmpoweredGrantAccepted(class_3222 player) {
		if (!PowerManager.has(player, ModPowers.COPY)) return;
		PlayerPowerData data = PowerManager.getData(player);
		// While a power is active, the timer is refilled to the full duration; otherwise the
		// cooldown is shortened, for example 1200 - 600 = 600 ticks.
		if (getCopiedPower(player) != null) {
			data.setCopyActiveTicks(CopyConfig.current().activeDurationTicks);
			broadcastActive(player);
		} else if (data.getCopyCooldownTicks() > 0) {
			data.setCopyCooldownTicks(data.getCopyCooldownTicks() - CopyConfig.current().empoweredCooldownReductionTicks);
		}
		sync(player);
	}

	public static void onGranted(class_3222 player) { sync(player); }

	public static void onRevoked(class_3222 player) {
		// Acts only once Copy is gone, then clears all Copy state, the candidate and the display.
		if (PowerManager.has(player, ModPowers.COPY)) return;
		PlayerPowerData data = PowerManager.getData(player);
		Power active = PowerRegistry.get(data.getCopyActivePower());
		CopiedPowerRuntime.end(player, active);
		data.clearCopyState();
		CANDIDATES.remove(player.method_5667());
		clearDisplay(player);
		sync(player);
		PassiveGrantService.reconcileOwnership(player);
		PassiveNetworking.sendSnapshot(player);
	}

	public static void onPlayerCopied(class_3222 player, boolean alive) {
		// A true alive flag only resyncs; otherwise losing Copy leads to a full revoke, and
		// keeping it ends any active power with a cooldown but no message.
		if (alive) {
			sync(player);
			return;
		}
		if (!PowerManager.has(player, ModPowers.COPY)) {
			onRevoked(player);
			return;
		}
		if (PowerManager.getData(player).getCopyActivePower() != null) {
			endActive(player, true, null);
		}
		CANDIDATES.remove(player.method_5667());
		sync(player);
	}

	private static void endActive(class_3222 player, boolean cooldown, String message) {
		PlayerPowerData data = PowerManager.getData(player);
		Power active = PowerRegistry.get(data.getCopyActivePower());
		CopiedPowerRuntime.end(player, active);
		data.clearCopyActive();
		// The cooldown flag is false when a power is removed for being disabled, so no cooldown is
		// applied in that case.
		if (cooldown) data.setCopyCooldownTicks(CopyConfig.current().cooldownTicks);
		PassiveGrantService.reconcileOwnership(player);
		PowerHudNetworking.sendResetBars(player);
		PassiveNetworking.sendSnapshot(player);
		if (message != null) {
			player.method_7353(class_2561.method_43471(message), true);
		}
		long now = player.method_51469().method_8510();
		// This class uses display code 1 after an end, 0 while active and 2 to clear; here the
		// status spans 100 ticks from now.
		HarperNetworking.broadcastDisplayStatus(player, (byte) 1,
			now, now + EXPIRED_DISPLAY_TICKS);
		sync(player);
	}

	private static Power validTargetPower(Power power) {
		// Rejects null, hidden and disabled powers, and Harper and Copy themselves.
		return power == null || power.isHiddenFromAcquisition()
			|| !PowerAvailabilityManager.isEnabled(power)
			|| power == ModPowers.HARPER
			|| power == ModPowers.COPY ? null : power;
	}

	public static void removeDisabledPowers(class_3222 player) {
		PlayerPowerData data = PowerManager.getData(player);
		boolean changed = false;
		for (class_2960 id : data.getCopyStoredPowers()) {
			if (!PowerAvailabilityManager.isEnabled(id)) {
				changed |= data.removeCopyStoredPower(id);
			}
		}
		class_2960 activeId = data.getCopyActivePower();
		if (activeId != null && !PowerAvailabilityManager.isEnabled(activeId)) {
			// A disabled active power ends with no cooldown and no message.
			endActive(player, false, null);
			changed = true;
		}
		Candidate candidate = CANDIDATES.get(player.method_5667());
		if (candidate != null && !PowerAvailabilityManager.isEnabled(candidate.power())) {
			CANDIDATES.remove(player.method_5667());
			CopyNetworking.sendCandidate(player, null, 0);
			changed = true;
		}
		if (changed) sync(player);
	}

	private static class_2561 name(class_2960 id) {
		Power power = PowerRegistry.get(id);
		// Falls back to the raw id text when the id no longer maps to a registered power.
		return power == null ? class_2561.method_43470(id.toString()) : class_2561.method_43471(power.getTranslationKey());
	}

	private static void sync(class_3222 player) {
		CopyNetworking.sendStatus(player, PowerManager.getData(player));
	}

	private static void broadcastActive(class_3222 player) {
		// The expiry is the current time plus the remaining active ticks, and the display lasts
		// 100 ticks past it.
		long expiresAt = player.method_51469().method_8510()
			+ PowerManager.getData(player).getCopyActiveTicks();
		HarperNetworking.broadcastDisplayStatus(player, (byte) 0,
			expiresAt, expiresAt + EXPIRED_DISPLAY_TICKS);
	}

	private static void clearDisplay(class_3222 player) {
		HarperNetworking.broadcastDisplayStatus(player, (byte) 2, 0L, 0L);
	}

	private static void syncDisplayStates(class_3222 viewer) {
		// Without a server there is no player list to scan.
		if (viewer.method_5682() == null) return;
		// Sends the viewer one active display entry for each online player who is currently
		// borrowing a power.
		for (class_3222 owner : viewer.method_5682()
			.method_3760().method_14571()) {
			if (getCopiedPower(owner) == null) continue;
			long expiresAt = owner.method_51469().method_8510()
				+ PowerManager.getData(owner).getCopyActiveTicks();
			HarperNetworking.sendDisplayStatus(viewer, owner.method_5667(),
				(byte) 0, expiresAt, expiresAt + EXPIRED_DISPLAY_TICKS);
		}
	}

	/**
	 * A captured power with its absolute world-time expiry.
	 */
	private record Candidate(Power power, long expiresAt) {}
}
