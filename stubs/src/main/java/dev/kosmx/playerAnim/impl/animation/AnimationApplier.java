// Stand-in for playerAnimator's AnimationApplier: reads a player's animation stack for the player model.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Pair;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class AnimationApplier {
    private final IAnimation animation;

    public AnimationApplier(IAnimation animation) {
        this.animation = animation;
    }

    public boolean isActive() {
        return animation.isActive();
    }

    /** The stand-in draws no frames between ticks, so the transform is the one at the tick itself. */
    public Vec3f get3DTransform(String modelName, TransformType type, Vec3f value0) {
        return animation.get3DTransform(modelName, type, 0.0F, value0);
    }

    /** The part's bend as (axis, angle), from the X and Y of its BEND transform. */
    public Pair<Float, Float> getBend(String modelName) {
        Vec3f bend = get3DTransform(modelName, TransformType.BEND, Vec3f.ZERO);
        return new Pair<>(bend.getX(), bend.getY());
    }
}
