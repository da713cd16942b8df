// Stand-in for playerAnimator's KeyframeAnimation: an animation clip's timing (the stand-in keeps no keyframes, so poses stay as they are).
package dev.kosmx.playerAnim.core.data;

public final class KeyframeAnimation {
    public final int endTick;
    public final int stopTick;
    public final boolean isLooped;
    public final int returnToTick;

    public KeyframeAnimation(int endTick, int stopTick, boolean isLooped, int returnToTick) {
        this.endTick = endTick;
        this.stopTick = stopTick;
        this.isLooped = isLooped;
        this.returnToTick = returnToTick;
    }
}
