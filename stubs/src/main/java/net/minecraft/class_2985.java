// Stand-in for the game's PlayerAdvancementTracker (Minecraft 1.20.1, intermediary name class_2985).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2985 {
    private final class_3324 playerManager;
    private final class_2989 advancementLoader;
    private final Map<class_161, class_167> progress = new HashMap<>();
    private class_3222 field_13391;

    public class_2985(class_3324 playerManager, class_2989 advancementLoader, class_3222 owner) {
        this.playerManager = playerManager;
        this.advancementLoader = advancementLoader;
        this.field_13391 = owner;
    }

    public void method_12875(class_3222 owner) { this.field_13391 = owner; }

    public class_167 method_12882(class_161 advancement) {
        return progress.computeIfAbsent(advancement, a -> new class_167(a.method_680()));
    }

    /** True when the criterion was newly obtained. */
    public boolean method_12878(class_161 advancement, String criterionName) {
        // When this completes the advancement, the game also applies its rewards and may announce
        // it in chat; here only the stored progress changes.
        return this.method_12882(advancement).method_743(criterionName);
    }

    public boolean method_12883(class_161 advancement, String criterionName) {
        return this.method_12882(advancement).method_738(criterionName);
    }
}
