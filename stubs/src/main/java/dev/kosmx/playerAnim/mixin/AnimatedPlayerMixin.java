// Stand-in for playerAnimator's own mixin: adds IAnimatedPlayer to class_742, backed by the player's stack in PlayerAnimationAccess.
package dev.kosmx.playerAnim.mixin;

import dev.kosmx.playerAnim.impl.IAnimatedPlayer;
import dev.kosmx.playerAnim.impl.animation.AnimationApplier;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;
import net.minecraft.class_742;
import org.spongepowered.asm.mixin.Mixin;

@Mixin(class_742.class)
public abstract class AnimatedPlayerMixin implements IAnimatedPlayer {
    @Override
    public AnimationApplier playerAnimator_getAnimation() {
        return PlayerAnimationAccess.getAnimationApplier((class_742) (Object) this);
    }
}
