/*
 * Immutable result of a combat assessment: one of four outcomes, plus the ability spec when the
 * outcome is START_ABILITY. MELEE, WAIT and REPOSITION come from shared instances with no spec, so
 * their factories always return the same object. A null spec passed to startAbility degrades to
 * WAIT.
 */
package lorvalin.compoundv.power.mob;

/**
 * The outcome of a combat assessment, carrying the ability to start when there is one.
 */
public final class MobCombatDecision {
    public enum Outcome {
        START_ABILITY,
        MELEE,
        WAIT,
        REPOSITION
    }

    /**
     * spec() returns null for each of these shared instances.
     */
    private static final MobCombatDecision MELEE = new MobCombatDecision(Outcome.MELEE, null);
    private static final MobCombatDecision WAIT = new MobCombatDecision(Outcome.WAIT, null);
    private static final MobCombatDecision REPOSITION = new MobCombatDecision(Outcome.REPOSITION, null);

    private final Outcome outcome;
    private final MobAbilitySpec spec;

    private MobCombatDecision(Outcome outcome, MobAbilitySpec spec) {
        this.outcome = outcome;
        this.spec = spec;
    }

    public static MobCombatDecision startAbility(MobAbilitySpec spec) {
        // Null gives WAIT, so a START_ABILITY decision always carries a spec.
        return spec == null ? WAIT : new MobCombatDecision(Outcome.START_ABILITY, spec);
    }

    public static MobCombatDecision melee() {
        return MELEE;
    }

    public static MobCombatDecision waitDecision() {
        return WAIT;
    }

    public static MobCombatDecision reposition() {
        return REPOSITION;
    }

    public Outcome outcome() {
        return outcome;
    }

    public MobAbilitySpec spec() {
        return spec;
    }

    public boolean startsAbility() {
        // The spec check repeats what startAbility already guarantees.
        return outcome == Outcome.START_ABILITY && spec != null;
    }

    public boolean isMelee() {
        return outcome == Outcome.MELEE;
    }

    public boolean isWait() {
        return outcome == Outcome.WAIT;
    }

    public boolean isReposition() {
        return outcome == Outcome.REPOSITION;
    }
}
