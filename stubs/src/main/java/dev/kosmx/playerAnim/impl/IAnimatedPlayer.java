// Stand-in for playerAnimator's IAnimatedPlayer: what playerAnimator adds to every client player; the game stand-in's class_742 implements it.
package dev.kosmx.playerAnim.impl;

import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import net.minecraft.class_742;

public interface IAnimatedPlayer {
    default AnimationApplier playerAnimator_getAnimation() {
        return PlayerAnimationAccess.getAnimationApplier((class_742) this);
    }
}
