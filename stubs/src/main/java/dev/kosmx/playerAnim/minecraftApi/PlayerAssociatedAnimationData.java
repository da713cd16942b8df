// Stand-in for playerAnimator's PlayerAssociatedAnimationData: animations a mod stores on a player by id.
package dev.kosmx.playerAnim.minecraftApi;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import dev.kosmx.playerAnim.api.layered.IAnimation;
import net.minecraft.class_2960;

public class PlayerAssociatedAnimationData {
    private final Map<class_2960, IAnimation> data = new ConcurrentHashMap<>();

    /** The animation stored under the id, or null. */
    public IAnimation get(class_2960 id) {
        return data.get(id);
    }

    public void set(class_2960 id, IAnimation animation) {
        data.put(id, animation);
    }
}
