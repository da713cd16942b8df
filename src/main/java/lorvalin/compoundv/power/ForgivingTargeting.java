/*
 * Picks the living entity an observer is aiming at within a range. Entities whose margin-enlarged
 * box meets the look ray, which is cut short at the raycast's hit, are direct hits, and the
 * nearest one wins. Only if none exists is a candidate assisted: its best aim point must lie
 * within a 5-degree cone and pass visible, and it is scored by offset and distance.
 */
package lorvalin.compoundv.power;

import java.util.Optional;
import java.util.function.Predicate;

import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3959;
import net.minecraft.class_3965;

public final class ForgivingTargeting {
    /**
     * Lateral allowance per unit of forward distance, about 0.0875. At 20 blocks ahead this allows
     * about 1.75 off the ray, before adding margin and tolerance.
     */
    private static final double ASSIST_ANGLE_TANGENT = Math.tan(Math.toRadians(5.0D));
    private static final double VISIBILITY_TOLERANCE = 0.35D;

    private ForgivingTargeting() {}

    /**
     * Returns the nearest direct hit along the unobstructed look ray. When no
     * candidate intersects the ray, a visible candidate is assisted only when
     * its best aim point remains within the small cone around the look direction.
     */
    public static class_1309 findLookTarget(
            class_1309 observer, double range, double directMargin,
            Predicate<class_1309> filter) {
        // Returns null for a null observer, or for a range that is NaN, infinite, zero or
        // negative.
        if (observer == null || !Double.isFinite(range) || range <= 0.0D) return null;
        class_1937 world = observer.method_37908();
        class_243 eye = observer.method_33571();
        class_243 look = observer.method_5828(1.0F);
        if (look.method_1027() < 1.0E-8D) return null;
        look = look.method_1029();
        class_243 maximumEnd = eye.method_1019(look.method_1021(range));
        class_3965 block = world.method_17742(new class_3959(
            eye, maximumEnd, class_3959.class_3960.field_17558,
            class_3959.class_242.field_1348, observer));
        // Only the direct ray is shortened at a field_1332 hit. The search box and the assisted
        // range still use the full range, and visible handles obstruction for assisted candidates.
        double effectiveRange = block.method_17783() == class_239.class_240.field_1332
            ? Math.min(range, eye.method_1022(block.method_17784())) : range;
        class_243 directEnd = eye.method_1019(look.method_1021(effectiveRange));
        double margin = Math.max(0.0D, directMargin);
        // The search box is widened by the margin, the cone width at full range and a further 1.5,
        // so entities whose boxes reach toward the ray are gathered.
        double searchWidth = margin + range * ASSIST_ANGLE_TANGENT + 1.5D;
        class_238 search = new class_238(eye, maximumEnd).method_1014(searchWidth);

        class_1309 direct = null;
        double directDistance = Double.MAX_VALUE;
        class_1309 assisted = null;
        double assistedScore = Double.MAX_VALUE;
        for (class_1309 candidate : world.method_8390(class_1309.class, search,
                entity -> entity != observer && entity.method_5805()
                    && !entity.method_7325() && (filter == null || filter.test(entity)))) {
            class_238 hitBox = candidate.method_5829().method_1014(margin);
            Optional<class_243> intersection = hitBox.method_992(eye, directEnd);
            // A box containing the eye counts as a direct hit at distance 0, so it wins over every
            // other direct hit.
            if (intersection.isPresent() || hitBox.method_1006(eye)) {
                // Squared distance is enough to order direct hits.
                double distance = intersection.map(eye::method_1025).orElse(0.0D);
                if (distance < directDistance) { directDistance = distance; direct = candidate; }
                continue;
            }

            class_243 aimPoint = bestAimPoint(candidate, eye, look);
            class_243 offset = aimPoint.method_1020(eye);
            double forward = offset.method_1026(look);
            if (forward <= 0.0D || forward > range
                    || !visible(world, observer, eye, aimPoint)) continue;
            double perpendicularSquared = Math.max(0.0D,
                offset.method_1027() - forward * forward);
            // With margin 0 and forward 10, the allowance is 0.35 + 0.875 = 1.225.
            double allowance = margin + VISIBILITY_TOLERANCE
                + forward * ASSIST_ANGLE_TANGENT;
            if (perpendicularSquared > allowance * allowance) continue;
            double normalizedOffset = Math.sqrt(perpendicularSquared)
                / Math.max(0.1D, allowance);
            // Closeness to the ray weighs four times as much as distance. Half the allowance off
            // the ray at half range scores 2.5, which is worse than sitting on the ray at full
            // range, scoring 1.0.
            double score = normalizedOffset * 4.0D + forward / range;
            if (score < assistedScore) { assistedScore = score; assisted = candidate; }
        }
        return direct != null ? direct : assisted;
    }

    /**
     * Of three points on the target, returns the one in front of the eye that is closest to the
     * look ray. If none is in front, it returns the first point, and findLookTarget then rejects
     * the candidate because forward is not positive.
     */
    private static class_243 bestAimPoint(class_1309 target, class_243 eye, class_243 look) {
        class_243[] points = {target.method_5829().method_1005(),
            new class_243(target.method_23317(), target.method_23320(), target.method_23321()),
            new class_243(target.method_23317(), target.method_23323(0.35D), target.method_23321())};
        class_243 best = points[0];
        double bestOffset = Double.MAX_VALUE;
        for (class_243 point : points) {
            class_243 offset = point.method_1020(eye);
            double forward = offset.method_1026(look);
            if (forward <= 0.0D) continue;
            double perpendicular = Math.max(0.0D, offset.method_1027() - forward * forward);
            if (perpendicular < bestOffset) { bestOffset = perpendicular; best = point; }
        }
        return best;
    }

    /**
     * True when the ray toward the target has no field_1332 hit, or stops at most 0.35 short of
     * the target. This way a block touching the aim point does not hide it.
     */
    private static boolean visible(class_1937 world, class_1309 observer,
                                   class_243 eye, class_243 target) {
        class_3965 hit = world.method_17742(new class_3959(eye, target,
            class_3959.class_3960.field_17558, class_3959.class_242.field_1348,
            observer));
        return hit.method_17783() != class_239.class_240.field_1332
            || eye.method_1022(hit.method_17784()) + VISIBILITY_TOLERANCE
                >= eye.method_1022(target);
    }
}
