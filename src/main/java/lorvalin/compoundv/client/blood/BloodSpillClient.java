/*
 * Keeps a client-side map of blood spills keyed by id, filled from sync packets and pruned by
 * removal packets, then advances and draws them. A sync packet either replaces the whole map (full
 * snapshot) or updates and adds individual spills. Both packet handlers parse inside the receiver
 * callback and hand the map change to client.execute, so SPILLS is changed on the client thread,
 * as tick and render are. At the end of each client tick, every spill that SandevistanClient lets
 * advance ages by one, is dropped at age 300, and moves by its state: it falls under gravity and
 * drag, or homes toward an entity-derived target. At the end of world rendering all spills go into
 * one quad batch, drawn as surface stains when STUCK and as camera-facing drops otherwise, and
 * fade over their last FADE_TICKS ticks. The map is cleared on disconnect and whenever no world is
 * loaded.
 */
package lorvalin.compoundv.client.blood;

import lorvalin.compoundv.blood.BloodManipulationConfig;
import lorvalin.compoundv.blood.BloodManipulationNetworking;
import lorvalin.compoundv.blood.BloodSpillState;
import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.render.BeamRenderLayers;
import lorvalin.compoundv.client.speed.SandevistanClient;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.minecraft.class_1058;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1921;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_310;
import net.minecraft.class_3532;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_761;

import org.joml.Matrix4f;

/** Simulates and renders server-synchronized blood spills on the client. */
@Environment(EnvType.CLIENT)
public final class BloodSpillClient {
	/**
	 * Downward speed added to an airborne spill's velocity each advanced tick, before DRAG scales
	 * the whole velocity.
	 */
	private static final double GRAVITY = 0.045D;
	private static final double DRAG = 0.98D;
	/**
	 * A homing spill within this distance of its target snaps onto it rather than stepping.
	 */
	private static final double ARRIVAL_DISTANCE = 0.34D;
	private static final int FADE_TICKS = 20;
	/**
	 * Distance a stain is lifted along its surface normal so it does not lie exactly in the block
	 * face.
	 */
	private static final double SURFACE_OFFSET = 0.025D;
	/**
	 * Insertion-ordered map from spill id to its client state. Every method here uses it, and it
	 * is only replaced wholesale by full snapshots, disconnect or a missing world.
	 */
	private static final Map<Long, ClientSpill> SPILLS = new LinkedHashMap<>();

	private BloodSpillClient() {
	}

	public static void register() {
		ClientPlayNetworking.registerGlobalReceiver(BloodManipulationNetworking.BLOOD_SPILL_SYNC_PACKET, (client, handler, buffer, sender) -> {
			boolean fullSnapshot = buffer.readBoolean();
			// The count is clamped to 0..16384 before the list is sized, so a negative or huge
			// varint cannot allocate an oversized list.
			int count = class_3532.method_15340(buffer.method_10816(), 0, 16_384);
			List<NetworkSpill> spills = new ArrayList<>(count);
			for (int index = 0; index < count; index++) {
				// Fields are read in the wire order of NetworkSpill, and the order must match what
				// the server writes or every later field is misread.
				spills.add(new NetworkSpill(
					buffer.readLong(),
					readVec(buffer),
					readVec(buffer),
					readVec(buffer),
					BloodSpillState.fromOrdinal(buffer.readUnsignedByte()),
					buffer.method_10816(),
					buffer.method_10816(),
					buffer.readInt(),
					buffer.readInt(),
					readVec(buffer),
					buffer.readBoolean(),
					buffer.readDouble(),
					buffer.readLong()
				));
			}
			client.execute(() -> accept(fullSnapshot, spills));
		});
		ClientPlayNetworking.registerGlobalReceiver(BloodManipulationNetworking.BLOOD_SPILL_REMOVE_PACKET, (client, handler, buffer, sender) -> {
			int count = class_3532.method_15340(buffer.method_10816(), 0, 16_384);
			List<Long> ids = new ArrayList<>(count);
			for (int index = 0; index < count; index++) {
				ids.add(buffer.readLong());
			}
			client.execute(() -> ids.forEach(SPILLS::remove));
		});
		ClientTickEvents.END_CLIENT_TICK.register(BloodSpillClient::tick);
		WorldRenderEvents.LAST.register(context -> render(
			context.tickDelta(),
			context.camera().method_19326(),
			context.matrixStack().method_23760().method_23761(),
			context.consumers()
		));
		// Dropping spills on disconnect keeps a new session from showing spills of the old one.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> SPILLS.clear());
	}

