package lorvalin.compoundv.client.deep;

import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.deep.DeepCommand;
import lorvalin.compoundv.deep.DeepNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;

/**
 * Opens the Deep selector wheel and sends its networked commands.
 */
@Environment(EnvType.CLIENT)
public final class DeepClient {
	/** Tracks whether the wheel key was down on the previous client tick. */
	private static boolean lastWheelPressed;

	/** Static facade; no client state requires instantiation. */
	private DeepClient() {
	}

	/**
	 * Registers the wheel and Bad Omen key handling on the client tick, plus the disconnect reset.
	 */
	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// With no player, world or connection there is nothing to send to, and the edge flag
			// is cleared so an old press can't block the next one.
			if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
				reset();
				return;
			}

			boolean wheelPressed = isDeepActive() && PowerKeyBindings.isAbilityOnePressed();
			// Opens only on the rising edge of the key and only when no other screen is open, so
			// holding the key doesn't reopen the wheel after it closes.
			if (wheelPressed && !lastWheelPressed && client.field_1755 == null) {
				client.method_1507(new DeepWheelScreen());
			}

			if (isDeepActive() && PowerKeyBindings.wasAbilityTwoPressed()) {
				ClientPlayNetworking.send(DeepNetworking.BAD_OMEN_PACKET, PacketByteBufs.create());
			}

			// Stored every tick, even while a screen is open, so the next edge compares against
			// the real previous state.
			lastWheelPressed = wheelPressed;
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
	}

	/** Checks whether Deep is the power currently displayed for the local player. */
	public static boolean isDeepActive() {
		return CompoundControlsData.isDisplayedPower("the_deep");
	}

	/**
	 * Each command goes out in its own fresh buffer.
	 */
	public static void sendCommand(DeepCommand command) {
		ClientPlayNetworking.send(DeepNetworking.COMMAND_PACKET, PacketByteBufs.create().method_10817(command));
	}

	/** Clears sticky input state when the player or connection goes away. */
	private static void reset() {
		lastWheelPressed = false;
	}
}
