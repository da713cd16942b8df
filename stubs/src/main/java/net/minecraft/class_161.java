// Stand-in for the game's Advancement (Minecraft 1.20.1, intermediary name class_161).
package net.minecraft;

import java.util.Map;

/**
 * Unlike the game, keeps the criteria map as given, uncopied, and adds no child to its parent.
 */
public class class_161 {
    private final class_2960 id;
    private final class_161 parent;
    private final class_185 display;
    private final class_170 rewards;
    private final Map<String, ?> criteria;
    private final String[][] requirements;
    private final boolean sendsTelemetryEvent;

    public class_161(class_2960 id, class_161 parent, class_185 display, class_170 rewards, Map<String, ?> criteria, String[][] requirements, boolean sendsTelemetryEvent) {
        this.id = id;
        this.parent = parent;
        this.display = display;
        this.rewards = rewards;
        this.criteria = criteria;
        this.requirements = requirements;
        this.sendsTelemetryEvent = sendsTelemetryEvent;
    }

    public class_2960 method_688() { return id; }
    public class_161 method_687() { return parent; }
    public Map<String, ?> method_682() { return criteria; }
    public String[][] method_680() { return requirements; }
}
