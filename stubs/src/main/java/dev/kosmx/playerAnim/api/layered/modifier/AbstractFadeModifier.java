// Stand-in for playerAnimator's AbstractFadeModifier: marks a cross-fade of a given length between two animations; the stand-in switches at once and drops the fade when its time is up.
package dev.kosmx.playerAnim.api.layered.modifier;

import dev.kosmx.playerAnim.core.util.Ease;

public abstract class AbstractFadeModifier extends AbstractModifier {
    private final int length;
    private int elapsed;

    protected AbstractFadeModifier(int length) {
        this.length = length;
    }

    public static AbstractFadeModifier standardFadeIn(int length, Ease ease) {
        return new AbstractFadeModifier(length) {
        };
    }

    @Override
    public void tick() {
        elapsed++;
        super.tick();
    }

    public boolean isFinished() {
        return elapsed >= length;
    }
}
