// Stand-in for the game's ProjectileUtil (Minecraft 1.20.1, intermediary name class_1675).
package net.minecraft;

import java.util.function.Predicate;

/**
 * The game's method_18077 counts only boxes the segment crosses; this stub uses method_18075,
 * which also takes a box holding min as a hit.
 */
public class class_1675 {
    protected class_1675() {}

    /** The nearest entity whose box, grown by its margin, the segment from min to max crosses. */
    public static class_3966 method_18075(class_1297 entity, class_243 min, class_243 max, class_238 box, Predicate<class_1297> predicate, double maxDistance) {
        double best = maxDistance;
        class_1297 found = null;
        class_243 foundPos = null;
        for (Object o : entity.method_37908().method_8333(entity, box, predicate)) {
            class_1297 other = (class_1297) o;
            class_238 otherBox = other.method_5829().method_1014(0.3);
            java.util.Optional<class_243> crossed = otherBox.method_992(min, max);
            if (otherBox.method_1006(min)) {
                if (best >= 0.0) {
                    found = other;
                    foundPos = crossed.orElse(min);
                    best = 0.0;
                }
            } else if (crossed.isPresent()) {
                double distance = min.method_1025(crossed.get());
                if (distance < best || best == 0.0) {
                    found = other;
                    foundPos = crossed.get();
                    best = distance;
                }
            }
        }
        return found == null ? null : new class_3966(found, foundPos);
    }

    public static class_3966 method_18077(class_1937 world, class_1297 entity, class_243 min, class_243 max, class_238 box, Predicate<class_1297> predicate) {
        class_3966 hit = method_18075(entity, min, max, box, predicate, Double.MAX_VALUE);
        return hit;
    }
}
