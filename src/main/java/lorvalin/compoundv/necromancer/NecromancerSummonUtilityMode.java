package lorvalin.compoundv.necromancer;

/**
 * Utility behavior a necromancer summon is currently providing to its owner.
 */
public enum NecromancerSummonUtilityMode {
    /**
     * Sent to clients to clear the mirror; never stored in STATES.
     */
    NONE,
    BLAZE_FLIGHT,
    PHANTOM_GLIDER,
    GROUND_MOUNT
}
