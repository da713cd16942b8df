/*
 * After a player teleports, calls recoverFlightAfterTeleport on the laser vision, Starlight,
 * Stormfront and Jetstreak managers for that player, in that fixed order.
 */
package lorvalin.compoundv.flight;

import lorvalin.compoundv.jetstreak.JetstreakManager;
import lorvalin.compoundv.laser.LaserVisionManager;
import lorvalin.compoundv.starlight.StarlightManager;
import lorvalin.compoundv.stormfront.StormfrontManager;

import net.minecraft.class_3222;

public final class FlightTeleportHandler {
	private FlightTeleportHandler() {}

	public static void afterTeleport(class_3222 player) {
		LaserVisionManager.recoverFlightAfterTeleport(player);
		StarlightManager.recoverFlightAfterTeleport(player);
		StormfrontManager.recoverFlightAfterTeleport(player);
		JetstreakManager.recoverFlightAfterTeleport(player);
	}
}
