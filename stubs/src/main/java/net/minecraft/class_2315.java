// Stand-in for the game's DispenserBlock (Minecraft 1.20.1, intermediary name class_2315).
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_2315 extends class_2237 {
    public static final class_2753 field_10918 = class_2753.method_11845("facing", class_2350.values());
    private static final Map<class_1792, class_2357> BEHAVIORS = new HashMap<>();

    protected class_2315(class_4970.class_2251 settings) { super(settings); }

    public static void method_10009(class_1935 provider, class_2357 behavior) { BEHAVIORS.put(provider.method_8389(), behavior); }

    /**
     * Gives null, where the game's dispenser creates its block entity.
     */
    @Override public class_2586 method_10123(class_2338 pos, class_2680 state) { return null; }
}
