/*
 * Sends custom packets from the server so the client side can place ability sounds in space.
 * One-shot sounds go to a point. Loops are keyed by entity id plus channel name and attach to an
 * entity, a segment or a fixed point, and stopLoop sends the same key. point reaches only players
 * inside the audible radius, while loop and stop packets go to every player in the world.
 * flightState and explosion derive volume, pitch and range from velocity or blast power before
 * calling these senders.
 */
package lorvalin.compoundv.sound;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3414;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_7923;

public final class SpatialAbilityAudio {
	public static final class_2960 ONE_SHOT_PACKET = TheBoysMod.id("spatial_audio_one_shot");
	public static final class_2960 LOOP_PACKET = TheBoysMod.id("spatial_audio_loop");
	public static final class_2960 STOP_PACKET = TheBoysMod.id("spatial_audio_stop");

	/**
	 * Each loop packet carries one of these codes as a byte. Entity and point loops repeat one
	 * position as both start and end, while a segment sends two distinct ends.
	 */
	public static final int SHAPE_POINT = 0;
	public static final int SHAPE_ENTITY = 1;
	public static final int SHAPE_SEGMENT = 2;
	public static final int SHAPE_AREA = 3;

	private SpatialAbilityAudio() {
	}

	public static void point(class_3218 world, class_243 position, class_3414 sound, class_3419 category, float volume,
		float pitch, double audibleRadius) {
		// Nothing is sent for a non-positive radius, and the filter below compares the squared
		// distance with the squared radius.
		if (world == null || position == null || sound == null || audibleRadius <= 0.0D) {
			return;
		}

		for (class_3222 receiver : world.method_18456()) {
			if (receiver.method_5707(position) > audibleRadius * audibleRadius) {
				continue;
			}

			class_2540 buffer = PacketByteBufs.create();
			writeSound(buffer, sound, category, volume, pitch, audibleRadius);
			writeVec(buffer, position);
			ServerPlayNetworking.send(receiver, ONE_SHOT_PACKET, buffer);
		}
	}

	public static void entityLoop(class_1309 source, String channel, class_3414 sound, class_3419 category, float volume,
		float pitch, double audibleRadius, int fadeTicks) {
		// Dead sources are skipped, and the position sent is method_1005 of the source's
		// method_5829() box, repeated as both start and end.
		if (source == null || !(source.method_37908() instanceof class_3218 world) || !source.method_5805()) {
			return;
		}

		broadcastLoop(world, source.method_5628(), channel, SHAPE_ENTITY, source.method_5829().method_1005(),
			source.method_5829().method_1005(), sound, category, volume, pitch, audibleRadius, fadeTicks);
	}

	public static void segmentLoop(class_1309 source, String channel, class_243 start, class_243 end, class_3414 sound,
		class_3419 category, float volume, float pitch, double audibleRadius, int fadeTicks) {
		if (source == null || start == null || end == null || !(source.method_37908() instanceof class_3218 world)) {
			return;
		}

		broadcastLoop(world, source.method_5628(), channel, SHAPE_SEGMENT, start, end, sound, category, volume, pitch,
			audibleRadius, fadeTicks);
	}

	public static void pointLoop(class_1309 source, String channel, class_243 position, class_3414 sound,
		class_3419 category, float volume, float pitch, double audibleRadius, int fadeTicks) {
		if (source == null || position == null || !(source.method_37908() instanceof class_3218 world)) {
			return;
		}

		broadcastLoop(world, source.method_5628(), channel, SHAPE_POINT, position, position, sound, category, volume,
			pitch, audibleRadius, fadeTicks);
	}

	/**
	 * There is no liveness check, so a loop can be stopped after its source dies. Fade is raised
	 * to at least 1 tick, and the entity id and channel must match those used to start the loop.
	 */
	public static void stopLoop(class_1309 source, String channel, int fadeTicks) {
		if (source == null || !(source.method_37908() instanceof class_3218 world)) {
			return;
		}

		for (class_3222 receiver : world.method_18456()) {
			class_2540 buffer = PacketByteBufs.create();
			buffer.method_10804(source.method_5628());
			buffer.method_10788(channel, 48);
			buffer.method_10804(Math.max(1, fadeTicks));
			ServerPlayNetworking.send(receiver, STOP_PACKET, buffer);
		}
	}

