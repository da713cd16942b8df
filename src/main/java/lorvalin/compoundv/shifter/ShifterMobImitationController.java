/*
 * Runs a per-mob behaviour loop that makes a mob shadow one victim player. State is kept in a weak
 * map keyed by the mob. Around the victim the mob wanders, empties nearby containers into a
 * private 36-slot inventory, picks up and eats items, and opens and later re-closes doors and
 * gates it walks into. It also mines through blocking blocks, waits at a bed, and after a random
 * delay attacks in melee. The hooks tick, tickWithoutVictim, claimAuthority and
 * claimDuringTransition each renew ownsAiUntil, which ownsMobAi reads, so a claim lapses about two
 * ticks after the last renewal. tick picks, in a fixed order, between combat, a leash back to the
 * victim, a bed vigil, the running activity, casual movement and choosing a new activity; further
 * hooks cover damage, death, depowering and saving or loading.
 */
package lorvalin.compoundv.shifter;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.class_11;
import net.minecraft.class_1262;
import net.minecraft.class_1263;
import net.minecraft.class_1268;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1304;
import net.minecraft.class_1308;
import net.minecraft.class_1322;
import net.minecraft.class_1409;
import net.minecraft.class_1542;
import net.minecraft.class_1738;
import net.minecraft.class_1743;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1829;
import net.minecraft.class_1928;
import net.minecraft.class_2244;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2323;
import net.minecraft.class_2338;
import net.minecraft.class_2349;
import net.minecraft.class_2350;
import net.minecraft.class_2371;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2533;
import net.minecraft.class_2586;
import net.minecraft.class_2595;
import net.minecraft.class_2621;
import net.minecraft.class_2627;
import net.minecraft.class_2680;
import net.minecraft.class_2741;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3481;
import net.minecraft.class_3532;
import net.minecraft.class_3719;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;

/**
 * Drives player-like imitation behaviour for Shifter mobs and tracks when this controller owns
 * their AI.
 */
public final class ShifterMobImitationController {
	/**
	 * Slot count of the private inventory that stolen, picked-up and swapped-out stacks go into;
	 * it is also the bound for insert, equipBestGear and dropStoredInventory.
	 */
	private static final int INVENTORY_SIZE = 36;
	/**
	 * Ticks between passive pickup sweeps in collectNearbyItems, and between door and gate scans
	 * in openNearbyAccess (the next constant).
	 */
	private static final int ITEM_PICKUP_INTERVAL = 4;
	private static final int ACCESS_SCAN_INTERVAL = 5;
	/**
	 * Half-extents of the box scanned by beginContainerSearch: 12 horizontally and 4 vertically
	 * give up to 25 × 9 × 25 = 5625 positions, more than CONTAINER_SCAN_LIMIT lets it visit.
	 */
	private static final int CONTAINER_SEARCH_RADIUS = 12;
	private static final int CONTAINER_SEARCH_HEIGHT = 4;
	private static final int CONTAINER_SCAN_LIMIT = 3200;
	/**
	 * Minimum ticks between two container searches, enforced in chooseNextActivity.
	 */
	private static final int CONTAINER_RECHECK_TICKS = 100;
	private static final int BED_SEARCH_RADIUS = 24;
	private static final int BED_SEARCH_HEIGHT = 8;
	private static final int MAX_CONTAINER_TRANSFERS = 4;
	/**
	 * Squared distances: 6.25 is a reach of 2.5 blocks to a container or bed, 2.25 a reach of 1.5
	 * blocks to an item entity.
	 */
	private static final double CONTAINER_REACH_SQUARED = 6.25D;
	private static final double ITEM_REACH_SQUARED = 2.25D;
	/**
	 * Random range for the delay before the first ambush, 1200 to 2400 ticks, drawn again on each
	 * disguise change and on readNbt.
	 */
	private static final int MIN_AMBUSH_DELAY = 20 * 60;
	private static final int MAX_AMBUSH_DELAY = 20 * 120;

	/**
	 * Weak keys let a mob's State be collected with the mob even if onDeath never runs; every
	 * lookup here is by mob identity.
	 */
	private static final Map<class_1308, State> STATES = new WeakHashMap<>();

	/**
	 * Only one activity runs at a time; IDLE means tick falls through to casual movement or a new
	 * choice.
	 */
	private enum Activity { IDLE, WANDER, CONTAINER, ITEM, EAT, MINE, BED }

	private static final class State {
		/**
		 * Private 36-slot store, filled only through insert so partial stacks are merged before
		 * empty slots are used.
		 */
		private final class_2371<class_1799> inventory = class_2371.method_10213(INVENTORY_SIZE, class_1799.field_8037);
		/**
		 * Door, gate and trapdoor positions this mob opened, mapped to the earliest tick at which
		 * closeExpiredAccess may close them again.
		 */
		private final Map<class_2338, Long> openedAccess = new HashMap<>();
		private UUID disguiseEntryId;
		private UUID combatTargetUuid;
		private UUID itemTargetUuid;
		private Activity activity = Activity.IDLE;
		private class_2338 destination;
		private class_2338 containerPos;
		/**
		 * The container actually opened, kept apart from containerPos so closeContainer can still
		 * close it after finishActivity or stopAction has cleared containerPos.
		 */
		private class_2338 openContainerPos;
		private class_2338 miningPos;
		private class_2338 bedPos;
		private class_243 lastVictimPosition;
		private class_243 combatLookTarget;
		/**
		 * Starts at Long.MIN_VALUE so the first claimAuthority counts as a fresh acquisition and
		 * ownsMobAi is false until a hook claims the mob.
		 */
		private long ownsAiUntil = Long.MIN_VALUE;
		private long nextDecisionTick;
		private long nextContainerSearchTick;
		private long nextJumpTick;
		private long nextItemPickupTick;
		private long nextAccessScanTick;
		private long nextAttackTick;
		private long nextCombatPathTick;
		private long nextCombatLookTick;
		/**
		 * Long.MAX_VALUE blocks any ambush until a disguise change, readNbt or onDamageApplied
		 * sets a real tick.
		 */
		private long ambushAt = Long.MAX_VALUE;
		private long activityUntil;
		private long containerOpenedAt;
		private long nextContainerTransferTick;
		private long eatStartedAt;
		/**
		 * Non-zero while a bed vigil is pending or running; tick and enforceVictimLeash reset it
		 * to 0 to end the vigil.
		 */
		private long bedWaitUntil;
		private long lastVictimSeenTick;
		private int containerTransfers;
		private int failedCombatPaths;
		private int miningTicks;
		private int miningDuration;
		/**
		 * Recomputed on every tick from the disguise kind and read as playerForm throughout: only
		 * then does the mob loot, pick up, eat and sprint.
		 */
		private boolean playerPresentation;
	}

	private ShifterMobImitationController() {
	}

	/**
	 * Only makes sure a State exists; state() also re-applies the two navigation flags each time
	 * it runs.
	 */
	public static void prepareNavigation(class_1308 mob) {
		if (mob == null) return;
		state(mob);
	}

	public static void claimAuthority(class_1308 mob, long now) {
		if (mob == null) return;
		State state = state(mob);
		// acquisition is true only when the previous claim has already run out, so method_6340 on
		// the navigation runs once per take-over, not on every renewal.
		boolean acquisition = state.ownsAiUntil < now;
		state.ownsAiUntil = now + 2L;
		if (acquisition) mob.method_5942().method_6340();
		class_1297 target = mob.method_5968();
		// A target other than the recorded combat target is set to null, so while the controller
		// owns the mob only a player it has chosen stays targeted.
		if (target != null && (state.combatTargetUuid == null || !state.combatTargetUuid.equals(target.method_5667()))) {
			mob.method_5980(null);
		}
	}

	/**
	 * The controller owns the mob's AI until the tick stored in {@code ownsAiUntil} has passed.
	 */
	public static boolean ownsMobAi(class_1308 mob) {
		State state = STATES.get(mob);
		// Compares against the world's method_8510 value; onDamageApplied and readNbt read their
		// tick from the same call, so callers are expected to pass now on that scale.
		return state != null && state.ownsAiUntil >= mob.method_37908().method_8510();
	}

	public static boolean usesPlayerPresentation(class_1308 mob) {
		State state = STATES.get(mob);
		// Needs the flag from the last tick and a live claim; once the claim lapses this reports
		// false even though the flag stays set.
		return state != null && state.playerPresentation && ownsMobAi(mob);
	}

	public static void claimDuringTransition(class_1308 mob, long now, int remainingTicks) {
		State state = state(mob);
		// Extends but never shortens an existing claim. For example, now 1000 with remainingTicks
		// 1 claims until 1002, because at least two ticks are always held.
		state.ownsAiUntil = Math.max(state.ownsAiUntil, now + Math.max(2, remainingTicks));
		// Cancels any eating and closes any open container first, then stops navigation, passes
		// false to method_5728 and method_5660, and clears the target, so the mob stays still
		// through the transition.
		stopAction(mob, state, false);
		mob.method_5942().method_6340();
		mob.method_5728(false);
		mob.method_5660(false);
		mob.method_5980(null);
	}