	/**
	 * On a full snapshot the map is emptied first, so spills absent from the snapshot vanish.
	 * Known ids are updated in place, which keeps their previous position for interpolation, and
	 * unknown ids are added.
	 */
	private static void accept(boolean fullSnapshot, List<NetworkSpill> spills) {
		if (fullSnapshot) {
			SPILLS.clear();
		}
		for (NetworkSpill spill : spills) {
			ClientSpill previous = SPILLS.get(spill.id);
			if (previous == null) {
				SPILLS.put(spill.id, new ClientSpill(spill));
				continue;
			}
			previous.apply(spill);
		}
	}

	/**
	 * A spill that SandevistanClient does not let advance at its x/z is frozen: age, stateTicks
	 * and previousPosition stay unchanged, so it neither expires nor moves.
	 */
	private static void tick(class_310 client) {
		if (client.field_1687 == null) {
			SPILLS.clear();
			return;
		}
		var iterator = SPILLS.values().iterator();
		while (iterator.hasNext()) {
			ClientSpill spill = iterator.next();
			if (!SandevistanClient.shouldAdvanceAt(spill.position.field_1352, spill.position.field_1350)) {
				continue;
			}
			// previousPosition is saved before any movement so render can interpolate from it
			// across the tick.
			spill.previousPosition = spill.position;
			spill.age++;
			spill.stateTicks++;
			// Spills live at most 300 advanced ticks, and render's fade reaches zero at the same
			// age.
			if (spill.age >= 300) {
				iterator.remove();
				continue;
			}

			switch (spill.state) {
				case AIRBORNE -> {
					// Velocity first gains -GRAVITY on y and then is scaled by DRAG. For example,
					// (0, 0, 0) becomes (0, -0.0441, 0) after one tick.
					spill.velocity = spill.velocity.method_1031(0.0D, -GRAVITY, 0.0D).method_1021(DRAG);
					spill.position = spill.position.method_1019(spill.velocity);
				}
				case PLAYER_ATTRACTING -> {
					// The target is re-resolved every tick, so the spill follows a moving entity.
					// If the entity cannot be resolved, the last targetPosition is kept.
					class_1309 player = resolveLivingEntity(client, spill.targetEntityId);
					if (player instanceof class_1308 orbEntity) {
						BloodManipulationConfig config = BloodManipulationConfig.current();
						spill.targetPosition = BloodPiercingClient.getVisualOrbAnchor(
							orbEntity,
							1.0F,
							config.piercingBloodOrbForwardOffset,
							config.piercingBloodOrbHeightFraction
						);
					} else if (player != null) {
						// Entities that are not class_1308 are aimed at 62% of their height above
						// their position.
						spill.targetPosition = player.method_19538().method_1031(0.0D, player.method_17682() * 0.62D, 0.0D);
					}
					moveTowards(spill, spill.targetPosition);
				}
				case ABILITY_ATTRACTING -> {
					class_1309 caster = resolveLivingEntity(client, spill.casterEntityId);
					// Unlike PLAYER_ATTRACTING, the caster-derived target is only filled in when
					// the synced target is near zero (squared length below 1e-8). A nonzero server
					// target is kept as sent.
					if (caster != null && spill.targetPosition.method_1027() < 1.0E-8D) {
						BloodManipulationConfig config = BloodManipulationConfig.current();
						spill.targetPosition = caster instanceof class_1308 mob
							? BloodPiercingClient.getVisualOrbAnchor(
								mob,
								1.0F,
								config.piercingBloodOrbForwardOffset,
								config.piercingBloodOrbHeightFraction
							)
							: caster.method_19538().method_1031(0.0D, caster.method_17682() * 0.62D, 0.0D);
					}
					moveTowards(spill, spill.targetPosition);
				}
				// Other states, STUCK among them, do not move but still age toward removal.
				default -> {
				}
			}
		}
	}

