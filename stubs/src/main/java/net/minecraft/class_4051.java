// Stand-in for the game's TargetPredicate (Minecraft 1.20.1, intermediary name class_4051).
package net.minecraft;

import java.util.function.Predicate;

public class class_4051 {
    public static final class_4051 field_18092 = new class_4051(true);
    private final boolean attackable;
    private double baseMaxDistance = -1.0;
    private boolean respectsVisibility = true;
    private Predicate<class_1309> predicate;

    public class_4051(boolean attackable) {
        this.attackable = attackable;
    }

    public static class_4051 method_36625() { return new class_4051(true); }
    public static class_4051 method_36626() { return new class_4051(false); }

    public class_4051 method_18418(double baseMaxDistance) {
        this.baseMaxDistance = baseMaxDistance;
        return this;
    }

    public class_4051 method_33340() {
        this.respectsVisibility = false;
        return this;
    }

    public class_4051 method_18420(Predicate<class_1309> predicate) {
        this.predicate = predicate;
        return this;
    }

    /** Whether the base entity may target the other: alive, attackable, in range and, when asked, in sight. */
    public boolean method_18419(class_1309 baseEntity, class_1309 targetEntity) {
        if (baseEntity == targetEntity) return false;
        if (!targetEntity.method_5805() || targetEntity.method_7325()) return false;
        if (predicate != null && !predicate.test(targetEntity)) return false;
        // When there is no base entity, the game also refuses attackable targets on peaceful
        // difficulty. This stub does not.
        if (baseEntity == null) return !attackable || targetEntity.method_33190();
        if (attackable && (!baseEntity.method_18395(targetEntity) || !baseEntity.method_5973(targetEntity.method_5864()) || baseEntity.method_5722(targetEntity))) {
            return false;
        }
        if (baseMaxDistance > 0.0) {
            // The game scales the range by the target's attack distance factor (sneaking,
            // invisibility) unless told not to. Here the range is used as given, floored at 2.
            double distance = Math.max(baseMaxDistance, 2.0);
            if (baseEntity.method_5858(targetEntity) > distance * distance) return false;
        }
        return !respectsVisibility || !(baseEntity instanceof class_1308) || baseEntity.method_6057(targetEntity);
    }
}