	/**
	 * Keeps a running bed vigil advancing while no victim is available.
	 */
	public static boolean tickWithoutVictim(class_1308 mob, long now) {
		State state = STATES.get(mob);
		// Acts only while a vigil deadline lies ahead, renewing the claim and keeping the door
		// handling running; otherwise it returns false and the caller keeps control.
		if (state == null || state.bedWaitUntil <= now) return false;
		state.ownsAiUntil = now + 2L;
		closeExpiredAccess(mob, state, now);
		openNearbyAccess(mob, state, now);
		tickBedVigil(mob, state, now);
		return true;
	}

	public static void onVictimUnavailable(class_1308 mob, long now) {
		State state = STATES.get(mob);
		if (state == null) return;
		// A victim seen within the last 60 ticks who vanishes triggers a vigil. lastVictimSeenTick
		// is 0 when no victim has been seen since the last reset, which rules that case out.
		if (state.lastVictimSeenTick > 0L && now - state.lastVictimSeenTick <= 60L) {
			// Runs before lastVictimPosition is cleared below, so beginBedVigil can still fall
			// back to the victim's last position when no bed is found.
			beginBedVigil(mob, state, now);
		}
		state.lastVictimPosition = null;
		state.lastVictimSeenTick = 0L;
		state.combatTargetUuid = null;
		state.combatLookTarget = null;
		mob.method_5980(null);
	}

	public static void tick(class_1308 mob, ShifterDisguise disguise, class_3222 victim, long now) {
		// Needs a class_3218 world, a disguise and a victim; otherwise nothing is claimed and the
		// mob keeps its own AI for this tick.
		if (!(mob.method_37908() instanceof class_3218 world) || disguise == null || victim == null) return;
		State state = state(mob);
		state.ownsAiUntil = now + 2L;
		state.playerPresentation = disguise.kind() == ShifterDisguise.Kind.PLAYER;
		// A new disguise id restarts the imitation: a fresh ambush delay, a first decision 12 to
		// 20 ticks away, an immediate container search and a stop of whatever was running.
		if (!disguise.entryId().equals(state.disguiseEntryId)) {
			state.disguiseEntryId = disguise.entryId();
			state.ambushAt = now + randomBetween(mob, MIN_AMBUSH_DELAY, MAX_AMBUSH_DELAY);
			state.nextDecisionTick = now + randomBetween(mob, 12, 20);
			state.nextContainerSearchTick = now;
			stopAction(mob, state, false);
		}

		// Runs before lastVictimPosition is updated, so the check compares the new position with
		// the one from the previous tick.
		if (detectRapidDeparture(state, victim, now)) beginBedVigil(mob, state, now);
		state.lastVictimPosition = victim.method_19538();
		state.lastVictimSeenTick = now;

		closeExpiredAccess(mob, state, now);
		openNearbyAccess(mob, state, now);
		// Passive pickup of items within touching range happens every tick in player form,
		// whatever activity is running.
		if (state.playerPresentation) collectNearbyItems(mob, state, now);

		// An existing combat target is re-resolved by UUID each tick, so an attacker recorded by
		// onDamageApplied stays targeted even when it is not the victim.
		class_3222 combatTarget = resolveCombatTarget(world, state.combatTargetUuid);
		// Ambush starts once ambushAt has passed and the victim is within 14 blocks (196 squared)
		// and passes method_6057; after that the target persists until resolveCombatTarget rejects
		// it.
		if (combatTarget == null && now >= state.ambushAt && mob.method_5858(victim) <= 196.0 && mob.method_6057(victim)) {
			state.combatTargetUuid = victim.method_5667();
			combatTarget = victim;
		}
		if (combatTarget != null) {
			tickCombat(mob, state, combatTarget, now);
			return;
		}
		// Without a target, any combat state is cleared so later movement is not overridden by a
		// stale target or look point.
		state.combatTargetUuid = null;
		state.combatLookTarget = null;
		mob.method_5980(null);

		// The leash comes before the vigil and activities, so drifting too far from the victim
		// cancels them.
		if (enforceVictimLeash(mob, state, victim, state.playerPresentation, now)) return;

		if (state.bedWaitUntil > now) {
			tickBedVigil(mob, state, now);
			return;
		}
		// A vigil whose deadline has passed is cleared once here; the BED activity becomes IDLE so
		// tickCurrentActivity does not keep returning to the bed.
		if (state.bedWaitUntil != 0L) {
			state.bedWaitUntil = 0L;
			state.bedPos = null;
			state.activity = Activity.IDLE;
		}

		// Each activity tick returns true while it still holds the mob; false lets the code below
		// move or choose something else in the same tick.
		if (tickCurrentActivity(mob, state, victim, state.playerPresentation, now)) return;
		if (now < state.nextDecisionTick) {
			tickCasualMovement(mob, state, victim, state.playerPresentation, now);
			return;
		}
		chooseNextActivity(mob, state, victim, state.playerPresentation, now);
	}

	public static void onDamageApplied(class_1308 mob, class_1282 source, boolean actualDamage) {
		// Only real damage counts, and nothing happens when the world's method_8608 is true.
		if (!actualDamage || mob == null || mob.method_37908().method_8608()) return;
		// Only a class_3222 attacker for which neither method_7337 nor method_7325 is true becomes
		// the combat target.
		if (!(source.method_5529() instanceof class_3222 attacker) || attacker.method_7337() || attacker.method_7325()) return;
		State state = state(mob);
		state.combatTargetUuid = attacker.method_5667();
		state.combatLookTarget = null;
		// Moving the ambush to the present and clearing the vigil makes the next tick fight back
		// at once instead of waiting out the random delay.
		state.ambushAt = mob.method_37908().method_8510();
		state.bedWaitUntil = 0L;
		stopAction(mob, state, false);
	}

	public static void onDeath(class_1308 mob) {
		// Removes the State first, then releases the world-side effects and drops the stored
		// items, so nothing of this mob is left in STATES.
		State state = STATES.remove(mob);
		if (state == null) return;
		cancelEating(mob, state);
		closeContainer(mob, state);
		closeAllAccess(mob, state);
		dropStoredInventory(mob, state);
	}

	/**
	 * Unlike onDeath, the State and its inventory are kept. Ownership is reset to Long.MIN_VALUE
	 * so ownsMobAi turns false at once, and the disguise id is cleared so the next tick treats any
	 * disguise as new.
	 */
	public static void onDepowered(class_1308 mob) {
		State state = STATES.get(mob);
		if (state == null) return;
		cancelEating(mob, state);
		closeContainer(mob, state);
		closeAllAccess(mob, state);
		stopAction(mob, state, false);
		state.disguiseEntryId = null;
		state.combatTargetUuid = null;
		state.combatLookTarget = null;
		state.bedWaitUntil = 0L;
		state.bedPos = null;
		state.ownsAiUntil = Long.MIN_VALUE;
		mob.method_5942().method_6340();
		// Only a class_3222 target is cleared; other targets are left as they are.
		if (mob.method_5968() instanceof class_3222) mob.method_5980(null);
		mob.method_5728(false);
		mob.method_5660(false);
	}

	/**
	 * Saves only the inventory and the disguise id; timers, activity and open doors are not
	 * stored. A mob without State gets an empty tag.
	 */
	public static class_2487 writeNbt(class_1308 mob) {
		State state = STATES.get(mob);
		class_2487 nbt = new class_2487();
		if (state == null) return nbt;
		class_1262.method_5426(nbt, state.inventory);
		if (state.disguiseEntryId != null) nbt.method_25927("Disguise", state.disguiseEntryId);
		return nbt;
	}

	public static void readNbt(class_1308 mob, class_2487 nbt) {
		// Any existing State is dropped first, so an empty or null tag leaves the mob with none
		// until the next call that creates one.
		STATES.remove(mob);
		if (nbt == null || nbt.method_33133()) return;
		State state = new State();
		class_1262.method_5429(nbt, state.inventory);
		// Restoring the same disguise id keeps tick from treating that disguise as new, so the
		// ambush delay drawn just below is the one that applies.
		state.disguiseEntryId = nbt.method_25928("Disguise") ? nbt.method_25926("Disguise") : null;
		state.ambushAt = mob.method_37908().method_8510() + randomBetween(mob, MIN_AMBUSH_DELAY, MAX_AMBUSH_DELAY);
		// Built directly rather than through state(), so the navigation flags are applied on the
		// next call to state().
		STATES.put(mob, state);
	}

	private static boolean tickCurrentActivity(class_1308 mob, State state, class_3222 victim, boolean playerForm, long now) {
		return switch (state.activity) {
			case IDLE -> false;
			case WANDER -> tickWander(mob, state, victim, playerForm, now);
			case CONTAINER -> tickContainer(mob, state, victim, playerForm, now);
			case ITEM -> tickItemApproach(mob, state, now);
			case EAT -> tickEating(mob, state, victim, now);
			case MINE -> tickMining(mob, state, victim, now);
			// A vigil keeps the mob busy every tick, so BED always yields true.
			case BED -> { tickBedVigil(mob, state, now); yield true; }
		};
	}

	private static void chooseNextActivity(class_1308 mob, State state, class_3222 victim, boolean playerForm, long now) {
		// The next free choice is 80 to 150 ticks away, whatever is started below.
		state.nextDecisionTick = now + randomBetween(mob, 80, 150);
		// Priorities: a container search every CONTAINER_RECHECK_TICKS in player form, then eating
		// when method_6032 is below three quarters of method_6063, then the best loose item, then
		// a one-in-four wander; otherwise casual movement.
		if (playerForm && now >= state.nextContainerSearchTick) {
			state.nextContainerSearchTick = now + CONTAINER_RECHECK_TICKS;
			if (beginContainerSearch(mob, state, victim, now)) return;
		}
		if (playerForm && mob.method_6032() < mob.method_6063() * 0.75F && beginEating(mob, state, victim, now)) return;
		if (playerForm && beginItemApproach(mob, state, now)) return;
		if (mob.method_6051().method_43048(4) == 0) beginWander(mob, state, victim, playerForm, now);
		else tickCasualMovement(mob, state, victim, playerForm, now);
	}

