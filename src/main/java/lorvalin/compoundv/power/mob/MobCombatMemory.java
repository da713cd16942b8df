/*
 * Holds one caster's combat state across ticks: the current target, the tactical mode and its
 * timers, progress and line-of-sight streak counters, the active action, one queued follow-up, and
 * bounded histories of abilities, roles, target positions and sight readings. A change of power
 * through setPower wipes this state via resetForPower. A change of target through rememberTarget
 * clears only the target-bound samples, counters and follow-up. recordAbility appends to paired id
 * and tick deques, which pruneRecentAbilities trims against a 240-tick window before recentlyUsed
 * or recentUses answer, and callers only ever get copies of the histories.
 */
package lorvalin.compoundv.power.mob;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.UUID;

import net.minecraft.class_243;
import net.minecraft.class_2960;

/** Per-caster tactical memory. Progress is reduced to scalar distance. */
public final class MobCombatMemory {
    /**
     * Lookback for recentlyUsed and recentUses: with now = 1000, entries stamped before tick 760
     * are pruned.
     */
    private static final long RECENT_ACTION_WINDOW_TICKS = 240L;

    /**
     * resetForPower sets ENGAGE and markTargetless sets RECOVER; every other mode is chosen by
     * callers through setMode.
     */
    public enum Mode {
        ENGAGE, CLOSE, PRESSURE, KITE, RECOVER, PURSUE, AERIAL_CONTROL, LAND_FOR_ATTACK
    }

    /**
     * A null kind given to FollowUpIntent is replaced with REPOSITION.
     */
    public enum FollowUpKind {
        MELEE, PRESSURE, HEAVY, CLOSE_AOE, CONTROL, REPOSITION, STRAFE, GROUNDED_CLOSE, RECOVERY
    }

    /**
     * The compact constructor turns a null kind into REPOSITION and clamps a negative expiresAt to
     * 0; preferredAbilityId may stay null, and expiry is not checked anywhere in this class.
     */
    public record FollowUpIntent(FollowUpKind kind, class_2960 preferredAbilityId, boolean groundOnly, long expiresAt) {
        public FollowUpIntent {
            kind = kind == null ? FollowUpKind.REPOSITION : kind;
            expiresAt = Math.max(0L, expiresAt);
        }
    }

    private UUID targetUuid;
    private class_2960 powerId;
    private Mode mode = Mode.ENGAGE;
    private long modeUntilTick;
    private long nextReplanTick;
    /**
     * Long.MIN_VALUE stands for no observation yet, and resetForPower restores it.
     */
    private long lastObservedTick = Long.MIN_VALUE;
    private class_243 lastTargetPosition;
    private class_243 lastTargetVelocity;
    /**
     * NaN means there is no baseline, so the first finite reading in observeProgress resets
     * noProgressTicks instead of counting as a stall.
     */
    private double lastRange = Double.NaN;
    private int targetlessTicks;
    private int noProgressTicks;
    private int lineOfSightTicks;
    private int noLineOfSightTicks;
    private MobAbilitySpec activeSpec;
    private String activeRole;
    /**
     * Long.MIN_VALUE while no action is active; clearActiveAction and resetForPower restore it.
     */
    private long activeActionStartedTick = Long.MIN_VALUE;
    private FollowUpIntent followUp;

    /**
     * recentAbilityHistory and recentAbilityTicks change in lockstep, each add or removal touching
     * both, so pruning by tick drops the matching id; the role pair below follows the same rule.
     */
    private final Deque<class_2960> recentAbilityHistory = new ArrayDeque<>();
    private final Deque<String> recentRoleHistory = new ArrayDeque<>();
    private final Deque<Long> recentAbilityTicks = new ArrayDeque<>();
    private final Deque<Long> recentRoleTicks = new ArrayDeque<>();
    /**
     * Newest eight finite target positions.
     */
    private final Deque<class_243> targetSamples = new ArrayDeque<>();
    /**
     * Newest ten line-of-sight readings.
     */
    private final Deque<Boolean> lineOfSightHistory = new ArrayDeque<>();

