/*
 * Tentacle states that the geometry and hitbox code use to select shapes.
 */
package lorvalin.compoundv.butcher;

public enum ButcherTentacleMode
{
    LASHING,
    DEFENDING,
    SEEKING,
    LATCHED,
    RELEASED,
    LASH_HOLDING,
    RETRACTING,
    SUPPORT_POISED,
    SUPPORT_SEEKING,
    SUPPORT_ANCHORED,
    RIP_RECOIL
}
