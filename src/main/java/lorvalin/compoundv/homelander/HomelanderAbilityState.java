/*
 * Ability phases; each is sent as its ordinal in one byte of the STATE payload.
 */
package lorvalin.compoundv.homelander;

public enum HomelanderAbilityState {
    IDLE,
    GRAB_HELD,
    GROUND_WINDUP,
    GROUND_WAVE,
    CLAP_WINDUP,
    CLAP_WAVE,
    CANCELLING;
}