    public UUID targetUuid() { return targetUuid; }
    public class_2960 powerId() { return powerId; }
    public Mode mode() { return mode; }
    /**
     * A null mode is ignored, so mode is never null.
     */
    public void setMode(Mode mode) { if (mode != null) this.mode = mode; }
    public long modeUntilTick() { return modeUntilTick; }
    /**
     * Negative ticks clamp to 0, and setNextReplanTick does the same.
     */
    public void setModeUntilTick(long tick) { modeUntilTick = Math.max(0L, tick); }
    public long nextReplanTick() { return nextReplanTick; }
    public void setNextReplanTick(long tick) { nextReplanTick = Math.max(0L, tick); }
    public long lastObservedTick() { return lastObservedTick; }
    public void setLastObservedTick(long tick) { lastObservedTick = tick; }
    public class_243 lastTargetPosition() { return lastTargetPosition; }
    public class_243 lastTargetVelocity() { return lastTargetVelocity; }
    public double lastRange() { return lastRange; }
    public int targetlessTicks() { return targetlessTicks; }
    public int noProgressTicks() { return noProgressTicks; }
    public int lineOfSightTicks() { return lineOfSightTicks; }
    public int noLineOfSightTicks() { return noLineOfSightTicks; }
    public MobAbilitySpec activeSpec() { return activeSpec; }
    public String activeRole() { return activeRole; }
    public long activeActionStartedTick() { return activeActionStartedTick; }
    public FollowUpIntent queuedFollowUp() { return followUp; }
    public boolean hasQueuedFollowUp() { return followUp != null; }
    /**
     * Copies keep the deques private; the deques never hold null, because every add is guarded, so
     * List.copyOf does not throw here.
     */
    public List<class_2960> recentAbilityHistory() { return List.copyOf(recentAbilityHistory); }
    public List<String> recentRoleHistory() { return List.copyOf(recentRoleHistory); }
    public List<class_243> targetSamples() { return List.copyOf(targetSamples); }
    public List<Boolean> lineOfSightHistory() { return List.copyOf(lineOfSightHistory); }

    public void setPower(class_2960 powerId) {
        // The null-safe comparison resets only on a real change of id, so repeated calls with the
        // same id, or null after null, keep the memory.
        if (this.powerId == null ? powerId != null : !this.powerId.equals(powerId)) resetForPower(powerId);
    }

    /**
     * Every field except targetUuid returns to its initial value, histories included; the target
     * id is kept as it was.
     */
    public void resetForPower(class_2960 nextPowerId) {
        powerId = nextPowerId;
        mode = Mode.ENGAGE;
        modeUntilTick = 0L;
        nextReplanTick = 0L;
        lastObservedTick = Long.MIN_VALUE;
        lastTargetPosition = null;
        lastTargetVelocity = null;
        lastRange = Double.NaN;
        targetlessTicks = 0;
        noProgressTicks = 0;
        lineOfSightTicks = 0;
        noLineOfSightTicks = 0;
        activeSpec = null;
        activeRole = null;
        activeActionStartedTick = Long.MIN_VALUE;
        followUp = null;
        recentAbilityHistory.clear();
        recentRoleHistory.clear();
        recentAbilityTicks.clear();
        recentRoleTicks.clear();
        targetSamples.clear();
        lineOfSightHistory.clear();
    }

    /**
     * Returns true when the target id differs (null-safe). A change clears samples, sight history,
     * the range baseline, the progress and sight counters and the follow-up, but keeps
     * lastTargetPosition, lastTargetVelocity, mode and ability history. A null target goes to
     * markTargetless.
     */
    public boolean rememberTarget(UUID nextTarget, class_243 position, class_243 velocity) {
        boolean changed = targetUuid == null ? nextTarget != null : !targetUuid.equals(nextTarget);
        if (changed) {
            targetUuid = nextTarget;
            targetSamples.clear();
            lineOfSightHistory.clear();
            lastRange = Double.NaN;
            noProgressTicks = 0;
            lineOfSightTicks = 0;
            noLineOfSightTicks = 0;
            followUp = null;
        }
        if (nextTarget != null) {
            targetUuid = nextTarget;
            targetlessTicks = 0;
            // A null or non-finite position is skipped, leaving the previous lastTargetPosition
            // and samples as they were.
            if (position != null && finite(position)) {
                lastTargetPosition = position;
                // After the ninth add, the oldest sample is dropped, so the newest eight remain.
                targetSamples.addLast(position);
                while (targetSamples.size() > 8) targetSamples.removeFirst();
            }
            if (velocity != null && finite(velocity)) lastTargetVelocity = velocity;
        } else {
            markTargetless();
        }
        return changed;
    }

    /**
     * Each call increments targetlessTicks, switches to RECOVER and zeroes both timers so that
     * planning treats them as expired at once.
     */
    public void markTargetless() {
        targetUuid = null;
        targetlessTicks = Math.min(Integer.MAX_VALUE, targetlessTicks + 1);
        mode = Mode.RECOVER;
        modeUntilTick = 0L;
        nextReplanTick = 0L;
        followUp = null;
    }