	private static void tickCasualMovement(class_1308 mob, State state, class_3222 victim, boolean playerForm, long now) {
		// While method_6357 reports false the current path is kept and only sprint, facing and
		// jumps are adjusted; sprint is used only in player form with the destination more than 8
		// blocks (64 squared) away horizontally.
		if (!mob.method_5942().method_6357()) {
			boolean sprint = playerForm && state.destination != null && squaredHorizontalDistance(mob.method_19538(), class_243.method_24953(state.destination)) > 64.0;
			mob.method_5728(sprint);
			faceTravelDirection(mob);
			maybeSprintJump(mob, state, now);
			return;
		}
		// The approach distance comes from config with a floor of 2. For example, with 3
		// configured the mob paths back once it is farther than 4.5 blocks (20.25 squared), and
		// starts mining when no full path exists.
		double preferred = Math.max(2.0, ShifterConfig.current().mobPreferredApproachDistance);
		if (mob.method_5858(victim) > (preferred + 1.5) * (preferred + 1.5)
				&& !startPath(mob, state, victim.method_24515(), playerForm ? 1.15 : 0.78, playerForm)) {
			beginMiningToward(mob, state, victim, now);
		}
	}

	private static boolean enforceVictimLeash(class_1308 mob, State state, class_3222 victim, boolean playerForm, long now) {
		// The leash is 3 blocks past the preferred distance; with the floor of 2 that is at least
		// 5 blocks (25 squared).
		double preferred = Math.max(2.0, ShifterConfig.current().mobPreferredApproachDistance);
		double leash = preferred + 3.0;
		// Looting, fetching an item and mining get a looser 24-block leash so they are not cut off
		// as soon as they leave the close range.
		if (state.activity == Activity.CONTAINER || state.activity == Activity.ITEM || state.activity == Activity.MINE) {
			if (mob.method_5858(victim) <= 24.0 * 24.0) return false;
		}
		if (mob.method_5858(victim) <= leash * leash) return false;
		// An obstruction being mined is finished before the chase, so the leash does not keep
		// re-picking the same blocked path.
		if (state.activity == Activity.MINE && tickMining(mob, state, victim, now)) return true;
		if (state.activity != Activity.IDLE || state.bedWaitUntil > 0L) {
			stopAction(mob, state, false);
			state.bedWaitUntil = 0L;
			state.bedPos = null;
		}
		// Besides when method_6357 is true, the path is refreshed once every 20 ticks on a tick
		// offset by the entity id; floorMod keeps the offset in 0 to 19 for negative ids, so mobs
		// do not all repath on the same tick.
		if ((mob.method_5942().method_6357() || now % 20L == Math.floorMod(mob.method_5628(), 20)) && !startPath(mob, state, victim.method_24515(), playerForm ? 1.15 : 0.80, playerForm)) {
			beginMiningToward(mob, state, victim, now);
		}
		faceTravelDirection(mob);
		maybeSprintJump(mob, state, now);
		return true;
	}

	private static void beginWander(class_1308 mob, State state, class_3222 victim, boolean playerForm, long now) {
		// Picks a point 3 to 8 blocks from the victim at a random angle and the victim's height,
		// so wandering stays centred on the victim.
		double distance = 3.0 + mob.method_6051().method_43058() * 5.0;
		double angle = mob.method_6051().method_43058() * Math.PI * 2.0;
		class_2338 destination = class_2338.method_49637(victim.method_23317() + Math.cos(angle) * distance, victim.method_23318(), victim.method_23321() + Math.sin(angle) * distance);
		state.activity = Activity.WANDER;
		state.activityUntil = now + randomBetween(mob, 50, 150);
		// Only complete paths are accepted; on failure the wander is dropped, and mining is tried
		// only when the victim is farther than 5 blocks (25 squared).
		if (!startPath(mob, state, destination, playerForm ? 0.92 : 0.68, false)) {
			state.activity = Activity.IDLE;
			if (mob.method_5858(victim) > 25.0) beginMiningToward(mob, state, victim, now);
		}
	}

	private static boolean tickWander(class_1308 mob, State state, class_3222 victim, boolean playerForm, long now) {
		if (now >= state.activityUntil || state.destination == null) {
			finishActivity(mob, state, now);
			return false;
		}
		// Arrival means within about 1.1 blocks horizontally (1.2 squared); height is ignored
		// because the target was taken at the victim's Y.
		if (squaredHorizontalDistance(mob.method_19538(), class_243.method_24953(state.destination)) < 1.2) {
			finishActivity(mob, state, now);
			return false;
		}
		if (mob.method_5942().method_6357()) {
			// When method_6357 reports true before arrival, a block on the line to the destination
			// is opened or mined first; a fresh path is tried only when that fails.
			if (beginMiningToward(mob, state, class_243.method_24953(state.destination), now)) return true;
			if (!startPath(mob, state, state.destination, playerForm ? 0.92 : 0.72, false)) {
				finishActivity(mob, state, now);
				return false;
			}
		}
		mob.method_5728(false);
		faceTravelDirection(mob);
		if (now % 20L == 0L && mob.method_5942().method_6357()) startPath(mob, state, state.destination, playerForm ? 0.92 : 0.72, false);
		return true;
	}

	private static boolean beginContainerSearch(class_1308 mob, State state, class_3222 victim, long now) {
		// Requires the gamerule class_1928.field_19388 and at least one slot that is empty or not
		// full.
		if (!(mob.method_37908() instanceof class_3218 world) || !world.method_8450().method_8355(class_1928.field_19388) || !hasInventorySpace(state)) return false;
		class_2338 best = null;
		class_11 bestPath = null;
		double bestScore = Double.NEGATIVE_INFINITY;
		int visited = 0;
		for (class_2338 source : class_2338.method_25996(mob.method_24515(), CONTAINER_SEARCH_RADIUS, CONTAINER_SEARCH_HEIGHT, CONTAINER_SEARCH_RADIUS)) {
			// Counting visited positions caps the work per search at 3200 of the 5625 positions in
			// the box.
			if (++visited > CONTAINER_SCAN_LIMIT) break;
			class_2338 pos = source.method_10062();
			// Positions that fail method_22340 and containers more than 20 blocks from the victim
			// (400 squared) are skipped, so looting stays near the victim.
			if (!world.method_22340(pos) || victim.method_5707(class_243.method_24953(pos)) > 400.0) continue;
			class_2586 blockEntity = world.method_8321(pos);
			if (!isLootContainer(blockEntity)) continue;
			class_1263 inventory = (class_1263) blockEntity;
			// Let pending loot generate before the contents are valued.
			if (blockEntity instanceof class_2621 lootable) lootable.method_11289(null);
			double value = inventoryValue(inventory);
			// The negated test also skips a NaN value, not only an empty inventory.
			if (!(value > 0.0)) continue;
			// The score is the single best item value minus 0.18 × squared distance. For example,
			// a best item worth 70 at 10 blocks scores 70 − 18 = 52 and beats one worth 80 at 15
			// blocks (80 − 40.5 = 39.5).
			double score = value - mob.method_5707(class_243.method_24953(pos)) * 0.18;
			if (score <= bestScore) continue;
			// The path is computed only for a container that would beat the current best, and only
			// a complete path is accepted.
			class_11 path = pathAdjacentTo(mob, pos);
			if (path == null || !path.method_21655()) continue;
			best = pos;
			bestPath = path;
			bestScore = score;
		}
		if (best == null || bestPath == null) return false;
		state.activity = Activity.CONTAINER;
		state.containerPos = best;
		state.containerOpenedAt = 0L;
		state.nextContainerTransferTick = 0L;
		state.containerTransfers = 0;
		// The whole visit, walking and looting, is limited to 240 ticks.
		state.activityUntil = now + 240L;
		state.destination = bestPath.method_48();
		mob.method_5942().method_6334(bestPath, 0.95);
		return true;
	}

