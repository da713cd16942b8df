// Stand-in for the game's Potion (Minecraft 1.20.1, intermediary name class_1842).
package net.minecraft;

import java.util.List;

public class class_1842 {
    private final String baseName;
    private final List<class_1293> effects;

    public class_1842(class_1293... effects) { this(null, effects); }
    public class_1842(String baseName, class_1293... effects) { this.baseName = baseName; this.effects = List.of(effects); }

    public List<class_1293> method_8049() { return effects; }
}