    /**
     * Progress means the range shrank by more than 0.035 since the last finite reading. From
     * lastRange 10.0, a reading of 9.97 is at least 9.965 and increments noProgressTicks, while
     * 9.9 resets it to 0. A non-finite range leaves both the counter and the baseline unchanged.
     * Each sight reading extends one streak and zeroes the other.
     */
    public void observeProgress(double range, boolean lineOfSight, long tick) {
        if (Double.isFinite(range)) {
            if (Double.isFinite(lastRange) && range >= lastRange - 0.035) noProgressTicks = Math.min(Integer.MAX_VALUE, noProgressTicks + 1);
            else noProgressTicks = 0;
            lastRange = range;
        }
        if (lineOfSight) {
            lineOfSightTicks = Math.min(Integer.MAX_VALUE, lineOfSightTicks + 1);
            noLineOfSightTicks = 0;
        } else {
            noLineOfSightTicks = Math.min(Integer.MAX_VALUE, noLineOfSightTicks + 1);
            lineOfSightTicks = 0;
        }
        lineOfSightHistory.addLast(lineOfSight);
        while (lineOfSightHistory.size() > 10) lineOfSightHistory.removeFirst();
        // The tick is stored even when the range was not finite.
        lastObservedTick = tick;
    }

    /**
     * Stored without checks; clearActiveAction undoes it.
     */
    public void setActiveAction(MobAbilitySpec spec, String role, long startedTick) {
        activeSpec = spec;
        activeRole = role;
        activeActionStartedTick = startedTick;
    }

    public void clearActiveAction() {
        activeSpec = null;
        activeRole = null;
        activeActionStartedTick = Long.MIN_VALUE;
    }

    /**
     * Replaces any earlier intent, since only one is held.
     */
    public void queueFollowUp(FollowUpIntent intent) { followUp = intent; }
    public void clearFollowUp() { followUp = null; }

    public void recordAbility(class_2960 abilityId, String role, long tick) {
        // A negative tick is stored as 0.
        long safeTick = Math.max(0L, tick);
        // Ability and role are recorded independently: a null id skips only the ability history,
        // and a blank role skips only the role history; each is capped at six entries.
        if (abilityId != null) {
            recentAbilityHistory.addLast(abilityId);
            recentAbilityTicks.addLast(safeTick);
            while (recentAbilityHistory.size() > 6) {
                recentAbilityHistory.removeFirst();
                recentAbilityTicks.removeFirst();
            }
        }
        if (role != null && !role.isBlank()) {
            recentRoleHistory.addLast(role);
            recentRoleTicks.addLast(safeTick);
            while (recentRoleHistory.size() > 6) {
                recentRoleHistory.removeFirst();
                recentRoleTicks.removeFirst();
            }
        }
    }

    /**
     * Pruning first means an ability counts only while it is among the last six recorded and
     * stamped within the 240-tick window; a null id gives false.
     */
    public boolean recentlyUsed(class_2960 abilityId, long now) {
        pruneRecentAbilities(now);
        return abilityId != null && recentAbilityHistory.contains(abilityId);
    }

    /**
     * Counts the surviving entries equal to abilityId, so the result lies between 0 and 6.
     */
    public int recentUses(class_2960 abilityId, long now) {
        pruneRecentAbilities(now);
        if (abilityId == null) return 0;
        int count = 0;
        for (class_2960 id : recentAbilityHistory) if (abilityId.equals(id)) count++;
        return count;
    }

    /**
     * oldest = max(0, now) - 240, so at now = 100 it is -140 and nothing goes. Each loop stops at
     * the first entry that is not too old, which assumes ticks were recorded in non-decreasing
     * order. Role entries are pruned here as well.
     */
    private void pruneRecentAbilities(long now) {
        long oldest = Math.max(0L, now) - RECENT_ACTION_WINDOW_TICKS;
        while (!recentAbilityTicks.isEmpty() && recentAbilityTicks.peekFirst() < oldest) {
            recentAbilityTicks.removeFirst();
            recentAbilityHistory.removeFirst();
        }
        while (!recentRoleTicks.isEmpty() && recentRoleTicks.peekFirst() < oldest) {
            recentRoleTicks.removeFirst();
            recentRoleHistory.removeFirst();
        }
    }

    /**
     * Zero is at or below any non-negative tick, so both the plan and the mode read as due.
     */
    public void forceReplan() {
        nextReplanTick = 0L;
        modeUntilTick = 0L;
    }

    /**
     * True only when the value is non-null and all three components are finite.
     */
    private static boolean finite(class_243 value) {
        return value != null
                && Double.isFinite(value.field_1352)
                && Double.isFinite(value.field_1351)
                && Double.isFinite(value.field_1350);
    }
}