	private static class_1309 resolveLivingEntity(class_310 client, int entityId) {
		// A negative id means no entity and yields null without a world lookup. A non-living
		// entity with that id also yields null.
		return client.field_1687 == null || entityId < 0 ? null : client.field_1687.method_8469(entityId) instanceof class_1309 living ? living : null;
	}

	private static void moveTowards(ClientSpill spill, class_243 destination) {
		class_243 toDestination = destination.method_1020(spill.position);
		double distance = toDestination.method_1033();
		if (distance <= ARRIVAL_DISTANCE) {
			spill.position = destination;
			return;
		}
		// The step grows with time in the state and is capped at 0.78. stateTicks 0 gives 0.16,
		// stateTicks 10 gives 0.51, and from stateTicks 18 the step is 0.78.
		double step = Math.min(0.78D, 0.16D + spill.stateTicks * 0.035D);
		// The step is clamped to the remaining distance, so the spill never overshoots, and the
		// offset is scaled to that length.
		spill.position = spill.position.method_1019(toDestination.method_1021(Math.min(step, distance) / distance));
	}

	private static void render(float tickDelta, class_243 camera, Matrix4f matrix, class_4597 consumers) {
		class_310 client = class_310.method_1551();
		if (!VisualEffectsConfig.get().blood || client.field_1687 == null || SPILLS.isEmpty()) {
			return;
		}
		// One sprite is fetched per frame and shared by all spills, and each spill picks its own
		// sub-region of it in uvRegion.
		class_1058 sprite = client.method_1541().method_3351().method_3339(class_2246.field_10002.method_9564());
		class_1921 layer = BeamRenderLayers.bloodDecal();
		// The layer setup and the teardown after drawing bracket the whole batch, and every spill
		// is written into one quad buffer before the single draw at the end.
		layer.method_23516();
		class_289 tessellator = class_289.method_1348();
		class_287 buffer = tessellator.method_1349();
		buffer.method_1328(class_293.class_5596.field_27382, class_290.field_20888);
		for (ClientSpill spill : SPILLS.values()) {
			float spatialTickDelta = SandevistanClient.tickDeltaAt(spill.position.field_1352, spill.position.field_1350, tickDelta);
			// Fading starts at age 280. For example, age 290 with spatialTickDelta 0.5 gives (300
			// - 290 - 0.5) / 20 = 0.475.
			float fade = spill.age >= 300 - FADE_TICKS
				? (300 - spill.age - spatialTickDelta) / FADE_TICKS
				: 1.0F;
			fade = class_3532.method_15363(fade, 0.0F, 1.0F);
			if (fade <= 0.001F) {
				continue;
			}
			// Interpolating between the last two ticked positions with this spill's own tick delta
			// smooths movement between ticks.
			class_243 position = lerp(spill.previousPosition, spill.position, spatialTickDelta);
			// Light is sampled at the block containing the interpolated position.
			int light = class_761.method_23794(client.field_1687, class_2338.method_49638(position));
			UvRegion uv = uvRegion(sprite, spill.seed);
			if (spill.state == BloodSpillState.STUCK) {
				drawStain(matrix, buffer, camera, position, spill.normal, spill, fade, uv, light);
			} else {
				drawMovingDrop(matrix, buffer, camera, position, spill, fade, uv, light);
			}
		}
		tessellator.method_1350();
		layer.method_23518();
	}

