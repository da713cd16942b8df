/*
 * Mirrors the copy power's server-sent state on the client and turns the ability-one key into
 * actions. The status packet replaces the stored list, active power, remaining active ticks and
 * cooldown. The candidate packet sets an offered power with its own countdown and messages the
 * player with the bound key. Each end of client tick counts the three timers down. On a fresh
 * press, while copy owns the controls and no power is active, it confirms the candidate, reports
 * the cooldown, or opens CopyWheelScreen. Disconnect clears everything.
 */
package lorvalin.compoundv.client.copy;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.ability.AbilityPresentationRegistry;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.copy.CopyNetworking;
import lorvalin.compoundv.power.ability.AbilityKey;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class CopyClient {
	/**
	 * This is an immutable snapshot that each status packet replaces whole. It is empty until the
	 * first packet and after a disconnect.
	 */
	private static List<class_2960> stored = List.of();
	private static class_2960 activePower;
	private static class_2960 candidate;
	private static int activeTicks;
	private static int cooldownTicks;
	private static int candidateTicks;
	/**
	 * Holds the pressed state from the previous tick. Comparing against it makes a held key act
	 * once, on the press edge.
	 */
	private static boolean lastPressed;

	private CopyClient() {}

	public static void register() {
		AbilityPresentationRegistry.registerCooldownProvider(
			AbilityKey.of(TheBoysMod.id("copy"), "power_inventory"),
			CopyClient::cooldownTicks
		);
		ClientPlayNetworking.registerGlobalReceiver(CopyNetworking.STATUS_PACKET, (client, handler, buffer, responseSender) -> {
			// Read order: a method_10816 count, that many method_10810 values, a boolean-flagged
			// optional value, then two more method_10816 ints for remaining and cooldown ticks.
			// This order must match the sender's.
			int size = buffer.method_10816();
			List<class_2960> inventory = new ArrayList<>(size);
			for (int i = 0; i < size; i++) {
				inventory.add(buffer.method_10810());
			}
			class_2960 active = buffer.readBoolean() ? buffer.method_10810() : null;
			int remaining = buffer.method_10816();
			int cooldown = buffer.method_10816();
			// The buffer is read in the callback, but the static fields are written inside
			// client.execute, so they change on the client thread where tick and the wheel screen
			// read them.
			client.execute(() -> {
				stored = List.copyOf(inventory);
				activePower = active;
				activeTicks = remaining;
				cooldownTicks = cooldown;
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(CopyNetworking.CANDIDATE_PACKET, (client, handler, buffer, responseSender) -> {
			class_2960 power = buffer.readBoolean() ? buffer.method_10810() : null;
			int ticks = buffer.method_10816();
			client.execute(() -> {
				candidate = power;
				candidateTicks = ticks;
				// The message needs a player to send to, and it is skipped when the packet clears
				// the candidate with a null power.
				if (power != null && client.field_1724 != null) {
					// Looks up which physical slot holds copy's power_inventory ability, so the
					// message names the key actually bound to it.
					int slot = CompoundControlsData.physicalSlotForAbility(TheBoysMod.id("copy"), "power_inventory");
					class_2561 key = PowerKeyBindings.abilityKey(slot).method_16007();
					// The translation key is "power." followed by method_12836 and method_12832
					// joined by a dot, the same pattern CopyWheelScreen.powerName uses.
					client.field_1724.method_7353(class_2561.method_43469("message.compoundv.copy.candidate", key, class_2561.method_43471("power." + power.method_12836() + "." + power.method_12832())), true);
				}
			});
		});
		ClientTickEvents.END_CLIENT_TICK.register(CopyClient::tick);
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
	}

	private static void tick(class_310 client) {
		if (activeTicks > 0) activeTicks--;
		if (cooldownTicks > 0) cooldownTicks--;
		// The candidate is cleared on the tick its countdown reaches zero. For example, with
		// candidateTicks 1 the decrement gives 0 and candidate becomes null. A packet with ticks 0
		// leaves candidate set, but the confirm check below still refuses it.
		if (candidateTicks > 0 && --candidateTicks == 0) candidate = null;

		// When copy is not the active power or a copied power is running, pressed stays false, so
		// the key does nothing here.
		boolean ownsControls = CompoundControlsData.isActivePower("copy") && activePower == null;
		boolean pressed = ownsControls && PowerKeyBindings.isAbilityOnePressed();
		// Acts only on the press edge, and only when field_1755 is null and method_1562 returns
		// non-null.
		if (pressed && !lastPressed && client.field_1755 == null && client.method_1562() != null) {
			// Order of priority: a live candidate is confirmed first, then a running cooldown
			// blocks, and only otherwise does the wheel open.
			if (candidate != null && candidateTicks > 0) {
				ClientPlayNetworking.send(CopyNetworking.CONFIRM_PACKET, PacketByteBufs.empty());
			} else if (cooldownTicks > 0) {
				if (client.field_1724 != null) {
					// Rounds the remaining ticks up to whole seconds at 20 ticks each: 21 ticks
					// gives (21+19)/20 = 2, 20 gives 1, and 1 gives 1.
					client.field_1724.method_7353(class_2561.method_43469("message.compoundv.copy.cooldown", (cooldownTicks + 19) / 20), true);
				}
			} else {
				client.method_1507(new CopyWheelScreen());
			}
		}
		lastPressed = pressed;
	}

	/**
	 * Writes the slot and then the expected value, in that order, into the activate packet.
	 */
	public static void activate(int slot, class_2960 expected) {
		class_2540 buffer = PacketByteBufs.create();
		buffer.method_10804(slot);
		buffer.method_10812(expected);
		ClientPlayNetworking.send(CopyNetworking.ACTIVATE_PACKET, buffer);
	}

	public static List<class_2960> stored() { return stored; }
	public static class_2960 activePower() { return activePower; }
	public static int cooldownTicks() { return cooldownTicks; }

	/**
	 * Runs on disconnect so that state from one connection is not carried into the next.
	 */
	private static void reset() {
		stored = List.of();
		activePower = null;
		candidate = null;
		candidateTicks = 0;
		cooldownTicks = 0;
		activeTicks = 0;
		lastPressed = false;
	}
}
