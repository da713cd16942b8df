/*
 * Client half of the Homelander powers. Each client tick sends press and release packets for
 * abilities two to four when their keys change. The same tick switches HomelanderXrayVision on
 * while ability one is held in laser glow-only mode. STATE packets fill ABILITIES with each
 * entity's ability state, grab target, anchor and arrival world time, which the getters and lock
 * checks read. Wave packets are passed on to LaserVisionClient. ABILITIES is cleared when the
 * world changes or the connection ends, because stored entity ids only make sense in one world.
 */
package lorvalin.compoundv.client.homelander;

import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.homelander.HomelanderAbilityState;
import lorvalin.compoundv.homelander.HomelanderNetworking;
import lorvalin.compoundv.laser.LaserConfig;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_1937;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class HomelanderClient {
	/**
	 * Written only on the client thread through client.execute; an entry exists only for a
	 * non-idle state.
	 */
	private static final Map<Integer, AbilityVisual> ABILITIES = new HashMap<>();
	/**
	 * Raw key states from the previous tick, used so a packet is sent only on a change.
	 */
	private static boolean lastAbilityTwo;
	private static boolean lastAbilityThree;
	private static boolean lastAbilityFour;
	private static class_1937 lastWorld;

	private HomelanderClient() {
	}

	public static void register() {
		HomelanderXrayVision.register();

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// With no player, world or connection, the remembered keys are cleared so a key still
			// held after joining sends a fresh press, and x-ray is switched off.
			if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
				resetInput();
				HomelanderXrayVision.setActive(false);
				lastWorld = null;
				return;
			}
			if (lastWorld != client.field_1687) {
				ABILITIES.clear();
				HomelanderXrayVision.reset();
				lastWorld = client.field_1687;
			}

			tickAbilityInput();
			// Evaluated every tick, so releasing ability one or leaving glow-only mode turns x-ray
			// off on the next tick.
			HomelanderXrayVision.setActive(PowerKeyBindings.isAbilityOnePhysicallyPressed()
					&& LaserVisionClient.isLocalGlowOnlyActive());
		});

		ClientPlayNetworking.registerGlobalReceiver(HomelanderNetworking.STATE, (client, handler, buffer, sender) -> {
			int entityId = buffer.method_10816();
			// An unsigned byte spans 0 to 255; any ordinal past the end of values(), say 9 with
			// fewer states, falls back to IDLE and removes the entry.
			int stateOrdinal = buffer.readUnsignedByte();
			// Target id is sent shifted by one so that zero means no target
			int targetId = buffer.method_10816() - 1;
			// Every field is read before client.execute, so the queued task only captures finished
			// values.
			class_243 anchor = readVec(buffer);
			HomelanderAbilityState[] states = HomelanderAbilityState.values();
			HomelanderAbilityState state = stateOrdinal >= 0 && stateOrdinal < states.length
					? states[stateOrdinal]
					: HomelanderAbilityState.IDLE;

			client.execute(() -> {
				if (state == HomelanderAbilityState.IDLE) {
					ABILITIES.remove(entityId);
				} else if (client.field_1687 != null && client.field_1687.method_8469(entityId) instanceof class_1309) {
					// World time at arrival; isActionLocked later subtracts it to count the ticks
					// spent in this state.
					long receivedAt = client.field_1687 == null ? 0L : client.field_1687.method_8510();
					ABILITIES.put(entityId, new AbilityVisual(state, targetId, anchor, receivedAt));
				}
			});
		});

		ClientPlayNetworking.registerGlobalReceiver(HomelanderNetworking.GROUND_WAVE,
				(client, handler, buffer, sender) -> {
					class_243 center = readVec(buffer);
					float maxDistance = (float) buffer.readDouble();
					float speed = (float) buffer.readDouble();
					buffer.readLong();
					client.execute(() -> LaserVisionClient.receiveHomelanderGroundWave(
							center,
							maxDistance,
							speed));
				});

		ClientPlayNetworking.registerGlobalReceiver(HomelanderNetworking.CLAP_WAVE,
				(client, handler, buffer, sender) -> {
					class_243 origin = readVec(buffer);
					class_243 direction = readVec(buffer);
					float range = (float) buffer.readDouble();
					float speed = (float) buffer.readDouble();
					float radius = (float) buffer.readDouble();
					buffer.readLong();
					client.execute(() -> LaserVisionClient.receiveHomelanderClapWave(
							origin,
							direction,
							range,
							speed,
							radius));
				});

		ClientPlayNetworking.registerGlobalReceiver(HomelanderNetworking.MOB_GROUND_WAVE,
				(client, handler, buffer, sender) -> {
					int casterId = buffer.method_10816();
					class_243 center = readVec(buffer);
					float maxDistance = (float) buffer.readDouble();
					float speed = (float) buffer.readDouble();
					buffer.readLong();
					client.execute(() -> {
						class_1297 caster = client.field_1687 == null ? null : client.field_1687.method_8469(casterId);
						// Mob waves play only if the caster id resolves to a class_1309 in the
						// client world at the time the task runs.
						if (caster instanceof class_1309) {
							LaserVisionClient.receiveHomelanderGroundWave(center, maxDistance, speed);
						}
					});
				});

		ClientPlayNetworking.registerGlobalReceiver(HomelanderNetworking.MOB_CLAP_WAVE,
				(client, handler, buffer, sender) -> {
					int casterId = buffer.method_10816();
					class_243 origin = readVec(buffer);
					class_243 direction = readVec(buffer);
					float range = (float) buffer.readDouble();
					float speed = (float) buffer.readDouble();
					float radius = (float) buffer.readDouble();
					buffer.readLong();
					client.execute(() -> {
						class_1297 caster = client.field_1687 == null ? null : client.field_1687.method_8469(casterId);
						if (caster instanceof class_1309) {
							LaserVisionClient.receiveHomelanderClapWave(origin, direction, range, speed, radius);
						}
					});
				});

		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			ABILITIES.clear();
			HomelanderXrayVision.reset();
			resetInput();
			lastWorld = null;
		});
	}

	public static HomelanderAbilityState getState(class_1297 entity) {
		// A null entity and an entity with no entry both report IDLE.
		AbilityVisual visual = entity == null ? null : ABILITIES.get(entity.method_5628());
		return visual == null ? HomelanderAbilityState.IDLE : visual.state();
	}

	public static class_1297 getGrabTarget(class_1297 entity) {
		class_310 client = class_310.method_1551();
		AbilityVisual visual = entity == null ? null : ABILITIES.get(entity.method_5628());
		// A missing world, a missing entry or a negative target id gives null; a zero on the wire
		// becomes -1 and so means no target.
		return client.field_1687 == null || visual == null || visual.targetId() < 0
				? null
				: client.field_1687.method_8469(visual.targetId());
	}

	public static class_243 getGrabAnchor(class_1297 entity) {
		AbilityVisual visual = entity == null ? null : ABILITIES.get(entity.method_5628());
		return visual == null ? null : visual.anchor();
	}

	/**
	 * Only the local player's own entry is checked.
	 */
	public static boolean isGroundPoundMovementLocked() {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null) {
			return false;
		}
		AbilityVisual visual = ABILITIES.get(client.field_1724.method_5628());
		HomelanderAbilityState state = visual == null ? HomelanderAbilityState.IDLE : visual.state();
		return state == HomelanderAbilityState.GROUND_WINDUP
				|| state == HomelanderAbilityState.GROUND_WAVE;
	}

	public static boolean isActionLocked() {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null) {
			return false;
		}
		AbilityVisual visual = ABILITIES.get(client.field_1724.method_5628());
		HomelanderAbilityState state = visual == null ? HomelanderAbilityState.IDLE : visual.state();
		// Counts the world ticks since the STATE packet arrived, clamped at zero if world time is
		// below receivedAt.
		long stateTicks = visual == null || client.field_1687 == null
				? 0L
				: Math.max(0L, client.field_1687.method_8510() - visual.receivedAt());
		// Because && binds tighter than ||, the tick window applies only to CLAP_WAVE; the other
		// three states lock for as long as they last. With clapWindupTicks at 10, CLAP_WAVE locks
		// for its first 20 ticks, and at 30 or more it never locks.
		return state == HomelanderAbilityState.GROUND_WINDUP
				|| state == HomelanderAbilityState.GROUND_WAVE
				|| state == HomelanderAbilityState.CLAP_WINDUP
				|| state == HomelanderAbilityState.CLAP_WAVE
						&& stateTicks < Math.max(0, 30 - LaserConfig.current().clapWindupTicks);
	}

	/**
	 * Returns true when the attack has been turned into a grab throw, which happens only while the
	 * local player's state is GRAB_HELD.
	 */
	public static boolean handleAttack() {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null || client.method_1562() == null) {
			return false;
		}
		if (getState(client.field_1724) == HomelanderAbilityState.GRAB_HELD) {
			ClientPlayNetworking.send(HomelanderNetworking.GRAB_THROW, PacketByteBufs.empty());
			return true;
		}
		return false;
	}

	/**
	 * Edge detection: a key held across many ticks sends one press when it goes down and one
	 * release when it comes up. The last-state fields are updated only after all three transitions
	 * are checked.
	 */
	private static void tickAbilityInput() {
		boolean abilityTwo = PowerKeyBindings.isAbilityTwoRawPressed();
		boolean abilityThree = PowerKeyBindings.isAbilityThreeRawPressed();
		boolean abilityFour = PowerKeyBindings.isAbilityFourRawPressed();
		handleKeyTransition(2, abilityTwo, lastAbilityTwo);
		handleKeyTransition(3, abilityThree, lastAbilityThree);
		handleKeyTransition(4, abilityFour, lastAbilityFour);
		lastAbilityTwo = abilityTwo;
		lastAbilityThree = abilityThree;
		lastAbilityFour = abilityFour;
	}

	/**
	 * Sends nothing when the state is unchanged; otherwise a one-byte payload carrying the ability
	 * number goes on the press or release channel.
	 */
	private static void handleKeyTransition(int ability, boolean pressed, boolean previous) {
		if (pressed == previous) {
			return;
		}
		class_2540 buffer = PacketByteBufs.create();
		buffer.writeByte(ability);
		ClientPlayNetworking.send(
				pressed ? HomelanderNetworking.ABILITY_PRESS : HomelanderNetworking.ABILITY_RELEASE,
				buffer);
	}

	/**
	 * Reads x, y and z as three doubles in that order, the layout every vector field in these
	 * packets shares.
	 */
	private static class_243 readVec(class_2540 buffer) {
		return new class_243(
				buffer.readDouble(),
				buffer.readDouble(),
				buffer.readDouble());
	}

	/**
	 * Clearing to false means a key held at the next valid tick counts as a new press.
	 */
	private static void resetInput() {
		lastAbilityTwo = false;
		lastAbilityThree = false;
		lastAbilityFour = false;
	}

	/**
	 * receivedAt is world time from method_8510, counted in ticks rather than milliseconds.
	 */
	private record AbilityVisual(HomelanderAbilityState state, int targetId, class_243 anchor, long receivedAt) {
	}
}