	private static void drawMovingDrop(Matrix4f matrix, class_4588 vertices, class_243 camera, class_243 center, ClientSpill spill, float fade, UvRegion uv, int light) {
		// The size grows with the square root of value, clamped to 0.72..1.45. value 1 gives 1,
		// value 4 gives 1.45 and value 0.1 gives 0.72.
		float sizeMultiplier = class_3532.method_15363((float) Math.sqrt(Math.max(0.20D, spill.value)), 0.72F, 1.45F);
		float size = (0.030F + noise(spill.seed) * 0.012F) * sizeMultiplier;
		if (spill.state == BloodSpillState.PLAYER_ATTRACTING || spill.state == BloodSpillState.ABILITY_ATTRACTING) {
			// Homing drops pulse between 0.70 and 1.02 of their size, and the seed offsets the
			// phase so drops do not pulse in step.
			size *= 0.86F + 0.16F * (float) Math.sin((spill.age + spill.seed * 0.01D) * 0.75D);
		}
		// Drops are 1.38 times taller than wide.
		drawBillboard(matrix, vertices, camera, center, size, size * 1.38F, 205, 145, 150, Math.round(235.0F * fade), uv, light);
		if (spill.state == BloodSpillState.PLAYER_ATTRACTING || spill.state == BloodSpillState.ABILITY_ATTRACTING) {
			// The tail sits 15% of the way from the previous tick's position toward the current
			// one. A drop that did not move gives a zero-length ribbon, which drawRibbon skips.
			class_243 tail = lerp(spill.previousPosition, spill.position, 0.15F);
			drawRibbon(matrix, vertices, camera, tail, center, size * 0.48F, 168, 80, 92, Math.round(150.0F * fade), uv, light);
		}
	}

	private static void drawStain(Matrix4f matrix, class_4588 vertices, class_243 camera, class_243 center, class_243 normal, ClientSpill spill, float fade, UvRegion uv, int light) {
		// A near-zero normal falls back to straight up, so the basis below is always defined.
		class_243 safeNormal = normal.method_1027() < 1.0E-8D ? new class_243(0.0D, 1.0D, 0.0D) : normal.method_1029();
		// The reference axis is switched for near-vertical normals so the cross product with the
		// normal does not vanish.
		class_243 reference = Math.abs(safeNormal.field_1351) > 0.85D ? new class_243(1.0D, 0.0D, 0.0D) : new class_243(0.0D, 1.0D, 0.0D);
		class_243 right = safeNormal.method_1036(reference).method_1029();
		class_243 up = right.method_1036(safeNormal).method_1029();
		// The seed is XORed with different constants to draw independent noise values for
		// rotation, aspect and texture region.
		double rotation = noise(spill.seed ^ 0x6A09E667F3BCC909L) * Math.PI * 2.0D;
		class_243 stainRight = right.method_1021(Math.cos(rotation)).method_1019(up.method_1021(Math.sin(rotation)));
		class_243 stainUp = up.method_1021(Math.cos(rotation)).method_1020(right.method_1021(Math.sin(rotation)));
		// Stains grow over their first 7 ticks in the state: stateTicks 0 gives 0.125 and
		// stateTicks 7 or more gives 1.
		float growth = class_3532.method_15363((spill.stateTicks + 1.0F) / 8.0F, 0.0F, 1.0F);
		float sizeMultiplier = class_3532.method_15363((float) Math.sqrt(Math.max(0.20D, spill.value)), 0.78F, 1.50F);
		// The half-width combines a seeded base of 0.043..0.062, the value scale, and the growth
		// factor 0.82..1.12, then doubles.
		float halfWidth = (0.043F + noise(spill.seed) * 0.019F) * sizeMultiplier * (0.82F + growth * 0.30F) * 2.0F;
		// The height is 0.72..1.20 times the width.
		float halfHeight = halfWidth * (0.72F + noise(spill.seed ^ 0xBB67AE8584CAA73BL) * 0.48F);
		drawSurfaceQuad(matrix, vertices, camera, center, safeNormal, stainRight, stainUp, halfWidth, halfHeight, 188, 110, 118, Math.round(225.0F * fade), uv, light);
	}

