// Stand-in for playerAnimator's AnimationStack: a player's layers, applied from lowest to highest priority.
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.core.util.Vec3f;

/**
 * Unlike playerAnimator's stack, which takes its first-person mode from the highest active layer
 * that sets one, this stub inherits the default NONE.
 */
public class AnimationStack implements IAnimation {
    private final List<Layer> layers = new ArrayList<>();

    /** Layers of equal priority apply in the order added. */
    public void addAnimLayer(int priority, IAnimation layer) {
        layers.add(new Layer(priority, layer));
        layers.sort(Comparator.comparingInt(Layer::priority));
    }

    @Override
    public void tick() {
        for (Layer layer : layers) {
            if (layer.animation().isActive()) {
                layer.animation().tick();
            }
        }
    }

    @Override
    public boolean isActive() {
        return layers.stream().anyMatch(layer -> layer.animation().isActive());
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        Vec3f value = value0;
        for (Layer layer : layers) {
            if (layer.animation().isActive()) {
                value = layer.animation().get3DTransform(modelName, type, tickDelta, value);
            }
        }
        return value;
    }

    @Override
    public void setupAnim(float tickDelta) {
        for (Layer layer : layers) {
            if (layer.animation().isActive()) {
                layer.animation().setupAnim(tickDelta);
            }
        }
    }

    private record Layer(int priority, IAnimation animation) {
    }
}
