/*
 * Keeps a newest-first trail of at most 100 afterimage snapshots of a mob. tick is called with the
 * current render time and clears the trail whenever speedLevel is below 1. Otherwise it captures
 * at most one echo per 6/frequency time units, placed 0.85 behind the mob along its horizontal
 * heading. An echo is kept only if it lies at least sqrt(0.72), about 0.85, from the last kept
 * echo.
 */
package lorvalin.compoundv.client.speed;

import java.util.ArrayDeque;
import java.util.Deque;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1309;
import net.minecraft.class_243;

@Environment(EnvType.CLIENT)
final class MobEchoTrail {
	private static final int MAX_ECHOES = 100;
	private static final int MIN_SPEED_LEVEL = 1;
	private static final float SPAWN_INTERVAL_TICKS = 6.0F;
	private static final double MIN_DISTANCE_SQUARED = 0.72;
	private static final double BACK_OFFSET = 0.85;

	final Deque<MobAfterimageSnapshot> echoes = new ArrayDeque<>();

	private class_243 lastEchoPosition;
	private double afterimageFrequency = 1.0;
	private float nextEchoTime = Float.NEGATIVE_INFINITY;

	void tick(class_1309 entity, int speedLevel, double frequency, float renderTime, float tickDelta) {
		// Clamped to 0.01 so the division when scheduling the next echo never divides by zero; for
		// example, frequency 2 schedules the next echo 3 time units later.
		afterimageFrequency = Math.max(0.01, frequency);
		if (speedLevel < MIN_SPEED_LEVEL) {
			clear();
			return;
		}

		if (renderTime < nextEchoTime) {
			return;
		}

		class_243 position = entity.method_30950(tickDelta)
			.method_1020(horizontalDirection(entity).method_1021(BACK_OFFSET));
		MobAfterimageSnapshot echo = MobAfterimageSnapshot.capture(
			entity, position, 0x72ffff, 0.36F, renderTime, tickDelta
		);

		// A rejected echo still advances nextEchoTime, so a mob standing still is sampled at the
		// normal interval rather than every frame.
		if (lastEchoPosition == null || echo.position().method_1025(lastEchoPosition) >= MIN_DISTANCE_SQUARED) {
			echoes.addFirst(echo);
			lastEchoPosition = echo.position();
			while (echoes.size() > MAX_ECHOES) {
				echoes.removeLast();
			}
		}

		nextEchoTime = renderTime + SPAWN_INTERVAL_TICKS / (float) afterimageFrequency;
	}

	void clear() {
		echoes.clear();
		lastEchoPosition = null;
		nextEchoTime = Float.NEGATIVE_INFINITY;
	}

	/**
	 * Uses horizontal velocity when it is long enough to normalize, then the horizontal part of
	 * method_5828(1.0F), and finally +Z. This keeps a zero vector from ever being normalized.
	 */
	private static class_243 horizontalDirection(class_1309 entity) {
		class_243 velocity = entity.method_18798();
		class_243 horizontal = new class_243(velocity.field_1352, 0.0, velocity.field_1350);
		if (horizontal.method_1027() > 1.0e-5) {
			return horizontal.method_1029();
		}

		class_243 rotation = entity.method_5828(1.0F);
		horizontal = new class_243(rotation.field_1352, 0.0, rotation.field_1350);
		return horizontal.method_1027() > 1.0e-5 ? horizontal.method_1029() : new class_243(0.0, 0.0, 1.0);
	}
}
