/*
 * Freezes a player's animation at one moment and replays it later as a fixed layer. capture asks
 * the AnimationStack twice for each listed part and transform type, once with a zero fallback and
 * once with a unit fallback. It stores each pair as an intercept and a per-component scale, and
 * get rebuilds the answer for any fallback as intercept plus scale times fallback. Layer hands a
 * stored state to the animation library and reports inactive while none is set.
 */
package lorvalin.compoundv.client.speed;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.layered.AnimationStack;
import dev.kosmx.playerAnim.api.layered.IAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;
import dev.kosmx.playerAnim.minecraftApi.PlayerAnimationAccess;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_742;

import org.jetbrains.annotations.NotNull;

/**
 * Immutable value-copy of a player model's animation transforms at capture time.
 */
@Environment(EnvType.CLIENT)
final class AfterimageAnimationState
{
    /**
     * Only these part names are captured, and get returns the fallback unchanged for any other
     * part.
     */
    private static final String[] PARTS = {"body", "torso", "head", "leftArm", "rightArm", "leftLeg", "rightLeg"};
    private static final Vec3f UNIT = new Vec3f(1.0F, 1.0F, 1.0F);
    private final Map<Key, FrozenTransform> transforms;

    private AfterimageAnimationState(Map<Key, FrozenTransform> transforms)
    {
        // Map.copyOf makes an unmodifiable copy, so a captured state cannot change after
        // construction.
        this.transforms = Map.copyOf(transforms);
    }

    static AfterimageAnimationState capture(class_742 player, float tickDelta)
    {
        AnimationStack stack = PlayerAnimationAccess.getPlayerAnimLayer(player);
        Map<Key, FrozenTransform> transforms = new HashMap<>();
        // setupAnim runs first so that every sample below comes from the stack as posed at
        // tickDelta.
        stack.setupAnim(tickDelta);
        for (String part : PARTS)
        {
            for (TransformType type : TransformType.values())
            {
                Vec3f zero = stack.get3DTransform(part, type, tickDelta, Vec3f.ZERO);
                Vec3f one = stack.get3DTransform(part, type, tickDelta, UNIT);
                transforms.put(new Key(part, type), FrozenTransform.fromSamples(zero, one));
            }
        }
        return new AfterimageAnimationState(transforms);
    }

    Vec3f get(String part, TransformType type, Vec3f fallback)
    {
        FrozenTransform transform = transforms.get(new Key(part, type));
        return transform == null ? fallback : transform.apply(fallback);
    }

    @Environment(EnvType.CLIENT)
    private record Key(String part, TransformType type)
    {
    }

    @Environment(EnvType.CLIENT)
    private record FrozenTransform(Vec3f intercept, Vec3f scale)
    {
        /**
         * Example: a pass-through animation returns the fallback, giving zero (0,0,0) and one
         * (1,1,1), so the intercept is 0 and the scale is 1. A layer that forces a value v gives v
         * for both samples, so the scale is 0 and apply always returns v.
         */
        private static FrozenTransform fromSamples(Vec3f zero, Vec3f one)
        {
            return new FrozenTransform(zero, one.subtract(zero));
        }

        private Vec3f apply(Vec3f value)
        {
            return new Vec3f(
                    intercept.getX() + scale.getX() * value.getX(),
                    intercept.getY() + scale.getY() * value.getY(),
                    intercept.getZ() + scale.getZ() * value.getZ());
        }
    }

    @Environment(EnvType.CLIENT)
    static final class Layer implements IAnimation
    {
        private AfterimageAnimationState state;

        void setState(AfterimageAnimationState state)
        {
            this.state = state;
        }

        @Override
        public boolean isActive()
        {
            return state != null;
        }

        @Override
        public @NotNull Vec3f get3DTransform(@NotNull String modelName,
                @NotNull TransformType type, float tickDelta,
                @NotNull Vec3f fallback)
        {
            return state == null ? fallback : state.get(modelName, type, fallback);
        }

        @Override
        public void setupAnim(float tickDelta)
        {
        }
    }
}
