/*
 * Carries Starlight state between the server and clients. registerServerReceivers handles four
 * client-to-server input packets: each reads its payload on the network thread, then applies it on
 * the server thread through server.execute, and drops activating input while
 * UncontrolledActivationManager reports the player's input as locked. The broadcast methods build
 * a fresh buffer per recipient and send it to every player in the caster's server world. Mob
 * variants put the caster's entity id first and mostly use their own MOB_ identifiers, but absorb
 * and flash charge share one packet between players and mobs. Energy goes only to its owning
 * player.
 */
package lorvalin.compoundv.starlight;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.sound.SpatialAbilityAudio;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class StarlightNetworking {
	/**
	 * Mode codes travel as one byte in FLIGHT_PACKET; FLIGHT_NONE's -1 is written as 0xFF, so it
	 * comes back as -1 only when read as a signed byte.
	 */
	public static final int FLIGHT_NONE = -1;
	public static final int FLIGHT_RISING = 0;
	public static final int FLIGHT_HOVER = 1;
	public static final int FLIGHT_SPRINT = 2;
	public static final int FLIGHT_SLAM = 3;
	public static final int FLIGHT_GRABMODE = 4;

	/**
	 * FLIGHT_INPUT, ACTIVE, ABSORB_INPUT and MODE are received from clients; every other
	 * identifier is sent by the server.
	 */
	public static final class_2960 FLIGHT_INPUT_PACKET = TheBoysMod.id("starlight_flight_input");
	public static final class_2960 FLIGHT_PACKET = TheBoysMod.id("starlight_flight");
	public static final class_2960 SLAM_PACKET = TheBoysMod.id("starlight_slam");
	public static final class_2960 FLIGHT_SHOCKWAVE_PACKET = TheBoysMod.id("starlight_flight_shockwave");
	public static final class_2960 ENERGY_PACKET = TheBoysMod.id("starlight_energy");
	public static final class_2960 ACTIVE_PACKET = TheBoysMod.id("starlight_active");
	public static final class_2960 ABSORB_INPUT_PACKET = TheBoysMod.id("starlight_absorb_input");
	public static final class_2960 MODE_PACKET = TheBoysMod.id("starlight_mode");
	public static final class_2960 ABSORB_PACKET = TheBoysMod.id("starlight_absorb");
	public static final class_2960 FLASH_CHARGE_PACKET = TheBoysMod.id("starlight_flash_charge");
	public static final class_2960 FLASH_PACKET = TheBoysMod.id("starlight_flash");
	public static final class_2960 LIGHT_BURST_PACKET = TheBoysMod.id("starlight_light_burst");
	public static final class_2960 CHARGED_EXPLOSION_PACKET = TheBoysMod.id("starlight_charged_explosion");
	public static final class_2960 PULSE_GLOW_PACKET = TheBoysMod.id("starlight_pulse_glow");
	public static final class_2960 MOB_FLASH_PACKET = TheBoysMod.id("starlight_mob_flash");
	public static final class_2960 MOB_LIGHT_BURST_PACKET = TheBoysMod.id("starlight_mob_light_burst");
	public static final class_2960 MOB_CHARGED_EXPLOSION_PACKET = TheBoysMod.id("starlight_mob_charged_explosion");

	private StarlightNetworking() {}

	/**
	 * Grab mode counts as sprint flight, along with plain sprint.
	 */
	public static boolean isSprintFlight(int mode) {
		return mode == FLIGHT_SPRINT || mode == FLIGHT_GRABMODE;
	}

	public static void registerServerReceivers() {
		ServerPlayNetworking.registerGlobalReceiver(FLIGHT_INPUT_PACKET, (server, player, handler, buffer, sender) -> {
			// The six flags are read in a fixed order that must match the client's writer. They
			// are read here, before server.execute, because the deferred task runs after the
			// handler has returned.
			boolean vertical = buffer.readBoolean();
			boolean descending = buffer.readBoolean();
			boolean sprint = buffer.readBoolean();
			boolean forwardSprint = buffer.readBoolean();
			boolean forward = buffer.readBoolean();
			boolean autoSprintTrigger = buffer.readBoolean();
			server.execute(() -> {
				// The lock check applies only when vertical, descending, sprint or
				// autoSprintTrigger is set. An all-false input, or one with only forward or
				// forwardSprint set, is still applied to a locked player, so releasing the
				// controls always gets through.
				if ((vertical || descending || sprint || autoSprintTrigger)
						&& UncontrolledActivationManager.isInputLocked(player)) return;
				StarlightManager.setFlightInput(player, vertical, descending, sprint,
						forwardSprint, forward, autoSprintTrigger);
			});
		});

		ServerPlayNetworking.registerGlobalReceiver(ACTIVE_PACKET, (server, player, handler, buffer, sender) -> {
			boolean active = buffer.readBoolean();
			server.execute(() -> {
				// Turning the power off is accepted even while locked; only turning it on is
				// dropped.
				if (active && UncontrolledActivationManager.isInputLocked(player)) return;
				StarlightManager.setActive(player, active);
			});
		});

		ServerPlayNetworking.registerGlobalReceiver(ABSORB_INPUT_PACKET, (server, player, handler, buffer, sender) -> {
			boolean absorb = buffer.readBoolean();
			server.execute(() -> {
				if (absorb && UncontrolledActivationManager.isInputLocked(player)) return;
				StarlightManager.setAbsorbActive(player, absorb);
			});
		});

		// The mode packet carries no payload, and every switch is refused while input is locked.
		ServerPlayNetworking.registerGlobalReceiver(MODE_PACKET, (server, player, handler, buffer, sender) -> server.execute(() -> {
			if (UncontrolledActivationManager.isInputLocked(player)) return;
			StarlightManager.switchMode(player);
		}));
	}

	public static void broadcastFlight(class_3222 player, int mode) {
		// The cast picks the LivingEntity overload, which does the world check and the sending.
		broadcastFlight((class_1309) player, mode);
	}

	public static void broadcastFlight(class_1309 entity, int mode) {
		// A null entity or one not in a server world returns quietly. Otherwise the spatial audio
		// is updated once, and each player then receives the entity id as a varint followed by the
		// mode byte.
		if (entity == null || !(entity.method_37908() instanceof class_3218 world)) return;
		SpatialAbilityAudio.flightState(entity, mode, false);
		for (class_3222 target : world.method_18456()) {
			class_2540 out = PacketByteBufs.create();
			out.method_10804(entity.method_5628());
			out.writeByte(mode);
			ServerPlayNetworking.send(target, FLIGHT_PACKET, out);
		}
	}

	public static void broadcastSlam(class_3218 world, class_243 pos, double radius) {
		for (class_3222 target : world.method_18456()) {
			class_2540 out = PacketByteBufs.create();
			writeVec(out, pos);
			out.writeDouble(radius);
			ServerPlayNetworking.send(target, SLAM_PACKET, out);
		}
	}

	public static void broadcastFlightShockwave(class_3218 world, class_243 center, class_243 direction, double radius) {
		for (class_3222 target : world.method_18456()) {
			class_2540 out = PacketByteBufs.create();
			writeVec(out, center);
			writeVec(out, direction);
			out.writeDouble(radius);
			ServerPlayNetworking.send(target, FLIGHT_SHOCKWAVE_PACKET, out);
		}
	}

	/**
	 * This overload always turns the absorbing animation on.
	 */
	public static void broadcastAbsorb(class_3222 player, boolean active, java.util.Collection<class_2338> blocks) {
		broadcastAbsorb(player, active, blocks, true);
	}

	public static void broadcastAbsorb(
			class_3222 player,
			boolean active,
			java.util.Collection<class_2338> blocks,
			boolean showAbsorbingAnimation
	) {
		for (class_3222 target : player.method_51469().method_18456()) {
			class_2540 out = PacketByteBufs.create();
			out.method_10804(player.method_5628());
			out.writeBoolean(active);
			// The animation flag can be true only while active. When inactive, the count is 0 and
			// the collection is never read, so blocks may then be null.
			out.writeBoolean(active && showAbsorbingAnimation);
			out.method_10804(active ? blocks.size() : 0);
			if (active) for (class_2338 pos : blocks) out.method_10807(pos);
			ServerPlayNetworking.send(target, ABSORB_PACKET, out);
		}
	}

	public static void broadcastMobAbsorb(
			class_1309 caster,
			boolean active,
			java.util.Collection<class_2338> blocks,
			boolean showAbsorbingAnimation
	) {
		// Unlike broadcastFlight, the mob variants cast the world with no check, so the caster
		// must be in a server world or a ClassCastException is thrown.
		for (class_3222 target : ((class_3218) caster.method_37908()).method_18456()) {
			class_2540 out = PacketByteBufs.create();
			out.method_10804(caster.method_5628());
			out.writeBoolean(active);
			out.writeBoolean(active && showAbsorbingAnimation);
			out.method_10804(active ? blocks.size() : 0);
			if (active) for (class_2338 pos : blocks) out.method_10807(pos);
			ServerPlayNetworking.send(target, ABSORB_PACKET, out);
		}
	}

	/**
	 * The player and mob flash-charge broadcasts share FLASH_CHARGE_PACKET and an identical layout
	 * of entity id then flag, so the receiver cannot tell them apart by format.
	 */
	public static void broadcastFlashCharge(class_3222 player, boolean active) {
		for (class_3222 target : player.method_51469().method_18456()) {
			class_2540 out = PacketByteBufs.create();
			out.method_10804(player.method_5628());
			out.writeBoolean(active);
			ServerPlayNetworking.send(target, FLASH_CHARGE_PACKET, out);
		}
	}

	public static void broadcastMobFlashCharge(class_1309 caster, boolean active) {
		for (class_3222 target : ((class_3218) caster.method_37908()).method_18456()) {
			class_2540 out = PacketByteBufs.create();
			out.method_10804(caster.method_5628());
			out.writeBoolean(active);
			ServerPlayNetworking.send(target, FLASH_CHARGE_PACKET, out);
		}
	}

	public static void broadcastPulseGlow(class_3222 player, boolean active) {
		for (class_3222 target : player.method_51469().method_18456()) {
			class_2540 out = PacketByteBufs.create();
			out.method_10804(player.method_5628());
			out.writeBoolean(active);
			ServerPlayNetworking.send(target, PULSE_GLOW_PACKET, out);
		}
	}

	/**
	 * The player flash carries no entity id, whereas broadcastMobFlash prefixes one and uses
	 * MOB_FLASH_PACKET; the payload is start, end, closest approach, radius, then charge.
	 */
	public static void broadcastFlash(class_3218 world, class_243 start, class_243 end, double closestApproach,
			double radius, float charge) {
		for (class_3222 target : world.method_18456()) {
			class_2540 out = PacketByteBufs.create();
			writeVec(out, start);
			writeVec(out, end);
			out.writeDouble(closestApproach);
			out.writeDouble(radius);
			out.writeFloat(charge);
			ServerPlayNetworking.send(target, FLASH_PACKET, out);
		}
	}

	public static void broadcastMobFlash(class_1309 caster, class_243 start, class_243 end, double closestApproach,
			double radius, float charge) {
		for (class_3222 target : ((class_3218) caster.method_37908()).method_18456()) {
			class_2540 out = PacketByteBufs.create();
			out.method_10804(caster.method_5628());
			writeVec(out, start);
			writeVec(out, end);
			out.writeDouble(closestApproach);
			out.writeDouble(radius);
			out.writeFloat(charge);
			ServerPlayNetworking.send(target, MOB_FLASH_PACKET, out);
		}
	}

	/**
	 * The second vector is named vel here but is passed on as the direction, and whiteBackedGround
	 * defaults to false.
	 */
	public static void broadcastLightBurst(class_3218 world, class_243 pos, class_243 vel, double radius, float power) {
		broadcastLightBurst(world, pos, vel, radius, power, false);
	}

	public static void broadcastLightBurst(class_3218 world, class_243 pos, class_243 dir, double radius, float power,
			boolean whiteBackedGround) {
		for (class_3222 target : world.method_18456()) {
			class_2540 out = PacketByteBufs.create();
			writeVec(out, pos);
			writeVec(out, dir);
			out.writeDouble(radius);
			out.writeFloat(power);
			out.writeBoolean(whiteBackedGround);
			ServerPlayNetworking.send(target, LIGHT_BURST_PACKET, out);
		}
	}

	/**
	 * Mirrors the player overload: whiteBackedGround defaults to false.
	 */
	public static void broadcastMobLightBurst(class_1309 caster, class_243 pos, class_243 dir, double radius, float power) {
		broadcastMobLightBurst(caster, pos, dir, radius, power, false);
	}

	public static void broadcastMobLightBurst(class_1309 caster, class_243 pos, class_243 dir, double radius, float power,
			boolean whiteBackedGround) {
		for (class_3222 target : ((class_3218) caster.method_37908()).method_18456()) {
			class_2540 out = PacketByteBufs.create();
			out.method_10804(caster.method_5628());
			writeVec(out, pos);
			writeVec(out, dir);
			out.writeDouble(radius);
			out.writeFloat(power);
			out.writeBoolean(whiteBackedGround);
			ServerPlayNetworking.send(target, MOB_LIGHT_BURST_PACKET, out);
		}
	}

	/**
	 * The delay is written as a varint after position and radius.
	 */
	public static void broadcastChargedExplosion(class_3218 world, class_243 pos, double radius, int delayTicks) {
		for (class_3222 target : world.method_18456()) {
			class_2540 out = PacketByteBufs.create();
			writeVec(out, pos);
			out.writeDouble(radius);
			out.method_10804(delayTicks);
			ServerPlayNetworking.send(target, CHARGED_EXPLOSION_PACKET, out);
		}
	}

	public static void broadcastMobChargedExplosion(
			class_1309 caster,
			class_243 pos,
			double radius,
			int delayTicks
	) {
		for (class_3222 target : ((class_3218) caster.method_37908()).method_18456()) {
			class_2540 out = PacketByteBufs.create();
			out.method_10804(caster.method_5628());
			writeVec(out, pos);
			out.writeDouble(radius);
			out.method_10804(delayTicks);
			ServerPlayNetworking.send(target, MOB_CHARGED_EXPLOSION_PACKET, out);
		}
	}

	/**
	 * Sent to a single player only. current and cap are clamped to at least 0 and max to at least
	 * 1, so a max of 0 goes out as 1.
	 */
	public static void sendEnergy(class_3222 player, float current, float max, float cap, boolean drained) {
		class_2540 out = PacketByteBufs.create();
		out.writeFloat(Math.max(0.0F, current));
		out.writeFloat(Math.max(1.0F, max));
		out.writeFloat(Math.max(0.0F, cap));
		out.writeBoolean(drained);
		ServerPlayNetworking.send(player, ENERGY_PACKET, out);
	}

	/**
	 * Writes x, y and z as three doubles, 24 bytes in that order; every vector in these packets
	 * uses this layout.
	 */
	private static void writeVec(class_2540 out, class_243 vec) {
		out.writeDouble(vec.field_1352);
		out.writeDouble(vec.field_1351);
		out.writeDouble(vec.field_1350);
	}
}