	private static boolean tickContainer(class_1308 mob, State state, class_3222 victim, boolean playerForm, long now) {
		if (!(mob.method_37908() instanceof class_3218 world) || state.containerPos == null || now >= state.activityUntil) {
			closeContainer(mob, state);
			finishActivity(mob, state, now);
			return false;
		}
		class_2586 blockEntity = world.method_8321(state.containerPos);
		if (!isLootContainer(blockEntity)) {
			closeContainer(mob, state);
			finishActivity(mob, state, now);
			return false;
		}
		// Out of reach, the adjacent path is refreshed when method_6357 is true or every 20 ticks;
		// pathAdjacentTo may return a partial path, and when it returns none the mob tries to open
		// or mine toward the container.
		if (mob.method_5707(class_243.method_24953(state.containerPos)) > CONTAINER_REACH_SQUARED) {
			if (mob.method_5942().method_6357() || now % 20L == 0L) {
				class_11 path = pathAdjacentTo(mob, state.containerPos);
				if (path != null) {
					state.destination = path.method_48();
					mob.method_5942().method_6334(path, playerForm ? 1.02 : 0.72);
				} else if (!beginMiningToward(mob, state, class_243.method_24953(state.containerPos), now)) {
					finishActivity(mob, state, now);
					return false;
				}
			}
			mob.method_5728(false);
			faceTravelDirection(mob);
			return true;
		}
		mob.method_5942().method_6340();
		mob.method_5728(false);
		faceLikePlayer(mob, class_243.method_24953(state.containerPos), 10F, 6F);
		// The first tick in reach only opens the container; the first transfer waits 10 ticks so
		// the opening can be seen.
		if (state.containerOpenedAt == 0L) {
			openContainer(mob, state);
			state.containerOpenedAt = now;
			state.nextContainerTransferTick = now + 10L;
			return true;
		}
		// At most four stacks are taken, 7 to 14 ticks apart; a failed take jumps the count to the
		// maximum, which ends the looting.
		if (now >= state.nextContainerTransferTick && state.containerTransfers < MAX_CONTAINER_TRANSFERS) {
			state.nextContainerTransferTick = now + randomBetween(mob, 7, 14);
			if (stealOneStack(mob, state, (class_1263) blockEntity)) state.containerTransfers++;
			else state.containerTransfers = MAX_CONTAINER_TRANSFERS;
		}
		// The container stays open for at least 38 ticks after opening even when the transfers end
		// sooner. For example, opened at tick 100 with the fourth transfer at 131, it closes at
		// tick 138.
		if (state.containerTransfers >= MAX_CONTAINER_TRANSFERS && now - state.containerOpenedAt >= 38L) {
			closeContainer(mob, state);
			if (playerForm) equipBestGear(mob, state);
			finishActivity(mob, state, now);
			return false;
		}
		return true;
	}

	private static void openContainer(class_1308 mob, State state) {
		if (!(mob.method_37908() instanceof class_3218 world) || state.containerPos == null) return;
		class_2586 blockEntity = world.method_8321(state.containerPos);
		class_2680 blockState = world.method_8320(state.containerPos);
		// class_2595 and class_2627 containers get block event (1, 1) and a matching sound; a
		// class_3719 gets its field_12537 property set to true. Other kinds are only recorded.
		if (blockEntity instanceof class_2595 || blockEntity instanceof class_2627) {
			world.method_8427(state.containerPos, blockState.method_26204(), 1, 1);
			world.method_8396(null, state.containerPos, blockEntity instanceof class_2627 ? class_3417.field_14825 : class_3417.field_14982, class_3419.field_15245, 0.5F, 0.92F + mob.method_6051().method_43057() * 0.12F);
		} else if (blockEntity instanceof class_3719 && blockState.method_28498(class_2741.field_12537)) {
			world.method_8652(state.containerPos, blockState.method_11657(class_2741.field_12537, true), 3);
			world.method_8396(null, state.containerPos, class_3417.field_17604, class_3419.field_15245, 0.5F, 0.92F + mob.method_6051().method_43057() * 0.12F);
		}
		state.openContainerPos = state.containerPos;
	}

	private static void closeContainer(class_1308 mob, State state) {
		// Closes only what openContainer recorded and mirrors it with block event (1, 0) or
		// field_12537 false; openContainerPos is always cleared.
		if (!(mob.method_37908() instanceof class_3218 world) || state.openContainerPos == null) return;
		class_2338 pos = state.openContainerPos;
		class_2586 blockEntity = world.method_8321(pos);
		class_2680 blockState = world.method_8320(pos);
		if (blockEntity instanceof class_2595 || blockEntity instanceof class_2627) {
			world.method_8427(pos, blockState.method_26204(), 1, 0);
			world.method_8396(null, pos, blockEntity instanceof class_2627 ? class_3417.field_14751 : class_3417.field_14823, class_3419.field_15245, 0.5F, 0.92F + mob.method_6051().method_43057() * 0.12F);
		} else if (blockEntity instanceof class_3719 && blockState.method_28498(class_2741.field_12537)) {
			world.method_8652(pos, blockState.method_11657(class_2741.field_12537, false), 3);
			world.method_8396(null, pos, class_3417.field_17603, class_3419.field_15245, 0.5F, 0.92F + mob.method_6051().method_43057() * 0.12F);
		}
		state.openContainerPos = null;
	}

	private static boolean stealOneStack(class_1308 mob, State state, class_1263 source) {
		List<Integer> slots = new ArrayList<>();
		for (int slot = 0; slot < source.method_5439(); slot++) if (!source.method_5438(slot).method_7960()) slots.add(slot);
		if (slots.isEmpty()) return false;
		// Non-empty slots are sorted by itemValue from high to low. With chance 0.72 the pick is
		// among the three best; otherwise any slot can be chosen.
		slots.sort(Comparator.comparingDouble((Integer slot) -> itemValue(source.method_5438(slot))).reversed());
		int choiceBound = Math.min(slots.size(), mob.method_6051().method_43057() < 0.72F ? 3 : slots.size());
		int slot = slots.get(mob.method_6051().method_43048(Math.max(1, choiceBound)));
		class_1799 available = source.method_5438(slot);
		// With chance 0.3 the whole stack is taken, otherwise 1 to 8 items, never more than the
		// slot holds. For example, a stack of 5 with a roll of 7 yields 5.
		int wanted = Math.min(available.method_7947(), Math.max(1, mob.method_6051().method_43057() < 0.3F ? available.method_7947() : randomBetween(mob, 1, 8)));
		class_1799 attempt = available.method_46651(wanted);
		// A copy is inserted and the source shrinks only by what was accepted, so nothing is lost
		// when the inventory is nearly full; method_5431 is then called on the container.
		int accepted = insert(state.inventory, attempt);
		if (accepted <= 0) return false;
		available.method_7934(accepted);
		if (available.method_7960()) source.method_5447(slot, class_1799.field_8037);
		source.method_5431();
		return true;
	}

	/**
	 * A partly filled stack counts as space even if the offered item would not match it, so a
	 * search can start and then fail at the first transfer.
	 */
	private static boolean hasInventorySpace(State state) {
		for (class_1799 stack : state.inventory) {
			if (stack.method_7960() || stack.method_7947() < stack.method_7914()) return true;
		}
		return false;
	}

	private static boolean beginItemApproach(class_1308 mob, State state, long now) {
		if (!(mob.method_37908() instanceof class_3218 world) || !world.method_8450().method_8355(class_1928.field_19388)) return false;
		// Looks at item entities in the box grown by 14 blocks that are not removed, for which
		// method_6977 is false and whose stack is not empty.
		List<class_1542> items = world.method_8390(class_1542.class, mob.method_5829().method_1014(14.0),
				item -> !item.method_31481() && !item.method_6977() && !item.method_6983().method_7960());
		// Best score is itemValue minus 0.2 × squared distance, the same trade-off used for
		// containers.
		class_1542 target = items.stream().max(Comparator.comparingDouble(item -> itemValue(item.method_6983()) - mob.method_5858(item) * 0.2)).orElse(null);
		if (target == null) return false;
		state.activity = Activity.ITEM;
		state.itemTargetUuid = target.method_5667();
		state.activityUntil = now + 180L;
		state.destination = target.method_24515();
		mob.method_5942().method_6335(target, 1.12);
		return true;
	}

	private static boolean tickItemApproach(class_1308 mob, State state, long now) {
		if (!(mob.method_37908() instanceof class_3218 world) || now >= state.activityUntil) {
			finishActivity(mob, state, now);
			return false;
		}
		// The item is looked up by UUID each tick, so one that is merged, picked up or despawned
		// ends the approach.
		class_1297 entity = state.itemTargetUuid == null ? null : world.method_14190(state.itemTargetUuid);
		if (!(entity instanceof class_1542 item) || item.method_31481() || item.method_6983().method_7960()) {
			finishActivity(mob, state, now);
			return false;
		}
		if (mob.method_5858(item) <= ITEM_REACH_SQUARED) {
			pickupItem(mob, state, item);
			finishActivity(mob, state, now);
			return false;
		}
		mob.method_5728(true);
		faceTravelDirection(mob);
		maybeSprintJump(mob, state, now);
		// The follow is refreshed when method_6357 is true or every 20 ticks, because the item can
		// move.
		if (mob.method_5942().method_6357() || now % 20L == 0L) mob.method_5942().method_6335(item, 1.18);
		return true;
	}

	private static void collectNearbyItems(class_1308 mob, State state, long now) {
		// Passive pickup runs at most every ITEM_PICKUP_INTERVAL ticks and obeys the same gamerule
		// as looting.
		if (now < state.nextItemPickupTick || !(mob.method_37908() instanceof class_3218 world) || !world.method_8450().method_8355(class_1928.field_19388)) return;
		state.nextItemPickupTick = now + ITEM_PICKUP_INTERVAL;
		for (class_1542 item : world.method_8390(class_1542.class, mob.method_5829().method_1014(1.1), entity -> !entity.method_31481() && !entity.method_6977() && !entity.method_6983().method_7960())) {
			pickupItem(mob, state, item);
		}
	}

