// Stand-in for playerAnimator's ModifierLayer: one animation slot, wrapped by a chain of modifiers (index 0 outermost).
package dev.kosmx.playerAnim.api.layered;

import java.util.ArrayList;
import java.util.List;

import dev.kosmx.playerAnim.api.TransformType;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonConfiguration;
import dev.kosmx.playerAnim.api.firstPerson.FirstPersonMode;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractFadeModifier;
import dev.kosmx.playerAnim.api.layered.modifier.AbstractModifier;
import dev.kosmx.playerAnim.core.util.Vec3f;

public class ModifierLayer<T extends IAnimation> implements IAnimation {
    private final List<AbstractModifier> modifiers = new ArrayList<>();
    private T animation;

    public T getAnimation() {
        return animation;
    }

    public void setAnimation(T animation) {
        this.animation = animation;
        relink();
    }

    /** Starts the new animation (null for none) and leaves the fade modifier last in the chain until its time is up. */
    public void replaceAnimationWithFade(AbstractFadeModifier fade, T newAnimation) {
        // Adds the fade even when nothing was playing before, unlike playerAnimator, which adds it
        // then only if asked to fade from nothing.
        modifiers.add(fade);
        setAnimation(newAnimation);
    }

    public void addModifierBefore(AbstractModifier modifier) {
        modifiers.add(0, modifier);
        relink();
    }

    public void removeModifier(int index) {
        modifiers.remove(index);
        relink();
    }

    /** The number of modifiers. */
    public int size() {
        return modifiers.size();
    }

    private void relink() {
        for (int i = 0; i < modifiers.size(); i++) {
            modifiers.get(i).setAnim(i + 1 < modifiers.size() ? modifiers.get(i + 1) : animation);
        }
    }

    private IAnimation top() {
        return modifiers.isEmpty() ? animation : modifiers.get(0);
    }

    @Override
    public void tick() {
        if (top() != null) {
            top().tick();
        }
        if (modifiers.removeIf(modifier -> modifier instanceof AbstractFadeModifier fade && fade.isFinished())) {
            relink();
        }
    }

    @Override
    public boolean isActive() {
        return top() != null && top().isActive();
    }

    @Override
    public Vec3f get3DTransform(String modelName, TransformType type, float tickDelta, Vec3f value0) {
        return top() == null ? value0 : top().get3DTransform(modelName, type, tickDelta, value0);
    }

    @Override
    public void setupAnim(float tickDelta) {
        if (top() != null) {
            top().setupAnim(tickDelta);
        }
    }

    @Override
    public FirstPersonMode getFirstPersonMode(float tickDelta) {
        return top() == null ? FirstPersonMode.NONE : top().getFirstPersonMode(tickDelta);
    }

    @Override
    public FirstPersonConfiguration getFirstPersonConfiguration(float tickDelta) {
        return top() == null ? new FirstPersonConfiguration() : top().getFirstPersonConfiguration(tickDelta);
    }
}
