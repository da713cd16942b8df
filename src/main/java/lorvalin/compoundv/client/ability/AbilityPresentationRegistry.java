/*
 * Resolves one presentation per ability by combining three sources. The cooldown is the largest of
 * the server cache value and every registered cooldown supplier. The blocking reason comes from
 * the server mirror first, then from local ability, power and global predicates. Active is true if
 * any active supplier returns true. The state then follows a fixed priority: LOCKED, then BLOCKED,
 * then COOLDOWN, then READY. Registrations are only ever appended, and presentation calls the
 * suppliers and predicates afresh on every call.
 */
package lorvalin.compoundv.client.ability;

import lorvalin.compoundv.power.ability.AbilityKey;
import lorvalin.compoundv.power.ability.AbilityRequirementRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;
import java.util.function.IntSupplier;
import java.util.function.Predicate;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;

/**
 * Central client-side resolver for ability presentation. Power-specific cooldowns,
 * active states and blockers are registered here and combined into one ready,
 * cooldown, locked or blocked state per ability.
 */
@Environment(EnvType.CLIENT)
public final class AbilityPresentationRegistry {

	/**
	 * Several suppliers may be registered for one key; the highest value wins.
	 */
	private static final Map<AbilityKey, List<IntSupplier>> COOLDOWN_PROVIDERS = new HashMap<>();
	private static final Map<AbilityKey, List<BooleanSupplier>> ACTIVE_PROVIDERS = new HashMap<>();
	/**
	 * Each blocker list is checked in registration order, and the first predicate that matches
	 * supplies the reason.
	 */
	private static final List<BlockProvider> GLOBAL_BLOCKERS = new ArrayList<>();
	private static final Map<class_2960, List<BlockProvider>> POWER_BLOCKERS = new HashMap<>();
	private static final Map<AbilityKey, List<BlockProvider>> ABILITY_BLOCKERS = new HashMap<>();

	private AbilityPresentationRegistry() {
	}

	public static void registerCooldownProvider(AbilityKey key, IntSupplier provider) {
		COOLDOWN_PROVIDERS.computeIfAbsent(requireKey(key), ignored -> new ArrayList<>())
				.add(Objects.requireNonNull(provider, "provider"));
	}

	public static void registerActiveProvider(AbilityKey key, BooleanSupplier provider) {
		ACTIVE_PROVIDERS.computeIfAbsent(requireKey(key), ignored -> new ArrayList<>())
				.add(Objects.requireNonNull(provider, "provider"));
	}

	/**
	 * BlockProvider's constructor rejects a null reasonId or blocker at registration, not at
	 * lookup.
	 */
	public static void registerGlobalBlocker(class_2960 reasonId, Predicate<AbilityKey> blocker) {
		GLOBAL_BLOCKERS.add(new BlockProvider(reasonId, blocker));
	}

	public static void registerPowerBlocker(class_2960 powerId, class_2960 reasonId, Predicate<AbilityKey> blocker) {
		POWER_BLOCKERS.computeIfAbsent(Objects.requireNonNull(powerId, "powerId"), ignored -> new ArrayList<>())
				.add(new BlockProvider(reasonId, blocker));
	}

	public static void registerAbilityBlocker(
			AbilityKey key,
			class_2960 reasonId,
			Predicate<AbilityKey> blocker
	) {
		ABILITY_BLOCKERS.computeIfAbsent(requireKey(key), ignored -> new ArrayList<>())
				.add(new BlockProvider(reasonId, blocker));
	}

	public static Presentation presentation(AbilityKey key) {
		requireKey(key);
		int cooldown = AbilityCooldownClient.remainingTicks(key);
		for (IntSupplier provider : COOLDOWN_PROVIDERS.getOrDefault(key, List.of())) {
			// Negative supplier values count as 0; for example, a cache value of 5 with suppliers
			// returning 12 and -1 gives 12.
			cooldown = Math.max(cooldown, Math.max(0, provider.getAsInt()));
		}

		// A reason from the server mirror wins, and then no local predicate is tested at all.
		class_2960 reason = AbilityAvailabilityClient.blockedReason(key);
		if (reason == null) reason = firstBlockingReason(ABILITY_BLOCKERS.get(key), key);
		if (reason == null) reason = firstBlockingReason(POWER_BLOCKERS.get(key.powerId()), key);
		if (reason == null) reason = firstBlockingReason(GLOBAL_BLOCKERS, key);

		boolean active = false;
		// The loop stops at the first true result, so later suppliers are not called.
		for (BooleanSupplier provider : ACTIVE_PROVIDERS.getOrDefault(key, List.of())) {
			if (provider.getAsBoolean()) {
				active = true;
				break;
			}
		}

		State state;
		// Only LOCKED_REASON yields LOCKED, and any other reason yields BLOCKED even during a
		// cooldown, though cooldownTicks is still filled in; with no reason and a cooldown of 12,
		// the state is COOLDOWN.
		if (AbilityRequirementRegistry.LOCKED_REASON.equals(reason)) {
			state = State.LOCKED;
		} else if (reason != null) {
			state = State.BLOCKED;
		} else if (cooldown > 0) {
			state = State.COOLDOWN;
		} else {
			state = State.READY;
		}
		return new Presentation(state, cooldown, active, reason);
	}

	private static class_2960 firstBlockingReason(List<BlockProvider> providers, AbilityKey key) {
		// A key or power with no registered blockers gives null, so the next scope is checked.
		if (providers == null) return null;
		for (BlockProvider provider : providers) {
			if (provider.blocker().test(key)) return provider.reasonId();
		}
		return null;
	}

	private static AbilityKey requireKey(AbilityKey key) {
		return Objects.requireNonNull(key, "key");
	}

	@Environment(EnvType.CLIENT)
	public enum State { READY, COOLDOWN, LOCKED, BLOCKED }

	@Environment(EnvType.CLIENT)
	public record Presentation(State state, int cooldownTicks, boolean active, class_2960 reasonId) {
		/**
		 * True for COOLDOWN, LOCKED and BLOCKED alike.
		 */
		public boolean disabled() {
			return state != State.READY;
		}

		public boolean locked() {
			return state == State.LOCKED;
		}
	}

	@Environment(EnvType.CLIENT)
	private record BlockProvider(class_2960 reasonId, Predicate<AbilityKey> blocker) {
		private BlockProvider {
			Objects.requireNonNull(reasonId, "reasonId");
			Objects.requireNonNull(blocker, "blocker");
		}
	}
}