	private static void pickupItem(class_1308 mob, State state, class_1542 item) {
		class_1799 stack = item.method_6983();
		int before = stack.method_7947();
		// A copy is offered, so the item entity's stack is only changed after the accepted count
		// is known.
		int accepted = insert(state.inventory, stack.method_7972());
		if (accepted <= 0) return;
		mob.method_6103(item, accepted);
		mob.method_37908().method_43128(null, mob.method_23317(), mob.method_23318(), mob.method_23321(), class_3417.field_15197, class_3419.field_15248, 0.2F, 1.4F + mob.method_6051().method_43057() * 0.5F);
		// A fully taken item entity is removed with method_31472; otherwise its stack is shrunk by
		// the accepted count and set back with method_6979.
		if (accepted >= before) item.method_31472();
		else {
			stack.method_7934(accepted);
			item.method_6979(stack);
		}
		// Each pickup re-checks gear, so a better piece found on the ground is equipped at once.
		equipBestGear(mob, state);
	}

	private static boolean beginEating(class_1308 mob, State state, class_3222 victim, long now) {
		// Picks the stored food with the highest method_19230 value, and eats only when the victim
		// is within 12 blocks (144 squared).
		int foodSlot = bestFoodSlot(state.inventory);
		if (foodSlot < 0 || mob.method_5858(victim) > 144.0) return false;
		class_1799 currentHand = mob.method_6047();
		// The held item is moved into the inventory. Eating is abandoned if any of it does not
		// fit, so nothing in the hand is lost.
		if (!currentHand.method_7960()) currentHand.method_7934(insert(state.inventory, currentHand.method_7972()));
		if (!currentHand.method_7960()) return false;
		// method_7971(1) takes one food item out of its inventory slot into the main hand, where
		// it starts being used with method_6019.
		class_1799 food = state.inventory.get(foodSlot).method_7971(1);
		mob.method_5673(class_1304.field_6173, food);
		mob.method_6019(class_1268.field_5808);
		state.activity = Activity.EAT;
		// The eating window is method_7935 plus 12 ticks, at least 40. For example, 32 gives 44
		// ticks.
		state.activityUntil = now + Math.max(40, food.method_7935() + 12);
		state.eatStartedAt = now;
		mob.method_5942().method_6340();
		return true;
	}

	private static boolean tickEating(class_1308 mob, State state, class_3222 victim, long now) {
		mob.method_5942().method_6340();
		mob.method_5728(false);
		// The mob keeps eating while method_6115 is true and the window is open; the second check
		// keeps at least 8 ticks between the start and the end.
		if (mob.method_6115() && now < state.activityUntil) return true;
		if (now - state.eatStartedAt < 8L && now < state.activityUntil) return true;
		class_1799 remainder = mob.method_6047();
		// What is left in the hand goes back to the inventory; the hand is cleared only when all
		// of it fit, so an overflow stays held.
		if (!remainder.method_7960()) remainder.method_7934(insert(state.inventory, remainder.method_7972()));
		if (remainder.method_7960()) mob.method_5673(class_1304.field_6173, class_1799.field_8037);
		equipBestGear(mob, state);
		finishActivity(mob, state, now);
		return false;
	}

	private static boolean dropGift(class_1308 mob, State state, class_3222 victim, long now) {
		List<Integer> candidates = new ArrayList<>();
		for (int slot = 0; slot < state.inventory.size(); slot++) {
			class_1799 stack = state.inventory.get(slot);
			if (!stack.method_7960() && !(stack.method_7909() instanceof class_1738) && !(stack.method_7909() instanceof class_1829) && !(stack.method_7909() instanceof class_1743)) candidates.add(slot);
		}
		if (candidates.isEmpty() || mob.method_5858(victim) > 196.0) return false;
		candidates.sort(Comparator.comparingDouble(slot -> itemValue(state.inventory.get(slot))));
		int slot = candidates.get(mob.method_6051().method_43048(Math.min(candidates.size(), 5)));
		class_1799 gift = state.inventory.get(slot).method_7971(1);
		class_243 direction = victim.method_33571().method_1020(mob.method_33571()).method_1029();
		class_1542 dropped = new class_1542(mob.method_37908(), mob.method_23317(), mob.method_23320() - 0.25, mob.method_23321(), gift,
				direction.field_1352 * 0.28, 0.16 + direction.field_1351 * 0.12, direction.field_1350 * 0.28);
		dropped.method_6981(mob.method_5667());
		dropped.method_6982(12);
		mob.method_37908().method_8649(dropped);
		mob.method_5988().method_6226(victim, 30F, 30F);
		mob.method_6104(class_1268.field_5808);
		state.activity = Activity.IDLE;
		state.nextDecisionTick = now + randomBetween(mob, 35, 90);
		return true;
	}

	private static void tickCombat(class_1308 mob, State state, class_3222 target, long now) {
		// Combat renews the claim itself, so tickCombat also holds the mob when called outside
		// tick.
		state.ownsAiUntil = now + 2L;
		// Keep breaking an obstructing block before resuming the chase.
		if (state.activity == Activity.MINE && tickMining(mob, state, target, now)) return;

		// Entering combat ends any other activity, the vigil and an open container.
		state.activity = Activity.IDLE;
		state.bedWaitUntil = 0L;
		closeContainer(mob, state);
		mob.method_5660(false);
		mob.method_5980(target);
		equipBestGear(mob, state);
		// The look point refreshes only every 7 to 11 ticks, and its height is set to the mob's
		// own method_23320, so the aim trails the target and the pitch stays level.
		if (state.combatLookTarget == null || now >= state.nextCombatLookTick) {
			state.combatLookTarget = target.method_19538();
			state.nextCombatLookTick = now + randomBetween(mob, 7, 11);
		}
		faceLikePlayer(mob, new class_243(state.combatLookTarget.field_1352, mob.method_23320(), state.combatLookTarget.field_1350), 12F, 5F);

		double distanceSquared = mob.method_5858(target);
		// When method_42150 and method_6057 both pass, the mob stops and swings; otherwise it
		// chases.
		if (mob.method_42150(target) && mob.method_6057(target)) {
			state.failedCombatPaths = 0;
			mob.method_5728(false);
			mob.method_5942().method_6340();
			if (now < state.nextAttackTick) return;
			if (performMelee(mob, target)) {
				double attackSpeed = effectiveAttackSpeed(mob);
				// Cooldown is 20 / attack speed rounded up, at least 6, plus 0 to 3 random ticks.
				// For example, speed 4.0 gives max(6, 5) = 6 to 9 ticks, and speed 1.6 gives 13 to
				// 16.
				int cooldown = Math.max(6, (int) Math.ceil(20.0 / attackSpeed));
				state.nextAttackTick = now + cooldown + mob.method_6051().method_43048(4);
			} else {
				// A failed hit retries after 3 ticks instead of the full cooldown.
				state.nextAttackTick = now + 3L;
			}
			return;
		}

		mob.method_5728(true);
		// Sprint-jumps only when farther than 4 blocks (16 squared).
		if (distanceSquared > 16.0) maybeSprintJump(mob, state, now);
		if (now >= state.nextCombatPathTick || mob.method_5942().method_6357()) {
			state.nextCombatPathTick = now + 10L;
			class_11 path = mob.method_5942().method_6349(target, 1);
			// Any path longer than one node is followed, even a partial one; two partial or
			// missing paths in a row switch to mining toward the target.
			if (path != null && path.method_38() > 1) {
				mob.method_5942().method_6334(path, 1.28);
				state.failedCombatPaths = path.method_21655() ? 0 : state.failedCombatPaths + 1;
				if (!path.method_21655() && state.failedCombatPaths >= 2) beginMiningToward(mob, state, target, now);
			} else if (++state.failedCombatPaths >= 2) {
				beginMiningToward(mob, state, target, now);
			}
		}
		// Mining started by the chase this tick also advances this tick.
		if (state.activity == Activity.MINE) tickMining(mob, state, target, now);
	}

	private static boolean performMelee(class_1308 mob, class_3222 target) {
		mob.method_6104(class_1268.field_5808);
		// With a field_23721 attribute present, the hit goes through method_6121; the code below
		// runs only without that attribute.
		if (mob.method_5996(class_5134.field_23721) != null) return mob.method_6121(target);
		// Fallback damage is 1 + 3 × strengthLevel (negative levels count as 0), plus the held
		// item's field_6328 modifiers for that attribute, at least 1. For example, strength 2 and
		// a +5 modifier give 12.
		float damage = 1.0F + Math.max(0, ShifterConfig.current().strengthLevel) * 3.0F;
		for (class_1322 modifier : mob.method_6047().method_7926(class_1304.field_6173).get(class_5134.field_23721)) {
			if (modifier.method_6182() == class_1322.class_1323.field_6328) {
				damage += (float) modifier.method_6186();
			}
		}
		return target.method_5643(mob.method_48923().method_48812(mob), Math.max(1.0F, damage));
	}

	private static void faceTravelDirection(class_1308 mob) {
		class_243 velocity = mob.method_18798();
		class_243 horizontal = new class_243(velocity.field_1352, 0.0, velocity.field_1350);
		// Turns only when horizontal speed squared is above 0.0064 (0.08 per tick), toward a point
		// 8 blocks ahead along the horizontal velocity.
		if (horizontal.method_1027() > 0.0064) faceLikePlayer(mob, mob.method_33571().method_1019(horizontal.method_1029().method_1021(8.0)), 10F, 6F);
	}

