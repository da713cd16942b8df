/*
 * Names the states of the blood explosion ability; it holds no behavior.
 */
package lorvalin.compoundv.blood;

public enum BloodExplosionAbilityState {
	IDLE,
	PRESS_PENDING,
	SEEKING,
	CONCENTRATING,
	DECAYING,
	DETONATING,
	COOLDOWN,
	CANCELLING
}
