// Stand-in for playerAnimator's FirstPersonMode: how an animation shows in first person.
package dev.kosmx.playerAnim.api.firstPerson;

public enum FirstPersonMode {
    NONE,
    THIRD_PERSON_MODEL;

    /** True while the player model is drawn for the first-person view; the stand-in draws no such pass. */
    public static boolean isFirstPersonPass() {
        return false;
    }
}