	private static void maybeSprintJump(class_1308 mob, State state, long now) {
		// Jumps only when method_5624 and method_24828 are true, the cooldown has passed,
		// method_6357 is false and method_37268 of the velocity is at least 0.01.
		if (!mob.method_5624() || !mob.method_24828() || now < state.nextJumpTick || mob.method_5942().method_6357() || mob.method_18798().method_37268() < 0.01) return;
		class_2338 above = mob.method_24515().method_10084();
		// Both blocks above the one at the mob's position must pass method_26215, so the jump is
		// not made into a low ceiling.
		if (!mob.method_37908().method_8320(above).method_26215() || !mob.method_37908().method_8320(above.method_10084()).method_26215()) return;
		mob.method_5993().method_6233();
		// The next jump waits 14 to 19 ticks; startPath also pushes it at least 5 ticks past each
		// new path.
		state.nextJumpTick = now + randomBetween(mob, 14, 19);
	}

	private static void faceLikePlayer(class_1308 mob, class_243 focus, float maximumYawStep, float maximumPitchStep) {
		class_243 delta = focus.method_1020(mob.method_33571());
		double horizontal = Math.sqrt(delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350);
		// A focus at the eye position gives no direction, so the facing is left as it is.
		if (horizontal < 1.0E-5 && Math.abs(delta.field_1351) < 1.0E-5) return;
		// Yaw and pitch come from method_15349 in radians, converted by 180/π; the yaw has 90°
		// subtracted, and the pitch is clamped to −55..45 before stepping.
		float targetYaw = (float) (class_3532.method_15349(delta.field_1350, delta.field_1352) * 180.0 / Math.PI) - 90F;
		float targetPitch = (float) -(class_3532.method_15349(delta.field_1351, Math.max(1.0E-5, horizontal)) * 180.0 / Math.PI);
		targetPitch = class_3532.method_15363(targetPitch, -55F, 45F);
		float yaw = stepAngle(mob.method_36454(), targetYaw, maximumYawStep);
		float pitch = stepAngle(mob.method_36455(), targetPitch, maximumPitchStep);
		mob.method_36456(yaw);
		// The stepped yaw is written to all three yaw setters so head, body and facing turn
		// together.
		mob.method_5636(yaw);
		mob.method_5847(yaw);
		mob.method_36457(pitch);
	}

	private static float stepAngle(float current, float target, float maximumStep) {
		// Turns by at most maximumStep per call; method_15393 is applied to the raw difference
		// first. For example, from 0 toward 30 with step 10 the result is 10.
		return current + class_3532.method_15363(class_3532.method_15393(target - current), -maximumStep, maximumStep);
	}

	private static double effectiveAttackSpeed(class_1308 mob) {
		// Uses the field_23723 attribute when present; otherwise 4.0 plus the held item's
		// field_6328 modifiers. Either way the floor is 0.2, which keeps the 20 / speed in
		// tickCombat finite.
		if (mob.method_5996(class_5134.field_23723) != null) return Math.max(0.2, mob.method_26825(class_5134.field_23723));
		double speed = 4.0;
		for (class_1322 modifier : mob.method_6047().method_7926(class_1304.field_6173).get(class_5134.field_23723)) {
			if (modifier.method_6182() == class_1322.class_1323.field_6328) speed += modifier.method_6186();
		}
		return Math.max(0.2, speed);
	}

	private static boolean beginMiningToward(class_1308 mob, State state, class_1297 target, long now) {
		return beginMiningToward(mob, state, target.method_33571(), now);
	}

	private static boolean beginMiningToward(class_1308 mob, State state, class_243 target, long now) {
		if (!(mob.method_37908() instanceof class_3218 world) || !world.method_8450().method_8355(class_1928.field_19388)) return false;
		// Casts a ray from the eye toward the target; only a block hit (field_1332) can be opened
		// or mined.
		class_3965 hit = world.method_17742(new class_3959(mob.method_33571(), target, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, mob));
		if (hit.method_17783() != class_239.class_240.field_1332) return false;
		class_2338 pos = hit.method_17777();
		class_2680 blockState = world.method_8320(pos);
		// A closed door, gate or trapdoor hit by the ray is opened instead of mined, and that
		// counts as success.
		if (tryOpenAccess(mob, state, pos, blockState, now)) return true;
		// Only blocks within 4.5 blocks (20.25 squared) that canMine allows are started.
		if (mob.method_5707(class_243.method_24953(pos)) > 20.25 || !canMine(world, pos, blockState)) return false;
		state.activity = Activity.MINE;
		state.miningPos = pos;
		state.miningTicks = 0;
		state.miningDuration = miningDuration(mob, pos, blockState);
		// The deadline allows 20 ticks beyond the computed duration before tickMining gives up.
		state.activityUntil = now + state.miningDuration + 20L;
		mob.method_5942().method_6340();
		return true;
	}

	private static boolean tickMining(class_1308 mob, State state, class_1297 target, long now) {
		return tickMining(mob, state, target.method_33571(), now);
	}

	private static boolean tickMining(class_1308 mob, State state, class_3222 target, long now) {
		return tickMining(mob, state, target.method_33571(), now);
	}

	private static boolean tickMining(class_1308 mob, State state, class_243 target, long now) {
		if (!(mob.method_37908() instanceof class_3218 world) || state.miningPos == null) return false;
		class_2680 blockState = world.method_8320(state.miningPos);
		// The block changing into something canMine rejects, or the deadline passing, aborts the
		// dig and clears the crack overlay (stage −1).
		if (!canMine(world, state.miningPos, blockState) || now >= state.activityUntil) {
			world.method_8517(mob.method_5628(), state.miningPos, -1);
			finishActivity(mob, state, now);
			return false;
		}
		mob.method_5942().method_6340();
		mob.method_5728(false);
		faceLikePlayer(mob, class_243.method_24953(state.miningPos), 10F, 6F);
		state.miningTicks++;
		// The crack stage scales progress to 0..9. For example, duration 30 at tick 15 gives stage
		// 5; the long multiply avoids overflow.
		int stage = Math.min(9, (int) ((long) state.miningTicks * 10L / Math.max(1, state.miningDuration)));
		world.method_8517(mob.method_5628(), state.miningPos, stage);
		if (state.miningTicks % 5 == 0) mob.method_6104(class_1268.field_5808);
		if (state.miningTicks < state.miningDuration) return true;
		// On completion the overlay is cleared before method_8651 breaks the block with the mob
		// passed as the breaker, and the next decision comes 2 ticks later.
		world.method_8517(mob.method_5628(), state.miningPos, -1);
		world.method_8651(state.miningPos, true, mob);
		state.miningPos = null;
		state.activity = Activity.IDLE;
		state.nextDecisionTick = now + 2L;
		// Returns false on completion so callers carry on with their own logic in the same tick.
		return false;
	}

	private static boolean canMine(class_3218 world, class_2338 pos, class_2680 state) {
		// Rejects blocks for which method_26215 is true, blocks with negative method_26214
		// hardness, any block with a block entity, nine listed blocks and anything in tag
		// field_17754.
		if (state.method_26215() || state.method_26214(world, pos) < 0.0F || world.method_8321(pos) != null) return false;
		var block = state.method_26204();
		if (block == class_2246.field_9987 || block == class_2246.field_10499 || block == class_2246.field_10525
				|| block == class_2246.field_10395 || block == class_2246.field_10263 || block == class_2246.field_10465
				|| block == class_2246.field_16540 || block == class_2246.field_10027 || block == class_2246.field_10398 || state.method_26164(class_3481.field_17754)) return false;
		return true;
	}

	private static int miningDuration(class_1308 mob, class_2338 pos, class_2680 state) {
		// Hardness has a floor of 0.05 and the held tool's method_7924 speed a floor of 1. Ticks
		// are ceil(hardness × 30 / speed) clamped to 8..2400; hardness 1.5 at speed 1 gives 45
		// ticks.
		float hardness = Math.max(0.05F, state.method_26214(mob.method_37908(), pos));
		float speed = Math.max(1.0F, mob.method_6047().method_7924(state));
		return Math.max(8, Math.min(20 * 120, (int) Math.ceil(hardness * 30.0F / speed)));
	}

	private static void beginBedVigil(class_1308 mob, State state, long now) {
		stopAction(mob, state, false);
		// A vigil lasts 300 to 700 ticks; with no reachable bed the mob waits where the victim was
		// last recorded.
		state.bedWaitUntil = now + randomBetween(mob, 300, 700);
		state.activity = Activity.BED;
		state.bedPos = findNearestBed(mob);
		if (state.bedPos == null && state.lastVictimPosition != null) state.bedPos = class_2338.method_49638(state.lastVictimPosition);
	}

	private static void tickBedVigil(class_1308 mob, State state, long now) {
		mob.method_5728(false);
		mob.method_5660(false);
		if (state.bedPos == null) {
			mob.method_5942().method_6340();
			return;
		}
		if (state.activity == Activity.MINE && tickMining(mob, state, class_243.method_24953(state.bedPos), now)) return;
		// Within 2.5 blocks the mob stands facing the bed and swings once every 80 ticks.
		if (mob.method_5707(class_243.method_24953(state.bedPos)) <= CONTAINER_REACH_SQUARED) {
			mob.method_5942().method_6340();
			faceLikePlayer(mob, class_243.method_24953(state.bedPos), 10F, 6F);
			if (now % 80L == 0L) mob.method_6104(class_1268.field_5808);
			return;
		}
		// Otherwise it repaths when method_6357 is true or every 30 ticks, and mines toward the
		// bed when no adjacent path exists.
		if (mob.method_5942().method_6357() || now % 30L == 0L) {
			class_11 path = pathAdjacentTo(mob, state.bedPos);
			if (path != null) mob.method_5942().method_6334(path, 0.9);
			else beginMiningToward(mob, state, class_243.method_24953(state.bedPos), now);
		}
	}