	public static void flightState(class_1309 source, int mode, boolean electrical) {
		if (source == null) {
			return;
		}
		// A negative mode stops the wind loop, and it stops the electric loop only if electrical
		// is true.
		if (mode < 0) {
			stopLoop(source, "flight", 8);
			if (electrical) {
				stopLoop(source, "flight_electric", 8);
			}
			return;
		}

		// At speed 2.0, volume is 0.42 + 0.48 = 0.90 and pitch is 0.72 + 0.26 = 0.98. Volume stops
		// rising near speed 3.54 and pitch at speed 5.
		float speed = (float) source.method_18798().method_1033();
		float volume = 0.42F + Math.min(0.85F, speed * 0.24F);
		float pitch = 0.72F + Math.min(0.65F, speed * 0.13F);
		// Only modes 2 and 4 keep the wind playing and any other non-negative mode stops it, while
		// the electric layer depends only on electrical.
		if (mode == 2 || mode == 4) {
			entityLoop(source, "flight", ModSounds.FLIGHT_WIND, class_3419.field_15248, volume, pitch, 72.0D, 8);
		} else {
			stopLoop(source, "flight", 8);
		}

		if (electrical) {
			entityLoop(source, "flight_electric", class_3417.field_15045, class_3419.field_15248,
				0.34F + Math.min(0.40F, speed * 0.12F), 0.78F + Math.min(0.5F, speed * 0.1F), 64.0D, 8);
		}
	}

	public static void explosion(class_3218 world, class_243 center, float power, double effectRadius) {
		// For power 3 and effectRadius 5, farRange is max(88, 50) * sqrt(3) ≈ 152.4. The first
		// layer plays at volume 1.94 and pitch 0.73, and the second at volume 1.71, pitch 0.71 and
		// a range of about 125.0.
		float p = class_3532.method_15363(power, 0.15F, 3.0F);
		double farRange = Math.max(88.0D, effectRadius * 10.0D) * Math.sqrt(p);
		point(world, center, class_3417.field_15152, class_3419.field_15248, 0.80F + p * 0.38F,
			1.12F - Math.min(0.42F, p * 0.13F), farRange);
		point(world, center, class_3417.field_15047.comp_349(), class_3419.field_15248, 0.75F + p * 0.32F,
			0.50F + Math.min(0.22F, p * 0.07F), farRange * 0.82D);
	}

	private static void broadcastLoop(class_3218 world, int entityId, String channel, int shape, class_243 start,
		class_243 end, class_3414 sound, class_3419 category, float volume, float pitch, double audibleRadius,
		int fadeTicks) {
		// Packet layout is entity id, channel of up to 48 characters, shape byte, sound fields,
		// start, end, then fade ticks of at least 1.
		for (class_3222 receiver : world.method_18456()) {
			class_2540 buffer = PacketByteBufs.create();
			buffer.method_10804(entityId);
			buffer.method_10788(channel, 48);
			buffer.writeByte(shape);
			writeSound(buffer, sound, category, volume, pitch, audibleRadius);
			writeVec(buffer, start);
			writeVec(buffer, end);
			buffer.method_10804(Math.max(1, fadeTicks));
			ServerPlayNetworking.send(receiver, LOOP_PACKET, buffer);
		}
	}

	private static void writeSound(class_2540 buffer, class_3414 sound, class_3419 category, float volume, float pitch,
		double audibleRadius) {
		// The sound travels as its registry id and the category as its ordinal in one byte. Volume
		// is floored at 0, pitch at 0.01 and radius at 1, so a radius of 0.5 passes point's filter
		// but is written as 1.
		class_2960 id = class_7923.field_41172.method_10221(sound);
		buffer.method_10812(id);
		buffer.writeByte(category.ordinal());
		buffer.writeFloat(Math.max(0.0F, volume));
		buffer.writeFloat(Math.max(0.01F, pitch));
		buffer.writeFloat((float) Math.max(1.0D, audibleRadius));
	}

	private static void writeVec(class_2540 buffer, class_243 value) {
		buffer.writeDouble(value.field_1352);
		buffer.writeDouble(value.field_1351);
		buffer.writeDouble(value.field_1350);
	}
}
