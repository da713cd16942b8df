// Stand-in for the game's ServerAdvancementLoader (Minecraft 1.20.1, intermediary name class_2989).
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

public class class_2989 {
    private final Map<class_2960, class_161> advancements = new LinkedHashMap<>();

    public class_2989() {}

    public class_161 method_12896(class_2960 id) { return advancements.get(id); }
    public Collection<class_161> method_12893() { return advancements.values(); }

    /** Adds a loaded advancement (the data loader hands them in here). */
    public void add(class_161 advancement) { advancements.put(advancement.method_688(), advancement); }
}