	private static class_2338 findNearestBed(class_1308 mob) {
		if (!(mob.method_37908() instanceof class_3218 world)) return null;
		// Returns the first class_2244 block in the iteration order of method_25996 for which
		// pathAdjacentTo finds any path, partial paths included.
		for (class_2338 source : class_2338.method_25996(mob.method_24515(), BED_SEARCH_RADIUS, BED_SEARCH_HEIGHT, BED_SEARCH_RADIUS)) {
			class_2338 pos = source.method_10062();
			if (world.method_8320(pos).method_26204() instanceof class_2244 && pathAdjacentTo(mob, pos) != null) return pos;
		}
		return null;
	}

	private static boolean detectRapidDeparture(State state, class_3222 victim, long now) {
		// Counts as a rapid departure when the victim moved at least 20 blocks (400 squared)
		// within 20 ticks of the previous sighting.
		return state.lastVictimPosition != null && now - state.lastVictimSeenTick <= 20L && victim.method_19538().method_1025(state.lastVictimPosition) >= 400.0;
	}

	private static void openNearbyAccess(class_1308 mob, State state, long now) {
		if (now < state.nextAccessScanTick) return;
		state.nextAccessScanTick = now + ACCESS_SCAN_INTERVAL;
		// Scans only while method_6357 is false and method_37268 of the velocity is at least
		// 0.0025.
		if (mob.method_5942().method_6357()) return;
		class_243 travel = mob.method_18798();
		if (travel.method_37268() < 0.0025) return;
		class_2338 center = mob.method_24515();
		// Checks a 3 × 4 × 3 block of positions around the feet and keeps only those whose
		// horizontal offset has a dot product above 0.02 with the velocity, so only positions
		// ahead get opened.
		for (int y = -1; y <= 2; y++) for (int x = -1; x <= 1; x++) for (int z = -1; z <= 1; z++) {
			class_2338 pos = center.method_10069(x, y, z);
			class_243 offset = class_243.method_24953(pos).method_1020(mob.method_19538());
			if (travel.field_1352 * offset.field_1352 + travel.field_1350 * offset.field_1350 <= 0.02) continue;
			tryOpenAccess(mob, state, pos, mob.method_37908().method_8320(pos), now);
		}
	}

	private static boolean tryOpenAccess(class_1308 mob, State state, class_2338 pos, class_2680 blockState, long now) {
		// Only blocks that have the field_12537 property with value false are candidates.
		if (!(mob.method_37908() instanceof class_3218 world) || !blockState.method_28498(class_2741.field_12537) || blockState.method_11654(class_2741.field_12537)) return false;
		class_2248 block = blockState.method_26204();
		if (block instanceof class_2323 door) {
			// Doors also need method_24796 to pass and are opened through method_10033 with the
			// mob passed in; class_2533 blocks other than field_10453 and class_2349 blocks are
			// set to field_12537 true with a sound.
			if (!class_2323.method_24796(blockState)) return false;
			door.method_10033(mob, world, blockState, pos, true);
		} else if (block instanceof class_2533) {
			if (block == class_2246.field_10453) return false;
			world.method_8652(pos, blockState.method_11657(class_2741.field_12537, true), 3);
			world.method_8396(null, pos, class_3417.field_14932, class_3419.field_15245, 0.8F, 0.95F + mob.method_6051().method_43057() * 0.1F);
		} else if (block instanceof class_2349) {
			world.method_8652(pos, blockState.method_11657(class_2741.field_12537, true), 3);
			world.method_8396(null, pos, class_3417.field_14766, class_3419.field_15245, 0.8F, 0.95F + mob.method_6051().method_43057() * 0.1F);
		} else return false;
		// Each opened position may close again 45 ticks later, and opening it again pushes the
		// time back.
		state.openedAccess.put(pos.method_10062(), now + 45L);
		return true;
	}

	private static void closeExpiredAccess(class_1308 mob, State state, long now) {
		if (!(mob.method_37908() instanceof class_3218 world) || state.openedAccess.isEmpty()) return;
		state.openedAccess.entrySet().removeIf(entry -> {
			// Entries stay while the time has not passed or while the mob is within 3 blocks (9
			// squared), so a door is not shut on the mob still standing in it.
			if (now < entry.getValue() || mob.method_5707(class_243.method_24953(entry.getKey())) <= 9.0) return false;
			closeAccess(world, mob, entry.getKey());
			return true;
		});
	}

	private static void closeAllAccess(class_1308 mob, State state) {
		if (!(mob.method_37908() instanceof class_3218 world)) return;
		// Closes every recorded position regardless of time or distance, then forgets all of them.
		for (class_2338 pos : state.openedAccess.keySet()) closeAccess(world, mob, pos);
		state.openedAccess.clear();
	}

	private static void closeAccess(class_3218 world, class_1308 mob, class_2338 pos) {
		class_2680 blockState = world.method_8320(pos);
		// Leave closed or powered blocks alone.
		if (!blockState.method_28498(class_2741.field_12537) || !blockState.method_11654(class_2741.field_12537) || (blockState.method_28498(class_2741.field_12484) && blockState.method_11654(class_2741.field_12484))) return;
		class_2248 block = blockState.method_26204();
		if (block instanceof class_2323 door && class_2323.method_24796(blockState)) door.method_10033(mob, world, blockState, pos, false);
		else if (block instanceof class_2533 && block != class_2246.field_10453) {
			world.method_8652(pos, blockState.method_11657(class_2741.field_12537, false), 3);
			world.method_8396(null, pos, class_3417.field_15080, class_3419.field_15245, 0.8F, 0.95F + mob.method_6051().method_43057() * 0.1F);
		} else if (block instanceof class_2349) {
			world.method_8652(pos, blockState.method_11657(class_2741.field_12537, false), 3);
			world.method_8396(null, pos, class_3417.field_14861, class_3419.field_15245, 0.8F, 0.95F + mob.method_6051().method_43057() * 0.1F);
		}
	}

	private static class_11 pathAdjacentTo(class_1308 mob, class_2338 target) {
		class_11 best = null;
		double bestDistance = Double.MAX_VALUE;
		class_11 bestPartial = null;
		float bestRemaining = Float.MAX_VALUE;
		// Tries a neighbour of the target in each direction of field_11062, at heights −1..1,
		// since the target block itself often cannot be stood in.
		for (class_2350 direction : class_2350.class_2353.field_11062) {
			for (int y = -1; y <= 1; y++) {
				class_2338 candidate = target.method_10093(direction).method_10069(0, y, 0);
				class_11 path = mob.method_5942().method_6348(candidate, 0);
				// Paths of one node or fewer are ignored.
				if (path == null || path.method_38() <= 1) continue;
				if (!path.method_21655()) {
					if (path.method_21656() < bestRemaining) {
						bestRemaining = path.method_21656();
						bestPartial = path;
					}
				} else {
					double distance = mob.method_5707(class_243.method_24953(candidate));
					if (distance < bestDistance) {
						bestDistance = distance;
						best = path;
					}
				}
			}
		}
		// Prefers a complete path whose goal is nearest the mob; otherwise falls back to the
		// partial path with the smallest method_21656 value, or null.
		return best != null ? best : bestPartial;
	}

	private static boolean startPath(class_1308 mob, State state, class_2338 target, double speed, boolean sprint) {
		class_11 path = mob.method_5942().method_6348(target, 1);
		// Unlike pathAdjacentTo, only complete paths longer than one node are accepted, so false
		// from here is what triggers mining in its callers.
		if (path == null || path.method_38() <= 1 || !path.method_21655()) return false;
		state.destination = target.method_10062();
		mob.method_5942().method_6334(path, speed);
		mob.method_5728(sprint);
		state.nextJumpTick = Math.max(state.nextJumpTick, mob.method_37908().method_8510() + 5L);
		return true;
	}

	private static void equipBestGear(class_1308 mob, State state) {
		// Slots are walked in order and each takes one item as the replacement; upgrades found
		// later in the walk are compared against the piece equipped just before.
		for (int slot = 0; slot < state.inventory.size(); slot++) {
			class_1799 stack = state.inventory.get(slot);
			if (stack.method_7960()) continue;
			class_1304 equipmentSlot = preferredGearSlot(stack);
			if (equipmentSlot == null) continue;
			class_1799 equipped = mob.method_6118(equipmentSlot);
			// A piece must beat the equipped one by more than 0.01 to replace it.
			if (gearScore(stack, equipmentSlot) <= gearScore(equipped, equipmentSlot) + 0.01) continue;
			class_1799 replacement = stack.method_7971(1);
			// If the old piece cannot fully go back into the inventory the taken item is returned
			// to its stack and nothing is swapped; otherwise it is equipped and 2.0F is passed to
			// method_5946 for that slot.
			if (!equipped.method_7960() && insert(state.inventory, equipped.method_7972()) < equipped.method_7947()) stack.method_7933(1);
			else {
				mob.method_5673(equipmentSlot, replacement);
				mob.method_5946(equipmentSlot, 2.0F);
			}
		}
	}

