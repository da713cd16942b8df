package lorvalin.compoundv.client.effect;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.effect.ScreenShakeNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;

/**
 * Receives screen-shake packets and provides fading camera yaw, pitch and position offsets.
 */
@Environment(EnvType.CLIENT)
public final class ScreenShakeClient {
	/** Current shake intensity. */
	private static float intensity;
	/** Ticks left before the shake completely subsides. */
	private static int ticksRemaining;
	/** Duration used to calculate the current fade-out multiplier. */
	private static int duration;
	/** Ticks since the latest shake started; drives the wave phase. */
	private static int age;

	/** Static facade; instances are not instantiated. */
	private ScreenShakeClient() {
	}

	/** Registers the client-side packet handler and tick hooks. */
	public static void register() {
		// Values are read on the receiving thread and applied on the client thread, so the static
		// state is only touched there.
		ClientPlayNetworking.registerGlobalReceiver(ScreenShakeNetworking.SHAKE_PACKET, (client, handler, buffer, sender) -> {
			float incomingIntensity = buffer.readFloat();
			int incomingTicks = buffer.method_10816();
			client.execute(() -> start(incomingIntensity, incomingTicks));
		});

		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// The countdown and the phase advance only while a shake is active.
			if (ticksRemaining > 0) {
				ticksRemaining--;
				age++;
			}
		});

		// Clearing on disconnect stops a shake from carrying into the next session.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
	}

	/** Returns the yaw offset, faded out over the remaining duration, for the given partial tick. */
	public static float yawOffset(float tickDelta) {
		float preference = VisualEffectsConfig.get().screenshakeMultiplier();
		if (preference <= 0f || ticksRemaining <= 0 || duration <= 0) {
			return 0f;
		}
		float time = age + tickDelta;
		// Fade falls linearly from 1 to 0 as the remaining ticks run out. With duration 20, 10
		// ticks left and a delta of 0.5, fade is 0.475.
		float fade = Math.max(0f, Math.min(1f, (ticksRemaining - tickDelta) / duration));
		return (float) Math.sin(time * 2.35f) * intensity * fade * preference;
	}

	/** Returns the pitch offset, on a wave separate from the yaw one. */
	public static float pitchOffset(float tickDelta) {
		float preference = VisualEffectsConfig.get().screenshakeMultiplier();
		if (preference <= 0f || ticksRemaining <= 0 || duration <= 0) {
			return 0f;
		}
		float time = age + tickDelta;
		float fade = Math.max(0f, Math.min(1f, (ticksRemaining - tickDelta) / duration));
		// Pitch uses cosine at a different rate and 62% amplitude, so it doesn't move in step with
		// yaw.
		return (float) Math.cos(time * 3.15f) * intensity * 0.62f * fade * preference;
	}

	/** Returns a small lateral/vertical camera position offset relative to the given view angles. */
	public static class_243 positionOffset(float tickDelta, float yaw, float pitch) {
		float preference = VisualEffectsConfig.get().screenshakeMultiplier();
		if (preference <= 0f || ticksRemaining <= 0 || duration <= 0) {
			return class_243.field_1353;
		}
		float time = age + tickDelta;
		float fade = Math.max(0f, Math.min(1f, (ticksRemaining - tickDelta) / duration));
		// Position shake is 3.5% of the angular intensity, scaled by fade and preference.
		float amount = intensity * fade * 0.035f * preference;
		float yawRadians = (float) Math.toRadians(yaw);
		float pitchRadians = (float) Math.toRadians(pitch);
		class_243 right = new class_243(
				Math.cos(yawRadians), 0.0, Math.sin(yawRadians));
		class_243 up = new class_243(
				-Math.sin(yawRadians) * Math.sin(pitchRadians),
				Math.cos(pitchRadians),
				Math.cos(yawRadians) * Math.sin(pitchRadians));
		return right.method_1021(Math.sin(time * 4.1f) * amount)
				.method_1019(up.method_1021(Math.cos(time * 5.3f) * amount * 0.65f));
	}

	private static void start(float incomingIntensity, int incomingTicks) {
		if (ticksRemaining <= 0) {
			clear();
		}
		// Overlapping shakes decay the old intensity to 55% and then keep the larger value. For
		// example, 2.0 then 0.8 gives 1.1.
		intensity = Math.max(intensity * 0.55f, incomingIntensity);
		duration = Math.max(duration, incomingTicks);
		// The longer remaining time wins, so a short shake never cuts a longer one short. Age
		// restarts so the wave phase begins anew.
		ticksRemaining = Math.max(ticksRemaining, incomingTicks);
		age = 0;
	}

	private static void clear() {
		intensity = 0f;
		ticksRemaining = 0;
		duration = 0;
		age = 0;
	}
}
