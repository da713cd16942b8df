// Stand-in for the game's AdvancementProgress (Minecraft 1.20.1, intermediary name class_167).
package net.minecraft;

import java.util.HashSet;
import java.util.Set;

public class class_167 {
    private final String[][] requirements;
    private final Set<String> obtained = new HashSet<>();

    public class_167(String[][] requirements) {
        this.requirements = requirements;
    }

    /** Done when every requirement group has at least one obtained criterion. */
    public boolean method_740() {
        if (requirements.length == 0) return false;
        for (String[] group : requirements) {
            boolean any = false;
            for (String criterion : group) any |= obtained.contains(criterion);
            if (!any) return false;
        }
        return true;
    }

    public boolean method_743(String name) { return obtained.add(name); }
    public boolean method_738(String name) { return obtained.remove(name); }
}