	private static class_1304 preferredGearSlot(class_1799 stack) {
		// class_1738 items go to their own method_7685 slot, class_1829 and class_1743 to
		// field_6173, everything else is not gear.
		if (stack.method_7909() instanceof class_1738 armor) return armor.method_7685();
		if (stack.method_7909() instanceof class_1829 || stack.method_7909() instanceof class_1743) return class_1304.field_6173;
		return null;
	}

	private static double gearScore(class_1799 stack, class_1304 slot) {
		if (stack == null || stack.method_7960()) return 0.0;
		// Two points per method_7921 entry, 5 × method_7687 and 2 × method_26353 for class_1738, 4
		// per field_23721 modifier point and 1 per field_23723 modifier point. For example, 6 and
		// 2 with no extras score 34.
		double score = stack.method_7921().size() * 2.0;
		if (stack.method_7909() instanceof class_1738 armor) score += armor.method_7687() * 5.0 + armor.method_26353() * 2.0;
		for (class_1322 modifier : stack.method_7926(slot).get(class_5134.field_23721)) score += modifier.method_6186() * 4.0;
		for (class_1322 modifier : stack.method_7926(slot).get(class_5134.field_23723)) score += modifier.method_6186();
		return score;
	}

	private static int bestFoodSlot(class_2371<class_1799> inventory) {
		int best = -1;
		int hunger = -1;
		for (int slot = 0; slot < inventory.size(); slot++) {
			class_1799 stack = inventory.get(slot);
			// Only stacks with method_19267 true and a non-null method_19264 count; ties keep the
			// earlier slot, and −1 means no food.
			if (!stack.method_19267() || stack.method_7909().method_19264() == null) continue;
			int candidate = stack.method_7909().method_19264().method_19230();
			if (candidate > hunger) {
				hunger = candidate;
				best = slot;
			}
		}
		return best;
	}

	private static double inventoryValue(class_1263 inventory) {
		double value = 0.0;
		// Takes the maximum, not the sum, so one valuable stack outranks a container full of cheap
		// items.
		for (int slot = 0; slot < inventory.method_5439(); slot++) value = Math.max(value, itemValue(inventory.method_5438(slot)));
		return value;
	}

	private static double itemValue(class_1799 stack) {
		if (stack == null || stack.method_7960()) return 0.0;
		// Base value 3, 12, 35 or 70 by method_7932, plus fixed bonuses for eight listed items and
		// for gear, food and method_7942 stacks.
		double value = switch (stack.method_7932()) { case field_8906 -> 3.0; case field_8907 -> 12.0; case field_8903 -> 35.0; case field_8904 -> 70.0; };
		if (stack.method_31574(class_1802.field_22020) || stack.method_31574(class_1802.field_22021)) value += 120.0;
		else if (stack.method_31574(class_1802.field_8477)) value += 95.0;
		else if (stack.method_31574(class_1802.field_8687)) value += 70.0;
		else if (stack.method_31574(class_1802.field_8695)) value += 45.0;
		else if (stack.method_31574(class_1802.field_8288)) value += 145.0;
		else if (stack.method_31574(class_1802.field_8367)) value += 130.0;
		else if (stack.method_31574(class_1802.field_8634)) value += 35.0;
		if (stack.method_7909() instanceof class_1738 armor) value += 45.0 + armor.method_7687() * 8.0;
		if (stack.method_7909() instanceof class_1829 || stack.method_7909() instanceof class_1743) value += 60.0;
		if (stack.method_19267() && stack.method_7909().method_19264() != null) value += 10.0 + stack.method_7909().method_19264().method_19230() * 2.0;
		if (stack.method_7942()) value += 30.0 + stack.method_7921().size() * 5.0;
		// Count adds only 3 × ln(1 + count): about 2.1 for a single item and about 12.5 for 64.
		return value + Math.log1p(stack.method_7947()) * 3.0;
	}

	/**
	 * Moves items out of offered, shrinking it, and returns how many moved; callers pass a copy
	 * and shrink their own stack by the result.
	 */
	private static int insert(class_2371<class_1799> inventory, class_1799 offered) {
		if (offered == null || offered.method_7960()) return 0;
		int original = offered.method_7947();
		for (class_1799 stored : inventory) {
			if (offered.method_7960()) break;
			// Matching stacks are topped up first, each up to method_7914, before any empty slot
			// is used. For example, 20 offered with a matching 60/64 stack moves 4 there and 16
			// into the first empty slot.
			if (stored.method_7960() || !class_1799.method_31577(stored, offered)) continue;
			int moved = Math.min(offered.method_7947(), stored.method_7914() - stored.method_7947());
			if (moved <= 0) continue;
			stored.method_7933(moved);
			offered.method_7934(moved);
		}
		for (int slot = 0; slot < inventory.size() && !offered.method_7960(); slot++) {
			if (!inventory.get(slot).method_7960()) continue;
			int moved = Math.min(offered.method_7947(), offered.method_7914());
			inventory.set(slot, offered.method_46651(moved));
			offered.method_7934(moved);
		}
		return original - offered.method_7947();
	}

	private static void dropStoredInventory(class_1308 mob, State state) {
		for (int slot = 0; slot < state.inventory.size(); slot++) {
			class_1799 stack = state.inventory.get(slot);
			if (stack.method_7960()) continue;
			// Each stack is dropped as a copy 0.5 above the mob's position, and its slot is
			// emptied so nothing can be dropped twice.
			class_1542 item = new class_1542(mob.method_37908(), mob.method_23317(), mob.method_23318() + 0.5, mob.method_23321(), stack.method_7972());
			item.method_6988();
			mob.method_37908().method_8649(item);
			state.inventory.set(slot, class_1799.field_8037);
		}
	}

	private static class_3222 resolveCombatTarget(class_3218 world, UUID uuid) {
		if (uuid == null) return null;
		class_3222 player = world.method_8503().method_3760().method_14602(uuid);
		// Rejects a player who is missing, in another world, fails method_5805, has method_31481
		// true, or for whom method_7337 or method_7325 is true.
		return player == null || player.method_37908() != world || !player.method_5805() || player.method_31481() || player.method_7337() || player.method_7325() ? null : player;
	}

	private static void finishActivity(class_1308 mob, State state, long now) {
		// Clears the crack overlay of an unfinished dig. An open container is not closed here;
		// callers do that first.
		if (state.activity == Activity.MINE && state.miningPos != null && mob.method_37908() instanceof class_3218 world) world.method_8517(mob.method_5628(), state.miningPos, -1);
		state.activity = Activity.IDLE;
		state.activityUntil = 0L;
		state.destination = null;
		state.containerPos = null;
		state.containerOpenedAt = 0L;
		state.itemTargetUuid = null;
		state.miningPos = null;
		state.miningTicks = 0;
		mob.method_5728(false);
		mob.method_5660(false);
		// Only delays the next decision, never brings it forward; 12 to 40 ticks must pass before
		// a new free choice.
		state.nextDecisionTick = Math.max(state.nextDecisionTick, now + randomBetween(mob, 12, 40));
	}

	/**
	 * Unlike finishActivity, this cancels eating, closes an open container and clears dig
	 * progress, but leaves nextDecisionTick alone; every call in this class passes false for
	 * closeAccess.
	 */
	private static void stopAction(class_1308 mob, State state, boolean closeAccess) {
		cancelEating(mob, state);
		closeContainer(mob, state);
		if (state.miningPos != null && mob.method_37908() instanceof class_3218 world) world.method_8517(mob.method_5628(), state.miningPos, -1);
		if (closeAccess) closeAllAccess(mob, state);
		state.activity = Activity.IDLE;
		state.activityUntil = 0L;
		state.destination = null;
		state.containerPos = null;
		state.itemTargetUuid = null;
		state.miningPos = null;
		state.miningTicks = 0;
	}

	private static void cancelEating(class_1308 mob, State state) {
		// Only acts during EAT; food still in the hand goes back into the inventory after
		// method_6075, and gear is re-checked.
		if (state.activity != Activity.EAT) return;
		mob.method_6075();
		class_1799 held = mob.method_6047();
		if (!held.method_7960() && held.method_19267()) {
			insert(state.inventory, held.method_7972());
			mob.method_5673(class_1304.field_6173, class_1799.field_8037);
		}
		equipBestGear(mob, state);
	}

	private static boolean isLootContainer(class_2586 blockEntity) {
		return blockEntity instanceof class_2595 || blockEntity instanceof class_3719 || blockEntity instanceof class_2627;
	}

	private static State state(class_1308 mob) {
		// Creates the State lazily; every call also passes true to method_6363 and method_35139
		// when the navigation is a class_1409.
		State state = STATES.computeIfAbsent(mob, ignored -> new State());
		if (mob.method_5942() instanceof class_1409 navigation) {
			navigation.method_6363(true);
			navigation.method_35139(true);
		}
		return state;
	}

	private static int randomBetween(class_1308 mob, int minimum, int maximum) {
		// Both ends are inclusive: 12 to 20 gives 12 plus a value in 0..8. When maximum is below
		// minimum the bound of 1 makes it return minimum.
		return minimum + mob.method_6051().method_43048(Math.max(1, maximum - minimum + 1));
	}

	/**
	 * Ignores height, for checks against block positions whose Y may differ from the mob's.
	 */
	private static double squaredHorizontalDistance(class_243 first, class_243 second) {
		double x = first.field_1352 - second.field_1352;
		double z = first.field_1350 - second.field_1350;
		return x * x + z * z;
	}
}
