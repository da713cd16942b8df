/*
 * Computes a chest-level point for an entity. It raises the entity's position by a chest height
 * plus any up offset, then pushes the point forward along the horizontal part of a direction.
 */
package lorvalin.compoundv.soldierboy;

import net.minecraft.class_1297;
import net.minecraft.class_1657;
import net.minecraft.class_243;

public final class SoldierBoyOrigins {
	private static final double PLAYER_CHEST_HEIGHT = 1.32D;
	private static final double GENERIC_CHEST_HEIGHT_FRACTION = 0.74D;
	private static final double DEFAULT_FORWARD_OFFSET = 0.08D;

	private SoldierBoyOrigins() {
	}

	public static class_243 chest(class_1297 entity, class_243 direction) {
		// Uses the entity's current method_19538 position, a 0.08 forward push and no up offset.
		return chest(entity.method_19538(), entity, direction, DEFAULT_FORWARD_OFFSET, 0.0D);
	}

	public static class_243 chest(class_1297 entity, float tickDelta, double forwardOffset, double upOffset) {
		// Takes both the position and the direction interpolated by tickDelta.
		return chest(entity.method_30950(tickDelta), entity, entity.method_5828(tickDelta), forwardOffset, upOffset);
	}

	private static class_243 chest(class_243 position, class_1297 entity, class_243 direction, double forwardOffset,
			double upOffset) {
		class_243 horizontal = new class_243(direction.field_1352, 0.0D, direction.field_1350);
		// A near-vertical direction, with a squared horizontal length of at most 1.0E-5, is left
		// unnormalized. The forward push then shrinks to almost nothing instead of dividing by a
		// zero length.
		if (horizontal.method_1027() > 1.0E-5D) {
			horizontal = horizontal.method_1029();
		}
		return position
				.method_1031(0.0D, chestHeight(entity) + upOffset, 0.0D)
				.method_1019(horizontal.method_1021(forwardOffset));
	}

	private static double chestHeight(class_1297 entity) {
		if (entity instanceof class_1657) {
			return PLAYER_CHEST_HEIGHT;
		}
		// Non-players scale with method_17682, so a value of 2.0 gives 2.0 × 0.74 = 1.48.
		return entity.method_17682() * GENERIC_CHEST_HEIGHT_FRACTION;
	}
}