	private static void drawSurfaceQuad(Matrix4f matrix, class_4588 vertices, class_243 camera, class_243 center, class_243 normal, class_243 right, class_243 up, float halfWidth, float halfHeight, int red, int green, int blue, int alpha, UvRegion uv, int light) {
		// The quad is built relative to the camera, matching the camera-relative positions passed
		// to vertex.
		class_243 origin = center.method_1019(normal.method_1021(SURFACE_OFFSET)).method_1020(camera);
		class_243 r = right.method_1021(halfWidth);
		class_243 u = up.method_1021(halfHeight);
		texturedQuad(matrix, vertices, origin.method_1020(r).method_1019(u), origin.method_1019(r).method_1019(u), origin.method_1019(r).method_1020(u), origin.method_1020(r).method_1020(u), red, green, blue, alpha, uv, light);
	}

	private static void drawBillboard(Matrix4f matrix, class_4588 vertices, class_243 camera, class_243 center, float halfWidth, float halfHeight, int red, int green, int blue, int alpha, UvRegion uv, int light) {
		class_243 toCamera = camera.method_1020(center);
		// A camera exactly at the center gives no facing direction, so nothing is drawn.
		if (toCamera.method_1027() < 1.0E-8D) {
			return;
		}
		// The right axis is perpendicular to both world up and the view direction. When the camera
		// is straight above or below the center, it falls back to the x axis.
		class_243 right = new class_243(0.0D, 1.0D, 0.0D).method_1036(toCamera);
		right = right.method_1027() < 1.0E-8D ? new class_243(1.0D, 0.0D, 0.0D) : right.method_1029();
		class_243 up = toCamera.method_1029().method_1036(right).method_1029();
		class_243 origin = center.method_1020(camera);
		class_243 r = right.method_1021(halfWidth);
		class_243 u = up.method_1021(halfHeight);
		texturedQuad(matrix, vertices, origin.method_1019(r).method_1019(u), origin.method_1020(r).method_1019(u), origin.method_1020(r).method_1020(u), origin.method_1019(r).method_1020(u), red, green, blue, alpha, uv, light);
	}

	private static void drawRibbon(Matrix4f matrix, class_4588 vertices, class_243 camera, class_243 start, class_243 end, float halfWidth, int red, int green, int blue, int alpha, UvRegion uv, int light) {
		class_243 direction = end.method_1020(start);
		if (direction.method_1027() < 1.0E-8D) {
			return;
		}
		// The ribbon's width axis is perpendicular to both its length and the line to the camera,
		// so its face turns toward the viewer.
		class_243 side = direction.method_1036(camera.method_1020(start.method_1019(end).method_1021(0.5D)));
		if (side.method_1027() < 1.0E-8D) {
			return;
		}
		side = side.method_1029().method_1021(halfWidth);
		texturedQuad(matrix, vertices, start.method_1019(side).method_1020(camera), end.method_1019(side).method_1020(camera), end.method_1020(side).method_1020(camera), start.method_1020(side).method_1020(camera), red, green, blue, alpha, uv, light);
	}

	private static void texturedQuad(Matrix4f matrix, class_4588 vertices, class_243 a, class_243 b, class_243 c, class_243 d, int red, int green, int blue, int alpha, UvRegion uv, int light) {
		// The four corners go in the order the quad buffer expects. Corner a gets maxU, so the
		// texture runs right to left from the first corner.
		vertex(matrix, vertices, a, red, green, blue, alpha, uv.maxU, uv.minV, light);
		vertex(matrix, vertices, b, red, green, blue, alpha, uv.minU, uv.minV, light);
		vertex(matrix, vertices, c, red, green, blue, alpha, uv.minU, uv.maxV, light);
		vertex(matrix, vertices, d, red, green, blue, alpha, uv.maxU, uv.maxV, light);
	}

