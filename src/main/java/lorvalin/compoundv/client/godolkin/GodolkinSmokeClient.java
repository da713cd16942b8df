/*
 * Two server packets drive this renderer. Impact packets spawn a seeded smoke burst and, when
 * lingering, also register a cloud; cloud sync packets refresh or remove a cloud by id. Clouds are
 * kept in CLOUDS by UUID with an absolute expiry tick. Each client tick emits particles for every
 * unexpired cloud and drops the expired ones. The class also adds a lingering or normal line to
 * the tooltip of any stack carrying a Godolkin payload.
 */
package lorvalin.compoundv.client.godolkin;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.effect.SeededSmokeEffect;
import lorvalin.compoundv.godolkin.GodolkinNetworking;
import lorvalin.compoundv.godolkin.GodolkinPayload;

import java.util.HashMap;
import java.util.Map;
import java.util.SplittableRandom;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.item.v1.ItemTooltipCallback;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2338;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_3959;
import net.minecraft.class_703;

/**
 * Client-side renderer for Godolkin smoke: seeded impact bursts and synchronized lingering
 * clouds that expire after the remaining lifetime sent by the server.
 */
@Environment(EnvType.CLIENT)
public final class GodolkinSmokeClient {
	/**
	 * Packet handlers defer their writes through client.execute, so the map is changed on the
	 * client thread.
	 */
	private static final Map<UUID, CloudVisual> CLOUDS = new HashMap<>();

	private GodolkinSmokeClient() {
	}

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(GodolkinNetworking.IMPACT_PACKET, (client, handler, buf, responseSender) -> {
			// The read order defines the packet layout; the cloud UUID and lifetime are present
			// only when the lingering flag is set.
			class_243 position = readPosition(buf);
			long seed = buf.readLong();
			float scale = buf.readFloat();
			int smokeColor = buf.readInt();
			boolean lingering = buf.readBoolean();
			UUID cloudId = lingering ? buf.method_10790() : null;
			int lifetime = lingering ? buf.method_10816() : 0;
			// All buffer reads happen before the task is scheduled, and only the decoded values
			// are captured.
			client.execute(() -> {
				SeededSmokeEffect.spawnImpact(client, position, smokeColor, 72, seed, 1.65 * scale);
				if (cloudId != null) {
					updateCloud(client, cloudId, position, seed, lifetime, scale, smokeColor);
				}
			});
		});
		ClientPlayNetworking.registerGlobalReceiver(GodolkinNetworking.CLOUD_SYNC_PACKET, (client, handler, buf, responseSender) -> {
			UUID cloudId = buf.method_10790();
			class_243 position = readPosition(buf);
			long seed = buf.readLong();
			float scale = buf.readFloat();
			int smokeColor = buf.readInt();
			int lifetime = buf.method_10816();
			client.execute(() -> updateCloud(client, cloudId, position, seed, lifetime, scale, smokeColor));
		});

