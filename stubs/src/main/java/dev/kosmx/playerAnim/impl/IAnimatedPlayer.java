// Stand-in for playerAnimator's IAnimatedPlayer: what playerAnimator adds to every client player; its mixin (dev.kosmx.playerAnim.mixin) puts it on class_742.
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;

public interface IAnimatedPlayer {
    AnimationApplier playerAnimator_getAnimation();
}
