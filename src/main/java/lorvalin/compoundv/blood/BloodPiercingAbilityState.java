/*
 * Piercing ability phases, each sent to clients as a one-byte ordinal.
 */
package lorvalin.compoundv.blood;

public enum BloodPiercingAbilityState {
    IDLE,
    PRESS_PENDING,
    COMPRESSING,
    STALLED,
    READY,
    RELEASE_WINDUP,
    PULSE_FIRING,
    BEAM_FIRING,
    SHATTERING,
    CANCELLING
}
