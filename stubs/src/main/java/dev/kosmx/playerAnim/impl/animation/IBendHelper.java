// Stand-in for playerAnimator's IBendHelper: bends a model part's matrices; the stand-in has no bendable model, so it leaves them as they are.
package dev.kosmx.playerAnim.impl.animation;

import dev.kosmx.playerAnim.core.util.Pair;
import net.minecraft.class_4587;

public interface IBendHelper {
    static void rotateMatrixStack(class_4587 matrices, Pair<Float, Float> pair) {
    }
}