	private static void vertex(Matrix4f matrix, class_4588 vertices, class_243 position, int red, int green, int blue, int alpha, float u, float v, int light) {
		vertices.method_22918(matrix, (float) position.field_1352, (float) position.field_1351, (float) position.field_1350)
			.method_1336(red, green, blue, alpha)
			.method_22913(u, v)
			.method_22916(light)
			.method_1344();
	}

	private static UvRegion uvRegion(class_1058 sprite, long seed) {
		// Each offset is 0..12, and the region spans 4 units from it, so u + 4 and v + 4 never
		// exceed 16.
		int u = Math.min(12, (int) (noise(seed ^ 0x243F6A8885A308D3L) * 13.0F));
		int v = Math.min(12, (int) (noise(seed ^ 0x13198A2E03707344L) * 13.0F));
		return new UvRegion(sprite.method_4580(u), sprite.method_4570(v), sprite.method_4580(u + 4), sprite.method_4570(v + 4));
	}

	private static class_243 readVec(class_2540 buffer) {
		return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static class_243 lerp(class_243 from, class_243 to, float delta) {
		return new class_243(
			class_3532.method_16436(delta, from.field_1352, to.field_1352),
			class_3532.method_16436(delta, from.field_1351, to.field_1351),
			class_3532.method_16436(delta, from.field_1350, to.field_1350)
		);
	}

	private static float noise(long seed) {
		long value = seed;
		// A 64-bit mix step. The low 24 bits divided by 16,777,215 give a float in 0..1 that is
		// the same for the same seed.
		value ^= value >>> 33;
		value *= 0xFF51AFD7ED558CCDL;
		value ^= value >>> 33;
		return (value & 0xFFFFFFL) / 16_777_215.0F;
	}

	@Environment(EnvType.CLIENT)
	private record UvRegion(float minU, float minV, float maxU, float maxV) {
	}

	@Environment(EnvType.CLIENT)
	private static final class ClientSpill {
		/**
		 * Both the id and the seed come from the server and never change, and the seed drives
		 * every per-spill random look.
		 */
		private final long id;
		private final long seed;
		/**
		 * Position at the previous advanced tick or update, the start point of render
		 * interpolation.
		 */
		private class_243 previousPosition;
		private class_243 position;
		private class_243 velocity;
		private class_243 normal;
		/**
		 * Point a homing spill moves toward. It is refreshed from entities in tick, or kept as
		 * synced.
		 */
		private class_243 targetPosition;
		private BloodSpillState state;
		private int age;
		/**
		 * Ticks spent in the current state. It sets homing speed and stain growth, and each sync
		 * resets it to the server's count.
		 */
		private int stateTicks;
		private int targetEntityId;
		private int casterEntityId;
		private double value;

		private ClientSpill(NetworkSpill spill) {
			this.id = spill.id;
			this.seed = spill.seed;
			// Setting position before apply makes apply copy it into previousPosition, so a new
			// spill starts with no interpolation jump.
			this.previousPosition = spill.position;
			this.position = spill.position;
			apply(spill);
		}

		private void apply(NetworkSpill spill) {
			// A sync keeps the client's current position as previousPosition, so the spill slides
			// from where it was drawn to the synced position.
			this.previousPosition = this.position == null ? spill.position : this.position;
			this.position = spill.position;
			this.velocity = spill.velocity;
			this.normal = spill.normal;
			this.state = spill.state;
			this.age = spill.age;
			this.stateTicks = spill.stateTicks;
			this.targetEntityId = spill.targetEntityId;
			this.casterEntityId = spill.casterEntityId;
			this.targetPosition = spill.targetPosition;
			this.value = spill.value;
		}
	}

	/**
	 * Components follow the order in which the sync packet is read.
	 */
	@Environment(EnvType.CLIENT)
	private record NetworkSpill(long id, class_243 position, class_243 velocity, class_243 normal, BloodSpillState state, int age, int stateTicks, int targetEntityId, int casterEntityId, class_243 targetPosition, boolean autoCollect, double value, long seed) {
	}
}
