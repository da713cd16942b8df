/*
 * Sends a single sound through method_43128 at the center's x, y and z, and does nothing when
 * either argument is null.
 */
package lorvalin.compoundv.sound;

import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

/**
 * Plays a loud, high-pitched explosion sound at the given center.
 */
public final class ShockwaveSound {
	private ShockwaveSound() {
	}

	public static void play(class_3218 world, class_243 center) {
		if (world == null || center == null) {
			return;
		}

		// The first argument is null, the sound is class_3417.field_15047 unwrapped with comp_349,
		// and 2.8 and 2.0 are the volume and pitch.
		world.method_43128(
			null,
			center.field_1352,
			center.field_1351,
			center.field_1350,
			class_3417.field_15047.comp_349(),
			class_3419.field_15248,
			2.8F,
			2.0F
		);
	}
}
