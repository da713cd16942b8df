// Stand-in for playerAnimator's TransformType: which transform of a body part is asked for.
package dev.kosmx.playerAnim.api;

public enum TransformType {
    POSITION,
    ROTATION,
    BEND
}
