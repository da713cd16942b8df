/*
 * Spawns blood particle effects described by server packets. Each packet's fields are read in a
 * fixed order, an unknown type index drops the packet, and the spawn is handed to the client
 * thread with the caster entity looked up there. spawn applies the blood toggle and particle
 * multiplier, seeds a Random from the packet, and dispatches to one of five emitters. All of them
 * funnel into add. spawnTinyFragment is a separate public entry point that emits one scaled
 * particle.
 */
package lorvalin.compoundv.client.effect;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.effect.PhysicalBloodEffectType;
import lorvalin.compoundv.effect.PhysicalBloodEffects;

import java.util.Random;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2246;
import net.minecraft.class_2388;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_703;

/**
 * Client receiver for server-sent blood particle effects.
 *
 * <p>Each effect uses a local Random seeded from the packet.</p>
 */
@Environment(EnvType.CLIENT)
public final class PhysicalBloodEffectClient {
	/**
	 * Shared by every emitter: a class_2388 built from class_2398.field_11217 and the default
	 * state of class_2246.field_10002.
	 */
	private static final class_2388 BLOOD = new class_2388(
			class_2398.field_11217,
			class_2246.field_10002.method_9564()
	);

	/** Static facade; rendered particles own their lifecycles. */
	private PhysicalBloodEffectClient() {
	}

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(PhysicalBloodEffects.EFFECT_PACKET, (client, handler, buffer, sender) -> {
			// Every field is read before the type check, in the same order the sender writes them.
			int typeIndex = buffer.readUnsignedByte();
			int casterEntityId = buffer.readInt();
			class_243 origin = readVec(buffer);
			class_243 direction = readVec(buffer);
			float width = buffer.readFloat();
			float height = buffer.readFloat();
			float strength = buffer.readFloat();
			int count = buffer.method_10816();
			long seed = buffer.readLong();
			// An out-of-range type index is dropped silently rather than throwing.
			if (typeIndex < 0 || typeIndex >= PhysicalBloodEffectType.values().length) {
				return;
			}
			PhysicalBloodEffectType type = PhysicalBloodEffectType.values()[typeIndex];
			// The packet values are captured and run through client.execute. The world and caster
			// are read when that task runs, not when the packet arrives.
			client.execute(() -> spawn(client.field_1687, type, resolveLivingEntity(client, casterEntityId), origin, direction, width, height, strength, count, seed));
		});
	}

	private static void spawn(
			class_638 world,
			PhysicalBloodEffectType type,
			class_1309 caster,
			class_243 origin,
			class_243 direction,
			float width,
			float height,
			float strength,
			int requestedCount,
			long seed
	) {
		if (world == null || !VisualEffectsConfig.get().blood) {
			return;
		}
		// Scales the requested count by the user multiplier, for example 40 * 0.5 = 20. A
		// multiplier of 0 rounds to 0, and the next check returns.
		int count = Math.round(requestedCount * VisualEffectsConfig.get().particleMultiplier());
		if (count <= 0) {
			return;
		}
		// Seeding from the packet makes every offset and velocity repeat for the same seed and
		// count.
		Random random = new Random(seed);
		switch (type) {
			case MOUTH_JET -> spawnMouthJet(world, random, origin, direction, strength, count);
			// These two types share one emitter, and both mark their particles as important.
			case GORE_BURST, TARGET_RUPTURE -> spawnBodyImpulse(world, random, origin, width, height, strength, count, true);
			case TENDRIL_SHATTER -> spawnTendrilShatter(world, random, origin, direction, count);
			case SHARD_ASSEMBLY -> spawnShardAssembly(world, random, caster, origin, direction, count);
			case SHARD_SHATTER -> spawnShardShatter(world, random, origin, count);
		}
	}

	/** Emits a narrow nine-degree cone of particles along the given direction. */
	private static void spawnMouthJet(class_638 world, Random random, class_243 origin, class_243 rawDirection, float strength, int count) {
		// Builds a frame of forward, right and up around the jet. If forward points straight up,
		// the cross product is near zero and right falls back to +X.
		class_243 forward = normalized(rawDirection, new class_243(0, 0, 1));
		class_243 right = normalized(forward.method_1036(new class_243(0, 1, 0)), new class_243(1, 0, 0));
		class_243 up = normalized(right.method_1036(forward), new class_243(0, 1, 0));
		double maximumAngle = 9.0;
		// tan(9°) is about 0.158, so a sideways offset of at most that per unit of forward keeps
		// each direction within 9 degrees.
		double tangent = Math.tan(Math.toRadians(maximumAngle));
		// A strength of 1.5 or more picks the faster band of 0.55 to 0.95 instead of 0.35 to 0.65.
		double speedStart = strength >= 1.5f ? 0.55 : 0.35;
		double speedEnd = strength >= 1.5f ? 0.95 : 0.65;
		for (int i = 0; i < count; i++) {
			double angle = random.nextDouble() * Math.PI * 2.0;
			// Square root spreads the offsets evenly over the cone's cross-section.
			double offset = Math.sqrt(random.nextDouble()) * tangent;
			class_243 velocityDirection = forward.method_1019(right.method_1021(Math.cos(angle) * offset)).method_1019(up.method_1021(Math.sin(angle) * offset));
			velocityDirection = normalized(velocityDirection, forward);
			double speed = lerp(speedStart, speedEnd, random.nextDouble());
			// Small Gaussian jitter with a standard deviation of 0.018 so the particles do not all
			// start at one point.
			class_243 origin2 = origin.method_1031(random.nextGaussian() * 0.018, random.nextGaussian() * 0.018, random.nextGaussian() * 0.018);
			add(world, true, origin2, velocityDirection.method_1021(speed));
		}
	}

	/** Spreads particles through the body's box and mixes three radial/upward velocity profiles. */
	private static void spawnBodyImpulse(class_638 world, Random random, class_243 base, float width, float height, float strength, int count, boolean important) {
		// The box spans 0.46 of the width on each side (a width of 0.6 gives 0.276) and 3% to 97%
		// of the height. The minimums keep a zero-sized body from collapsing to a point.
		double horizontalRadius = Math.max(0.05, width * 0.46);
		double h = Math.max(0.1, height);
		for (int i = 0; i < count; i++) {
			double ox = lerp(-horizontalRadius, horizontalRadius, random.nextDouble());
			double oz = lerp(-horizontalRadius, horizontalRadius, random.nextDouble());
			double oy = lerp(h * 0.03, h * 0.97, random.nextDouble());
			class_243 position = base.method_1031(ox, oy, oz);
			// Pushes outward from the body's centre line; a particle exactly on the centre gets a
			// random horizontal direction.
			class_243 radial = normalized(new class_243(ox, 0, oz), horizontal(random));
			double choice = random.nextDouble();
			class_243 velocity;
			// About 45% fly mostly outward, 40% mostly upward (the else-if below) and 15% in
			// between. Every band is multiplied by strength.
			if (choice < 0.45) {
				velocity = radial.method_1021(lerp(0.34, 0.72, random.nextDouble()) * strength).method_1031(0, lerp(0.1, 0.28, random.nextDouble()) * strength, 0);
			} else if (choice < 0.85) {
				velocity = radial.method_1021(lerp(0.10, 0.34, random.nextDouble()) * strength).method_1031(0, lerp(0.45, 0.88, random.nextDouble()) * strength, 0);
			} else {
				velocity = radial.method_1021(lerp(0.28, 0.58, random.nextDouble()) * strength).method_1031(0, lerp(0.18, 0.46, random.nextDouble()) * strength, 0);
			}
			add(world, important, position, velocity);
		}
	}

	/** Scatters particles along the tendril path with small horizontal and vertical drift. */
	private static void spawnTendrilShatter(class_638 world, Random random, class_243 base, class_243 direction, int count) {
		for (int i = 0; i < count; i++) {
			// direction is not normalized, so the spawn point falls anywhere from base to base +
			// direction.
			class_243 position = base.method_1019(direction.method_1021(random.nextDouble())).method_1031(
					random.nextGaussian() * 0.025,
					random.nextGaussian() * 0.025,
					random.nextGaussian() * 0.025
			);
			// The vertical part ranges from -0.04 to 0.20, so some particles start falling at
			// once.
			class_243 velocity = horizontal(random).method_1021(lerp(0.06, 0.20, random.nextDouble()))
					.method_1031(0, lerp(-0.04, 0.20, random.nextDouble()), 0);
			add(world, true, position, velocity);
		}
	}

	/** Drifts particles along the given direction; falls back to the caster's body when the origin isn't finite. */
	private static void spawnShardAssembly(class_638 world, Random random, class_1309 caster, class_243 origin, class_243 direction, int count) {
		// Only applies when a caster was resolved and the origin has a non-finite component. The
		// new origin is the caster's position lifted by 0.62 times caster.method_17682().
		if (caster != null && !isFinite(origin)) {
			origin = caster.method_19538().method_1031(0, caster.method_17682() * 0.62, 0);
		}
		// A near-zero direction falls back to class_243.field_1353.
		class_243 inward = normalized(direction, class_243.field_1353);
		for (int i = 0; i < count; i++) {
			class_243 position = origin.method_1031(random.nextGaussian() * 0.018, random.nextGaussian() * 0.018, random.nextGaussian() * 0.018);
			class_243 velocity = inward.method_1021(lerp(0.055, 0.095, random.nextDouble()))
					.method_1019(horizontal(random).method_1021(0.012));
			// These particles take the non-important path in add.
			add(world, false, position, velocity);
		}
	}

	private static void spawnShardShatter(class_638 world, Random random, class_243 origin, int count) {
		for (int i = 0; i < count; i++) {
			// y is drawn from -0.2 to 1.2, so most shards head upward. A near-zero sample falls
			// back to straight up.
			class_243 direction = normalized(new class_243(
					random.nextDouble() * 2 - 1,
					random.nextDouble() * 1.4 - 0.2,
					random.nextDouble() * 2 - 1
			), new class_243(0, 1, 0));
			add(world, true, origin.method_1031(random.nextGaussian() * 0.035, random.nextGaussian() * 0.035, random.nextGaussian() * 0.035),
					direction.method_1021(lerp(0.10, 0.30, random.nextDouble())));
		}
	}

	private static void add(class_638 world, boolean important, class_243 position, class_243 velocity) {
		// Non-important particles go through world.method_8406, with the velocity multiplied by 10
		// on this path only.
		if (!important) {
			world.method_8406(BLOOD, position.field_1352, position.field_1351, position.field_1350, velocity.field_1352 * 10.0, velocity.field_1351 * 10.0, velocity.field_1350 * 10.0);
			return;
		}
		// Important particles go straight to the particle manager and get their velocity set exactly.
		class_703 particle = class_310.method_1551().field_1713.method_3056(
				BLOOD,
				position.field_1352, position.field_1351, position.field_1350,
				velocity.field_1352, velocity.field_1351, velocity.field_1350
		);
		if (particle != null) {
			particle.method_34753(velocity.field_1352, velocity.field_1351, velocity.field_1350);
		}
	}

	/** Emits a single blood fragment with an adjustable scale. */
	public static void spawnTinyFragment(class_638 world, class_243 position, class_243 velocity, float scaleMultiplier) {
		if (world == null || !VisualEffectsConfig.get().blood) {
			return;
		}
		class_703 particle = class_310.method_1551().field_1713.method_3056(
				BLOOD,
				position.field_1352, position.field_1351, position.field_1350,
				velocity.field_1352, velocity.field_1351, velocity.field_1350
		);
		if (particle != null) {
			particle.method_34753(velocity.field_1352, velocity.field_1351, velocity.field_1350);
			// Scale is held at 0.1 or more, so zero or negative multipliers still give a visible
			// fragment.
			particle.method_3087(Math.max(0.1f, scaleMultiplier));
		}
	}

	/**
	 * Unit vector at a uniformly random angle in the horizontal plane.
	 */
	private static class_243 horizontal(Random random) {
		double angle = random.nextDouble() * Math.PI * 2.0;
		return new class_243(Math.cos(angle), 0, Math.sin(angle));
	}

	private static class_243 normalized(class_243 value, class_243 fallback) {
		// A squared length below 1.0e-8, which is a length below 1.0e-4, uses the fallback, so
		// normalizing never divides by near zero.
		return value.method_1027() < 1.0e-8 ? fallback : value.method_1029();
	}

	private static double lerp(double start, double end, double alpha) {
		return start + (end - start) * alpha;
	}

	private static class_243 readVec(class_2540 buffer) {
		return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static class_1309 resolveLivingEntity(class_310 client, int entityId) {
		// A negative id means no caster. An id that is missing or names a non-living entity also
		// yields null.
		if (client.field_1687 == null || entityId < 0) {
			return null;
		}
		class_1297 entity = client.field_1687.method_8469(entityId);
		return entity instanceof class_1309 living ? living : null;
	}

	/**
	 * A null vector counts as not finite.
	 */
	private static boolean isFinite(class_243 value) {
		return value != null
				&& Double.isFinite(value.field_1352)
				&& Double.isFinite(value.field_1351)
				&& Double.isFinite(value.field_1350);
	}
}
