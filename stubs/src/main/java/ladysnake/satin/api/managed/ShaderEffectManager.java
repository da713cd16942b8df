// Stand-in for Satin's ShaderEffectManager: hands out one managed post-process effect per shader location.
package ladysnake.satin.api.managed;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_2960;

public final class ShaderEffectManager {
    private static final ShaderEffectManager INSTANCE = new ShaderEffectManager();

    private final Map<class_2960, ManagedShaderEffect> effects = new ConcurrentHashMap<>();

    private ShaderEffectManager() {
    }

    public static ShaderEffectManager getInstance() {
        return INSTANCE;
    }

    public ManagedShaderEffect manage(class_2960 location) {
        // Shares one effect per location, whereas Satin creates a new one on each call.
        return effects.computeIfAbsent(location, ManagedShaderEffect::new);
    }
}
