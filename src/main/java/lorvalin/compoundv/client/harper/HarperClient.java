/*
 * Keeps client-side state for the copy_power ability and for countdown timers shown above
 * entities, all of it fed by server packets. Each of the four receivers reads its fields from the
 * buffer and hands plain values to client.execute, so the static fields and both maps are changed
 * only inside those callbacks and the tick and disconnect hooks. The end-of-tick hook counts
 * remainingTicks and cooldownTicks down by one per tick, moves timers from counting down to
 * expired, plays alarms and prunes finished entries. The LAST world-render hook draws what
 * remains, and a disconnect clears everything. A received state of 2 removes an entry instead of
 * storing it.
 */
package lorvalin.compoundv.client.harper;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.ability.AbilityPresentationRegistry;
import lorvalin.compoundv.harper.HarperNetworking;
import lorvalin.compoundv.power.ability.AbilityKey;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class HarperClient {
	/**
	 * Squared 64-block range, compared against squared distances so that no square root is needed.
	 */
	private static final double DISPLAY_RANGE_SQUARED = 64.0 * 64.0;
	/**
	 * Length of the fade that follows expiry, and also the divisor that turns the time left in the
	 * fade into text alpha.
	 */
	private static final int EXPIRED_DISPLAY_TICKS = 100;
	private static final int ALARM_INTERVAL_TICKS = 4;
	private static final float DISPLAY_SCALE = 0.04F;
	/**
	 * Player timers are keyed by UUID. Mob timers are keyed by entity id and are dropped in
	 * tickDisplayStates once that id no longer resolves in the world.
	 */
	private static final Map<UUID, TimerDisplay> DISPLAY_STATES = new HashMap<>();
	private static final Map<Integer, TimerDisplay> MOB_DISPLAY_STATES = new HashMap<>();
	/**
	 * Replaced as a set by each status packet; between packets the tick hook only counts the two
	 * tick fields down toward zero.
	 */
	private static class_2960 copiedPower;
	private static int remainingTicks;
	private static int cooldownTicks;
	private static boolean targetEligible;

	private HarperClient() {
	}

	public static void register() {
		AbilityPresentationRegistry.registerCooldownProvider(AbilityKey.of(TheBoysMod.id("harper"), "copy_power"), HarperClient::cooldownTicks);
		// The fields are read in this fixed order, and the identifier is present only when the
		// leading boolean is true.
		ClientPlayNetworking.registerGlobalReceiver(HarperNetworking.STATUS_PACKET, (client, handler, buffer, responseSender) -> {
			boolean hasCopiedPower = buffer.readBoolean();
			class_2960 copiedPower = hasCopiedPower ? buffer.method_10810() : null;
			int remainingTicks = buffer.method_10816();
			int cooldownTicks = buffer.method_10816();
			client.execute(() -> {
				HarperClient.copiedPower = copiedPower;
				HarperClient.remainingTicks = remainingTicks;
				HarperClient.cooldownTicks = cooldownTicks;
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(HarperNetworking.TARGET_ELIGIBILITY_PACKET, (client, handler, buffer, responseSender) -> {
			boolean eligible = buffer.readBoolean();
			client.execute(() -> targetEligible = eligible);
		});
		ClientPlayNetworking.registerGlobalReceiver(HarperNetworking.DISPLAY_STATUS_PACKET, (client, handler, buffer, responseSender) -> {
			UUID ownerUuid = buffer.method_10790();
			byte state = buffer.readByte();
			long expiresAt = buffer.readLong();
			long fadeUntil = buffer.readLong();
			client.execute(() -> receiveDisplayStatus(client, ownerUuid, state, expiresAt, fadeUntil));
		});
		ClientPlayNetworking.registerGlobalReceiver(HarperNetworking.MOB_DISPLAY_STATUS_PACKET, (client, handler, buffer, responseSender) -> {
			int entityId = buffer.method_10816();
			byte state = buffer.readByte();
			long expiresAt = buffer.readLong();
			long fadeUntil = buffer.readLong();
			client.execute(() -> receiveMobDisplayStatus(entityId, state, expiresAt, fadeUntil));
		});
		// The countdowns stop at zero and never go negative.
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (remainingTicks > 0) {
				remainingTicks--;
			}
			if (cooldownTicks > 0) {
				cooldownTicks--;
			}
			tickDisplayStates(client);
		});
		WorldRenderEvents.LAST.register(HarperClient::renderDisplayTimers);
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetAll());
	}

	public static class_2960 copiedPower() {
		return copiedPower;
	}

	public static int remainingTicks() {
		return remainingTicks;
	}

	public static int cooldownTicks() {
		return cooldownTicks;
	}

	public static boolean hasEligibleCopyTarget() {
		return targetEligible;
	}

	/**
	 * Clears only the ability fields; resetAll also empties both timer maps.
	 */
	public static void reset() {
		copiedPower = null;
		remainingTicks = 0;
		cooldownTicks = 0;
		targetEligible = false;
	}

	/**
	 * Fading ends at expiresAt + 100 when expiresAt is positive, otherwise at the received
	 * fadeUntil, and the later of the two values is kept. For example, expiresAt 1000 with
	 * fadeUntil 0 gives 1100. nextAlarmTick starts at the current world time, so the first alarm
	 * plays on the first tick after the timer becomes expired.
	 */
	private static void receiveDisplayStatus(class_310 client, UUID ownerUuid, byte state, long expiresAt, long fadeUntil) {
		if (state == 2) {
			DISPLAY_STATES.remove(ownerUuid);
			return;
		}
		long safeFadeUntil = expiresAt > 0L ? expiresAt + EXPIRED_DISPLAY_TICKS : fadeUntil;
		TimerDisplay display = new TimerDisplay(state, expiresAt, Math.max(fadeUntil, safeFadeUntil));
		display.nextAlarmTick = client.field_1687 == null ? 0L : client.field_1687.method_8510();
		DISPLAY_STATES.put(ownerUuid, display);
	}

	/**
	 * Has no positive-expiresAt guard, so expiresAt 0 gives a fade end of at least 100. Mob timers
	 * never play alarms.
	 */
	private static void receiveMobDisplayStatus(int entityId, byte state, long expiresAt, long fadeUntil) {
		if (state == 2) {
			MOB_DISPLAY_STATES.remove(entityId);
			return;
		}
		MOB_DISPLAY_STATES.put(entityId, new TimerDisplay(state, expiresAt, Math.max(fadeUntil, expiresAt + EXPIRED_DISPLAY_TICKS)));
	}

	/**
	 * Nothing happens without a world and a local player.
	 */
	private static void tickDisplayStates(class_310 client) {
		if (client.field_1687 == null || client.field_1724 == null) {
			return;
		}
		long time = client.field_1687.method_8510();
		DISPLAY_STATES.entrySet().removeIf(entry -> {
			TimerDisplay display = entry.getValue();
			// The timer switches to expired once the world time reaches expiresAt, and the alarm
			// fires on that same tick. An entry is removed once the time reaches a positive
			// fadeUntil, and that check comes before the alarm, so no sound plays on the removal
			// tick. For example, expiry at 1000 sounds at 1000, 1004, and so on up to 1096, and
			// the entry is removed at 1100.
			if (display.state == 0 && time >= display.expiresAt) {
				display.state = 1;
				display.fadeUntil = Math.max(display.fadeUntil, display.expiresAt + EXPIRED_DISPLAY_TICKS);
				display.nextAlarmTick = time;
			}
			if (display.fadeUntil > 0L && time >= display.fadeUntil) {
				return true;
			}
			// The sound plays at the owner only if the owner is found, alive and within range of
			// the local player. nextAlarmTick advances either way, so the player search runs at
			// most once every four ticks.
			if (display.state == 1 && time >= display.nextAlarmTick) {
				class_742 owner = findPlayer(client, entry.getKey());
				if (owner != null && owner.method_5805() && client.field_1724.method_5858(owner) <= DISPLAY_RANGE_SQUARED) {
					client.field_1687.method_43128(client.field_1724, owner.method_23317(), owner.method_23318(), owner.method_23321(), class_3417.field_14622.comp_349(), class_3419.field_15248, 2.0f, 0.55f);
				}
				display.nextAlarmTick = time + ALARM_INTERVAL_TICKS;
			}
			return false;
		});
		MOB_DISPLAY_STATES.entrySet().removeIf(entry -> {
			TimerDisplay display = entry.getValue();
			if (display.state == 0 && time >= display.expiresAt) {
				display.state = 1;
				display.fadeUntil = Math.max(display.fadeUntil, display.expiresAt + EXPIRED_DISPLAY_TICKS);
			}
			// A mob timer also goes away as soon as its entity id no longer resolves in the world.
			return (display.fadeUntil > 0L && time >= display.fadeUntil) || client.field_1687.method_8469(entry.getKey()) == null;
		});
	}

	private static void renderDisplayTimers(WorldRenderContext context) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null || client.field_1724 == null || client.field_1690.field_1842 || (DISPLAY_STATES.isEmpty() && MOB_DISPLAY_STATES.isEmpty())) {
			return;
		}
		class_4597 provider = context.consumers();
		if (provider == null) {
			return;
		}
		class_4587 matrices = context.matrixStack();
		class_243 camera = context.camera().method_19326();
		double renderTime = client.field_1687.method_8510() + context.tickDelta();
		for (class_742 player : client.field_1687.method_18456()) {
			TimerDisplay display = DISPLAY_STATES.get(player.method_5667());
			if (display == null || !player.method_5805() || player.method_5707(camera) > DISPLAY_RANGE_SQUARED) {
				continue;
			}
			// The local player's own timer is skipped whenever method_31044().method_31034() is
			// true.
			if (player == client.field_1724 && client.field_1690.method_31044().method_31034()) {
				continue;
			}
			renderDisplayTimer(client, player, display, matrices, provider, camera, context.tickDelta(), renderTime);
		}
		for (Map.Entry<Integer, TimerDisplay> entry : MOB_DISPLAY_STATES.entrySet()) {
			class_1297 entity = client.field_1687.method_8469(entry.getKey());
			if (!(entity instanceof class_1309 living) || !living.method_5805() || living.method_5707(camera) > DISPLAY_RANGE_SQUARED) {
				continue;
			}
			renderDisplayTimer(client, living, entry.getValue(), matrices, provider, camera, context.tickDelta(), renderTime);
		}
	}

	private static void renderDisplayTimer(class_310 client, class_1309 entity, TimerDisplay display, class_4587 matrices, class_4597 provider, class_243 camera, float tickDelta, double renderTime) {
		// A timer is active only while counting down and before expiresAt at partial-tick
		// precision; after that it draws only until fadeUntil.
		boolean active = display.state == 0 && renderTime < display.expiresAt;
		if (!active && (display.fadeUntil <= 0L || renderTime >= display.fadeUntil)) {
			return;
		}
		// During the fade, alpha falls linearly over 100 ticks; for example, fadeUntil 1100 at
		// renderTime 1050 gives 0.5.
		float alpha = active ? 1.0F : (float) class_3532.method_15350((display.fadeUntil - renderTime) / EXPIRED_DISPLAY_TICKS, 0.0D, 1.0D);
		// one tick is five hundredths of a second
		long hundredths = active ? Math.max(0L, (long) Math.ceil((display.expiresAt - renderTime) * 5.0D)) : 0L;
		// Rounding up keeps zero from showing until time has actually run out. For example, 37.3
		// ticks left gives ceil(186.5) = 187, which prints as 0:01.87. Once the timer expires, the
		// text is frozen at zero.
		class_2561 text = class_2561.method_43470(" " + formatTime(hundredths) + " ");
		class_327 renderer = client.field_1772;
		int width = renderer.method_27525(text);
		int textAlpha = class_3532.method_15340(Math.round(255.0F * alpha), 0, 255);
		int backgroundAlpha = class_3532.method_15340(Math.round((active ? 208.0F : 235.0F) * alpha), 0, 255);
		// An active timer uses opaque white text on a dark background. A fading timer uses black
		// text and a red background, both scaled by alpha. The see-through pass never drops below
		// 4 alpha.
		int color = active ? 0xFFFFFFFF : textAlpha << 24;
		int backgroundTint = active ? 0xD0000000 : (backgroundAlpha << 24) | 0xFF0000;
		int seeThroughColor = (Math.max(4, Math.round(0x20 * alpha)) << 24) | 0xFFFFFF;
		// Interpolates between the previous and current tick positions, then subtracts the camera
		// position so the matrix works relative to the camera; the text sits 0.55 above
		// method_51152().
		double x = class_3532.method_16436(tickDelta, entity.field_6014, entity.method_23317()) - camera.field_1352;
		double y = class_3532.method_16436(tickDelta, entity.field_6036, entity.method_23318()) - camera.field_1351 + entity.method_51152() + 0.55D;
		double z = class_3532.method_16436(tickDelta, entity.field_5969, entity.method_23321()) - camera.field_1350;
		// The push is paired with the pop below, so the translate, rotation and negative scale
		// apply only to this label.
		matrices.method_22903();
		matrices.method_22904(x, y, z);
		matrices.method_22907(client.field_1773.method_19418().method_23767());
		matrices.method_22905(-DISPLAY_SCALE, -DISPLAY_SCALE, DISPLAY_SCALE);
		// Draws the text twice with the same matrix: the first pass uses the see-through colour
		// and carries the background, and the second pass draws the main colour with no
		// background.
		renderer.method_30882(text, -width / 2.0F, 0, seeThroughColor, false, matrices.method_23760().method_23761(), provider, class_327.class_6415.field_33994, backgroundTint, 0xF000F0);
		renderer.method_30882(text, -width / 2.0F, 0, color, false, matrices.method_23760().method_23761(), provider, class_327.class_6415.field_33993, 0, 0xF000F0);
		matrices.method_22909();
	}

	/**
	 * For example, 12345 hundredths gives 2 minutes, 123 % 60 = 3 seconds and a fraction of 45,
	 * printed as 2:03.45. Locale.ROOT keeps the output the same in every locale.
	 */
	private static String formatTime(long hundredths) {
		long minutes = hundredths / 6000L;
		long seconds = hundredths / 100L % 60L;
		long fraction = hundredths % 100L;
		return String.format(Locale.ROOT, "%d:%02d.%02d", minutes, seconds, fraction);
	}

	/**
	 * Scans the world's players linearly and returns null when there is no world or no player
	 * matches.
	 */
	private static class_742 findPlayer(class_310 client, UUID uuid) {
		if (client.field_1687 == null) {
			return null;
		}
		for (class_742 player : client.field_1687.method_18456()) {
			if (player.method_5667().equals(uuid)) {
				return player;
			}
		}
		return null;
	}

	private static void resetAll() {
		reset();
		DISPLAY_STATES.clear();
		MOB_DISPLAY_STATES.clear();
	}

	/**
	 * state only ever moves from 0 to 1 on the client. fadeUntil only grows, through Math.max.
	 * nextAlarmTick is used for player timers only.
	 */
	@Environment(EnvType.CLIENT)
	private static final class TimerDisplay {
		// 0 = counting down, 1 = expired
		private byte state;
		private final long expiresAt;
		private long fadeUntil;
		private long nextAlarmTick;

		private TimerDisplay(byte state, long expiresAt, long fadeUntil) {
			this.state = state;
			this.expiresAt = expiresAt;
			this.fadeUntil = fadeUntil;
		}
	}
}
