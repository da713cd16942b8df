// Stand-in for playerAnimator's KeyframeAnimationPlayer: plays a clip tick by tick, looping or stopping at its end.
package dev.kosmx.playerAnim.api.layered;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.data.KeyframeAnimation;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class KeyframeAnimationPlayer implements IAnimation {
    private final KeyframeAnimation data;
    private int currentTick;
    private boolean running = true;

    public KeyframeAnimationPlayer(KeyframeAnimation data) {
        this.data = data;
    }

    public int getCurrentTick() {
        return currentTick;
    }

    @Override
    public void tick() {
        if (!running) {
            return;
        }
        currentTick++;
        if (data.isLooped && currentTick > data.endTick) {
            currentTick = data.returnToTick;
        } else if (!data.isLooped && currentTick > data.stopTick) {
            running = false;
        }
    }

    @Override
    public boolean isActive() {
        return running;
    }

    /** Keyframes are not kept, so every part keeps the value of the layers below. */
    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return value0;
    }

    @Override
    public void setupAnim(float tickDelta) {
    }
}
