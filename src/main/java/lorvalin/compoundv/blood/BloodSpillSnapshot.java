/*
 * An immutable bundle of one spill's motion, state, timers, linked entity ids, attraction target,
 * collect flag, value and random seed.
 */
package lorvalin.compoundv.blood;

import net.minecraft.class_243;

public record BloodSpillSnapshot(long id, class_243 position, class_243 velocity, class_243 normal,
        BloodSpillState state, int age, int stateTicks, int targetEntityId, int casterEntityId,
        class_243 targetPosition, boolean autoCollect, double value, long seed)
{
}
