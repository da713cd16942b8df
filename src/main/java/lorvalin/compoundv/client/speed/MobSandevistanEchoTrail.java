/*
 * Lays afterimages at a fixed 0.86-unit spacing along the path a mob travels between calls, oldest
 * first, keeping at most 256. Each tick measures the segment from the last position to the new one
 * and drops echoes along it, each pulled back 0.40 along the movement. The distance still owed to
 * the next echo carries over to later calls. Echo colors step the hue from 105 by 3.75 degrees per
 * echo.
 */
package lorvalin.compoundv.client.speed;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3532;

@Environment(EnvType.CLIENT)
final class MobSandevistanEchoTrail {
	private static final double SPACING = 0.86;
	private static final double MOVEMENT_BACK_OFFSET = 0.40;
	private static final double TELEPORT_DISTANCE_SQUARED = 64.0;
	private static final int MAX_ECHOES = 256;
	private static final int MAX_NEW_ECHOES_PER_FRAME = 64;
	private static final float START_HUE = 105.0F;
	private static final float HUE_STEP = 3.75F;

	final Deque<MobAfterimageSnapshot> echoes = new ArrayDeque<>();

	private class_243 lastPosition;
	private double distanceToNextEcho = SPACING;
	private int colorIndex;

	void tick(class_1309 entity, class_243 position, float renderTime, float tickDelta) {
		// The first call only records a starting point; no echoes can be placed without a segment.
		if (this.lastPosition == null) {
			this.lastPosition = position;
			return;
		}

		class_243 movement = position.method_1020(this.lastPosition);
		double distanceSquared = movement.method_1027();
		// A jump longer than 8 units (64 squared) is treated as a teleport: no echoes are laid
		// across it and the spacing starts fresh from the new position.
		if (distanceSquared > TELEPORT_DISTANCE_SQUARED) {
			this.lastPosition = position;
			this.distanceToNextEcho = SPACING;
			return;
		}

		double distance = Math.sqrt(distanceSquared);
		if (distance < 1.0E-5) {
			return;
		}

		class_243 direction = movement.method_1021(1.0 / distance);
		double traveled = 0.0;
		int created = 0;
		// Example: owed 0.86 and moved 2.0 gives echoes at 0.86 and 1.72 along the segment. The
		// loop then stops because 0.28 is left, and the next call owes 0.86 - 0.28 = 0.58.
		while (distance - traveled >= this.distanceToNextEcho && created < MAX_NEW_ECHOES_PER_FRAME) {
			traveled += this.distanceToNextEcho;
			class_243 sampled = this.lastPosition.method_1019(direction.method_1021(traveled));
			addEcho(entity, sampled.method_1020(direction.method_1021(MOVEMENT_BACK_OFFSET)), renderTime, tickDelta);
			this.distanceToNextEcho = SPACING;
			created++;
		}

		// Hitting the 64-echo cap drops the untraveled rest of the segment and resets the spacing
		// instead of carrying a large debt into the next call.
		if (created >= MAX_NEW_ECHOES_PER_FRAME) {
			this.distanceToNextEcho = SPACING;
		} else {
			this.distanceToNextEcho -= distance - traveled;
		}
		this.lastPosition = position;
	}

	private void addEcho(class_1309 entity, class_243 position, float renderTime, float tickDelta) {
		// The index keeps growing and the hue wraps at 360; for example, index 68 gives 105 + 255
		// = 360, which wraps to 0.
		float hue = (START_HUE + this.colorIndex * HUE_STEP) % 360.0F;
		int color = class_3532.method_15369(hue / 360.0F, 0.72F, 1.0F);
		this.echoes.addLast(MobAfterimageSnapshot.capture(entity, position, color, 0.45F, renderTime, tickDelta));
		this.colorIndex++;
		while (this.echoes.size() > MAX_ECHOES) {
			this.echoes.removeFirst();
		}
	}
}
