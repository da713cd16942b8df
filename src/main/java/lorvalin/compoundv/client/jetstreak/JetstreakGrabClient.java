/*
 * Mirrors the server's Jetstreak grab state per entity, and sends the local player's ability key
 * changes to the server. While jetstreak is the displayed power, each client tick compares the raw
 * state of ability keys 1 to 4 with the previous tick and sends a PRESS or RELEASE packet for each
 * edge. STATE packets update a map from owner entity id to grab state, target and anchor, which
 * the getters read. Disconnecting clears both the map and the saved key states.
 */
package lorvalin.compoundv.client.jetstreak;

import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.jetstreak.JetstreakGrabManager;
import lorvalin.compoundv.jetstreak.JetstreakGrabNetworking;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class JetstreakGrabClient {
	/**
	 * target is an entity id, or -1 when there is no target.
	 */
	@Environment(EnvType.CLIENT)
	private record Visual(JetstreakGrabManager.State state, int target, class_243 anchor) {}

	/**
	 * Holds only owners whose state is not IDLE. A missing entry reads as IDLE.
	 */
	private static final Map<Integer, Visual> STATES = new HashMap<>();
	/**
	 * Last raw state of ability keys 1 to 4, at indexes 0 to 3.
	 */
	private static final boolean[] LAST = new boolean[4];

	private JetstreakGrabClient() {
	}

	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(JetstreakGrabClient::tickInput);

		ClientPlayNetworking.registerGlobalReceiver(JetstreakGrabNetworking.STATE, (client, handler, buf, sender) -> {
			int owner = buf.method_10816();
			int stateOrdinal = buf.readUnsignedByte();
			// The server sends the target id plus one, so 0 on the wire becomes -1, meaning no
			// target.
			int target = buf.method_10816() - 1;
			class_243 anchor = readVec(buf);
			client.execute(() -> put(owner, stateOrdinal, target, anchor));
		});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			STATES.clear();
			reset();
		});
	}

	public static JetstreakGrabManager.State getState(class_1297 owner) {
		Visual visual = owner == null ? null : STATES.get(owner.method_5628());
		// A null owner or an absent entry both give IDLE.
		return visual == null ? JetstreakGrabManager.State.IDLE : visual.state;
	}

	public static class_1297 getGrabTarget(class_1297 owner) {
		class_310 client = class_310.method_1551();
		Visual visual = owner == null ? null : STATES.get(owner.method_5628());
		// The id is resolved against the current world at call time. The result is null if the
		// world is missing, no state is known, or the target is -1.
		return client.field_1687 == null || visual == null || visual.target < 0
			? null
			: client.field_1687.method_8469(visual.target);
	}

	public static class_243 getGrabAnchor(class_1297 owner) {
		Visual visual = owner == null ? null : STATES.get(owner.method_5628());
		return visual == null ? null : visual.anchor;
	}

	/**
	 * While an entity is held, sends a throw request and reports the attack as consumed.
	 */
	public static boolean handleAttack() {
		class_310 client = class_310.method_1551();
		if (client.field_1724 != null && getState(client.field_1724) == JetstreakGrabManager.State.GRAB_HELD) {
			ClientPlayNetworking.send(JetstreakGrabNetworking.THROW, PacketByteBufs.empty());
			return true;
		}
		return false;
	}

	private static void tickInput(class_310 client) {
		if (client.field_1724 == null || client.method_1562() == null || !CompoundControlsData.isDisplayedPower("jetstreak")) {
			// Clearing the saved keys means a key still held when jetstreak is displayed again is
			// sent as a new press.
			reset();
			return;
		}

		// The slot byte is the ability number 1 to 4. Nothing is sent while a key stays in the
		// same state.
		for (int i = 0; i < 4; i++) {
			boolean pressed = PowerKeyBindings.isAbilityRawPressed(i + 1);
			if (pressed != LAST[i]) {
				class_2540 buf = PacketByteBufs.create();
				buf.writeByte(i + 1);
				ClientPlayNetworking.send(pressed ? JetstreakGrabNetworking.PRESS : JetstreakGrabNetworking.RELEASE, buf);
			}
			LAST[i] = pressed;
		}
	}

	private static void put(int owner, int stateOrdinal, int target, class_243 anchor) {
		JetstreakGrabManager.State[] values = JetstreakGrabManager.State.values();
		// An ordinal past the enum's range is treated as IDLE, and IDLE removes the owner's entry.
		JetstreakGrabManager.State state = stateOrdinal < values.length ? values[stateOrdinal] : JetstreakGrabManager.State.IDLE;
		if (state == JetstreakGrabManager.State.IDLE) {
			STATES.remove(owner);
		} else {
			STATES.put(owner, new Visual(state, target, anchor));
		}
	}

	private static class_243 readVec(class_2540 buf) {
		return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
	}

	private static void reset() {
		for (int i = 0; i < 4; i++) {
			LAST[i] = false;
		}
	}
}
