/*
 * Each client tick samples movement keys while the player holds exactly one manual flight passive,
 * and sends them to the server as a flight input packet. The values from the previous tick are
 * kept in static fields. A packet goes out only when one of them changes, when ownership flips, or
 * every ten ticks while flight is owned, as a heartbeat. The state is reset whenever no player or
 * connection exists and on disconnect, so the next session starts from all-false values.
 */
package lorvalin.compoundv.client.flight;

import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.passive.CompoundPassivesData;
import lorvalin.compoundv.flight.PassiveFlightNetworking;
import lorvalin.compoundv.passive.PassiveRegistry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;

/**
 * Client input feeder for the manual flight passives.
 */
@Environment(EnvType.CLIENT)
public final class PassiveFlightClient {
	/**
	 * Previous-tick values, compared with the current sample to detect changes and the start of a
	 * jump press.
	 */
	private static boolean lastJump;
	private static boolean lastSneak;
	private static boolean lastSprint;
	private static boolean lastSprintHeld;
	private static boolean lastForward;
	private static boolean wasGrounded;
	private static boolean ownedLastTick;
	/**
	 * Counts up every tick, even while flight isn't owned, and returns to zero on each send.
	 */
	private static int heartbeatTicks;

	private PassiveFlightClient() {
	}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (client.field_1724 == null || client.method_1562() == null) {
				reset();
				return;
			}

			boolean owns = ownsManualFlight();
			// When flight isn't owned, or gameplay input is blocked, every input below reads
			// false. Blocked input while owning flight still sends all-false heartbeats.
			boolean active = owns && PowerKeyBindings.isGameplayInputAllowed();
			boolean jump = active && client.field_1690.field_1903.method_1434();
			boolean descend = active && client.field_1690.field_1832.method_1434();
			boolean boostHeld = active && client.field_1690.field_1867.method_1434();
			boolean forward = active && client.field_1690.field_1894.method_1434();
			boolean sprint = active && (boostHeld || client.field_1724.method_5624());
			// True only on the first tick of a jump press, and only if the player is grounded now
			// or was on the previous tick, so a press one tick after leaving the ground still
			// counts.
			boolean jumpStarted = jump
					&& !lastJump
					&& (client.field_1724.method_24828() || wasGrounded);

			heartbeatTicks++;
			// Example: holding jump steadily while owning flight sends one packet on the press,
			// then one every ten ticks.
			if (owns != ownedLastTick
					|| jump != lastJump
					|| descend != lastSneak
					|| sprint != lastSprint
					|| boostHeld != lastSprintHeld
					|| forward != lastForward
					|| (owns && heartbeatTicks >= 10)) {
				ClientPlayNetworking.send(
						PassiveFlightNetworking.INPUT,
						PassiveFlightNetworking.input(jump, descend, sprint, boostHeld, forward, jumpStarted)
				);
				heartbeatTicks = 0;
			}

			ownedLastTick = owns;
			lastJump = jump;
			lastSneak = descend;
			lastSprint = sprint;
			lastSprintHeld = boostHeld;
			lastForward = forward;
			// Stored after the send so that the next tick's jumpStarted check can use this tick's
			// grounded state.
			wasGrounded = client.field_1724.method_24828();
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
	}

	/**
	 * False whenever the displayed power is one of the five listed; otherwise true only when
	 * exactly one of the normal or storm flight passives is present, so having both or neither
	 * gives false.
	 */
	private static boolean ownsManualFlight() {
		var displayedPower = CompoundControlsData.displayedPowerId();
		if (displayedPower != null && (
				displayedPower.equals(class_2960.method_43902("compoundv", "homelander"))
						|| displayedPower.equals(class_2960.method_43902("compoundv", "bombsight"))
						|| displayedPower.equals(class_2960.method_43902("compoundv", "starlight"))
						|| displayedPower.equals(class_2960.method_43902("compoundv", "jetstreak"))
						|| displayedPower.equals(class_2960.method_43902("compoundv", "stormfront"))
		)) {
			return false;
		}
		boolean normal = CompoundPassivesData.has(PassiveRegistry.FLIGHT.id());
		boolean storm = CompoundPassivesData.has(PassiveRegistry.STORM_FLIGHT.id());
		return (normal ? 1 : 0) + (storm ? 1 : 0) == 1;
	}

	private static void reset() {
		ownedLastTick = false;
		wasGrounded = false;
		lastForward = false;
		lastSprintHeld = false;
		lastSprint = false;
		lastSneak = false;
		lastJump = false;
		heartbeatTicks = 0;
	}
}
