// Stand-in for playerAnimator's Ease: easing curves for fades.
package dev.kosmx.playerAnim.core.util;

public enum Ease {
    INOUTSINE
}