		ClientTickEvents.END_CLIENT_TICK.register(GodolkinSmokeClient::tick);
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> CLOUDS.clear());
		ItemTooltipCallback.EVENT.register((stack, context, lines) -> GodolkinPayload.read(stack).ifPresent(mode -> {
			class_2561 text = class_2561.method_43471(mode.isLingering() ? "tooltip.compoundv.godolkin_firework.lingering" : "tooltip.compoundv.godolkin_firework.normal")
					.method_27692(class_124.field_1080);
			lines.add(text);
		}));
	}

	private static void updateCloud(class_310 client, UUID cloudId, class_243 position, long seed, int lifetime, float scale, int smokeColor) {
		// A lifetime of zero or less, or a missing world, removes the cloud, so a sync carrying
		// lifetime 0 ends it early.
		if (client.field_1687 == null || lifetime <= 0) {
			CLOUDS.remove(cloudId);
			return;
		}
		// The remaining lifetime is turned into an expiry in local world time.
		CLOUDS.put(cloudId, new CloudVisual(position, seed, client.field_1687.method_8510() + lifetime, scale, smokeColor));
	}

	private static void tick(class_310 client) {
		if (client.field_1687 == null || client.field_1724 == null) {
			CLOUDS.clear();
			return;
		}
		long tick = client.field_1687.method_8510();
		// Expired clouds are removed in the same pass that spawns particles for the rest; a cloud
		// stops on the tick equal to expiresAt.
		CLOUDS.entrySet().removeIf(entry -> {
			CloudVisual cloud = entry.getValue();
			if (tick >= cloud.expiresAt()) {
				return true;
			}
			spawnCloudParticles(client, cloud, tick);
			return false;
		});
	}

	private static void spawnCloudParticles(class_310 client, CloudVisual cloud, long tick) {
		float intensity = VisualEffectsConfig.get().particleMultiplier();
		if (intensity <= 0.0F) {
			return;
		}
		// Mixing the cloud seed with the world tick makes each tick's layout repeatable for a
		// given seed and tick, while varying from tick to tick.
		SplittableRandom random = new SplittableRandom(cloud.seed() ^ (tick * 0x9E3779B97F4A7C15L));
		// The color is packed RGB: bits 16 to 23 hold red, 8 to 15 green, and 0 to 7 blue, each
		// scaled to 0..1.
		float red = ((cloud.smokeColor() >> 16) & 0xFF) / 255.0F;
		float green = ((cloud.smokeColor() >> 8) & 0xFF) / 255.0F;
		float blue = (cloud.smokeColor() & 0xFF) / 255.0F;
		// Nine particles per tick at multiplier 1; for example, 0.5 rounds 4.5 up to 5.
		int count = Math.round(9.0F * intensity);
		for (int i = 0; i < count; i++) {
			class_243 direction = randomSphere(random);
			// The cube root of a uniform value spreads points evenly through the ball's volume
			// instead of clustering them at the center; the radius is 4 times the cloud scale.
			double distance = Math.cbrt(random.nextDouble()) * 4.0 * cloud.scale();
			class_243 position = cloud.position().method_1019(direction.method_1021(distance));
			class_2338 blockPosition = class_2338.method_49638(position);
			// Skips points whose block has a non-empty collision shape, so no particle starts
			// inside a solid block.
			if (!client.field_1687.method_8320(blockPosition).method_26220(client.field_1687, blockPosition).method_1110()) {
				continue;
			}
			// A raycast from the cloud center drops points hidden behind blocks. A hit within 0.2
			// blocks of the point (squared distance 0.04) still counts as reachable.
			class_239 obstruction = client.field_1687.method_17742(new class_3959(
					cloud.position(),
					position,
					class_3959.class_3960.field_17558,
					class_3959.class_242.field_1348,
					client.field_1724
			));
			if (obstruction.method_17783() != class_239.class_240.field_1333 && obstruction.method_17784().method_1025(position) > 0.04) {
				continue;
			}
			// Particles at i = 0, 4, 8 and so on use the first particle type.
			class_2394 effect = i % 4 == 0 ? class_2398.field_17430 : class_2398.field_11237;
			class_703 particle = client.field_1713.method_3056(
					effect,
					position.field_1352,
					position.field_1351,
					position.field_1350,
					random.nextDouble(-0.012, 0.012),
					random.nextDouble(0.008, 0.030),
					random.nextDouble(-0.012, 0.012)
			);
			// Only a returned particle is tinted and scaled.
			if (particle != null) {
				// Each particle gets a random shade from 0.62 to 1.0 of the smoke color.
				float shade = (float) random.nextDouble(0.62, 1.0);
				particle.method_3084(red * shade, green * shade, blue * shade);
				particle.method_3087((float) random.nextDouble(1.4, 2.5) * cloud.scale());
			}
		}
	}

	/**
	 * Draws points in the cube until one falls inside the unit ball, then normalizes it for a
	 * uniform direction. Rejecting near-zero points avoids normalizing an almost zero-length
	 * vector.
	 */
	private static class_243 randomSphere(SplittableRandom random) {
		double x;
		double y;
		double z;
		do {
			x = random.nextDouble(-1.0, 1.0);
			y = random.nextDouble(-1.0, 1.0);
			z = random.nextDouble(-1.0, 1.0);
		} while (x * x + y * y + z * z < 0.00001 || x * x + y * y + z * z > 1.0);
		return new class_243(x, y, z).method_1029();
	}

	private static class_243 readPosition(class_2540 buffer) {
		return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	@Environment(EnvType.CLIENT)
	private record CloudVisual(class_243 position, long seed, long expiresAt, float scale, int smokeColor) {
	}
}
