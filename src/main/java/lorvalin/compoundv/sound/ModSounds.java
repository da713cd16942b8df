/*
 * Creates the mod's own sound events as static constants. Each one is built from an id made by
 * TheBoysMod.id and stored in the class_7923.field_41172 registry when the class initializes.
 */
package lorvalin.compoundv.sound;

import lorvalin.compoundv.TheBoysMod;

import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_3414;
import net.minecraft.class_7923;

public final class ModSounds {
	public static final class_3414 ATRAIN_IMPACT = register("atrain_impact");
	public static final class_3414 SANDY_ON = register("sandy_on");
	public static final class_3414 SANDY_OFF = register("sandy_off");
	public static final class_3414 FLIGHT_WIND = register("flight_wind");
	public static final class_3414 FLIGHT_SONIC_BOOM = register("flight_sonic_boom");
	public static final class_3414 LOBOTOMY = register("lobotomy");

	private ModSounds() {
	}

	/**
	 * This method only logs. Calling it forces class initialization, which runs the field
	 * initializers above in textual order and so registers every sound.
	 */
	public static void register() {
		TheBoysMod.LOGGER.info("Registering sounds for {}.", "compoundv");
	}

	private static class_3414 register(String path) {
		class_2960 id = TheBoysMod.id(path);
		return class_2378.method_10230(class_7923.field_41172, id, class_3414.method_47908(id));
	}
}
