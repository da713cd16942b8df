/*
 * Shard ability phases, sent to the owner as a one-byte ordinal.
 */
package lorvalin.compoundv.blood;

public enum BloodShardAbilityState {
    IDLE,
    TAP_FORMING,
    BARRAGE_FORMING,
    BARRAGE_HELD,
    RELEASING,
    CANCELLING
}
