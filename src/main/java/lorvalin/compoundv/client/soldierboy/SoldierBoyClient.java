/*
 * Keeps per-entity laser, charge and release-burst state on the client, filled from server packets
 * and drawn once per frame. Each client tick eases the energy value, refreshes dynamic lights when
 * that mod is loaded, and sends the local use-power state to the server only when it changes. The
 * packet receivers parse their buffers on the receiving thread and then defer every state change
 * to the client thread via client.execute, so the render pass and the tick handler see consistent
 * maps. The world-render pass draws beams, chest glow, discharge rings and release bursts, and it
 * also prunes finished fades and entries whose entity has left the world. Disconnecting clears
 * every map and restores the energy defaults.
 */
package lorvalin.compoundv.client.soldierboy;

import lorvalin.compoundv.client.animation.CompoundVPlayerAnimations;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.render.AbilityBloom;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.render.BeamAimPresentation;
import lorvalin.compoundv.client.render.BeamFlowRibbonRenderer;
import lorvalin.compoundv.client.render.BeamRenderLayers;
import lorvalin.compoundv.client.render.EnergyBeamRenderer;
import lorvalin.compoundv.client.render.FiskBeamExperiment;
import lorvalin.compoundv.client.render.PowerDynamicLighting;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.laser.BeamCoreProfile;
import lorvalin.compoundv.laser.LaserImpactType;
import lorvalin.compoundv.soldierboy.SoldierBoyNetworking;
import lorvalin.compoundv.soldierboy.SoldierBoyOrigins;
import lorvalin.compoundv.soldierboy.SoldierBoySnapshot;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.joml.Matrix4f;

/**
 * Client-only Soldier Boy laser rendering.
 *
 * <p>The server sends the beam origin and target. The client interpolates between those
 * samples and draws the beam, chest glow and release rings.
 */
@Environment(EnvType.CLIENT)
public final class SoldierBoyClient {
	/**
	 * The interpolated blend is the tick delta times this value, clamped to 1, so a beam reaches
	 * the newest server sample by a delta of about 0.29. For example, a delta of 0.2 gives a blend
	 * of 0.7.
	 */
	private static final float LIVE_BEAM_INTERPOLATION_SPEED = 3.5F;
	/**
	 * Release-burst lifetime in visual ticks. Bursts older than this are removed, and the large
	 * ring's phase is age divided by this value.
	 */
	private static final int FIRE_BURST_TICKS = 18;
	/**
	 * Fade length in visual ticks: fadeScale is 1 minus elapsed/20, so 10 ticks into a fade the
	 * beam is at half size.
	 */
	private static final int FADE_TICKS = 20;
	/**
	 * Beam grow-in length: the spawn progress is elapsed visual ticks divided by 4, then eased.
	 */
	private static final int SPAWN_GROW_TICKS = 4;

	/**
	 * Beams keyed by entity id. An entry stays here through its fade and is removed only by the
	 * render pass once fadeScale reaches 0.
	 */
	private static final Map<Integer, ClientSoldierBoyState> ACTIVE = new HashMap<>();
	/**
	 * Charge states keyed by entity id. They are removed by an inactive charge packet, or in the
	 * render pass once the entity is no longer in the world.
	 */
	private static final Map<Integer, ChargeState> CHARGING = new HashMap<>();
	/**
	 * Release bursts, added only when a state packet creates a brand-new ACTIVE entry.
	 */
	private static final Map<Integer, FireBurstState> FIRE_BURSTS = new HashMap<>();
	/**
	 * Entity ids whose discharge animation has already started. Set.add returning false stops the
	 * animation from restarting on every state packet until an inactive packet clears the id.
	 */
	private static final Set<Integer> DISCHARGING = new HashSet<>();
	/**
	 * Light ids registered on the previous tick, compared with this tick's set to find lights that
	 * must be removed.
	 */
	private static final Set<String> DYNAMIC_LIGHT_IDS = new HashSet<>();
	/**
	 * Last active flag sent to the server, so a packet goes out only on a change.
	 */
	private static boolean lastSentActive;
	/**
	 * Server-reported energy, clamped to at least 0. displayedEnergy eases toward it each tick.
	 */
	private static float targetEnergy = 100.0F;
	private static float displayedEnergy = 100.0F;
	/**
	 * Server-reported maximum, clamped to at least 1.
	 */
	private static float maximumEnergy = 100.0F;
	/**
	 * Fixed once at class load by checking whether the lighting mod is present.
	 */
	private static final boolean DYNAMIC_LIGHTS =
			FabricLoader.getInstance().isModLoaded("lambdynlights");

	private SoldierBoyClient() {
	}

	/**
	 * Truncates the visual time at a position, taken with a partial tick of 0, into a whole-tick
	 * timestamp. It is used for spawn, fade and burst start times.
	 */
	private static long nowAt(class_243 position) {
		return (long) SandevistanClient.visualTimeAt(position, 0.0F);
	}

	/**
	 * Returns -1 when the entity is null or has no charge state, so a caller can tell "not
	 * charging" apart from a charge of 0.
	 */
	public static float chargeHudProgress(class_1297 entity) {
		ChargeState state = entity == null ? null
				: CHARGING.get(entity.method_5628());
		return state == null ? -1.0F
				: state.chargeFraction();
	}

	/**
	 * Same lookup as chargeHudProgress, but it returns 0 instead of -1 when there is no charge, so
	 * the value can be used directly as a glow strength.
	 */
	public static float bodyChargeGlow(class_1297 entity) {
		ChargeState state = entity == null ? null
				: CHARGING.get(entity.method_5628());
		return state == null ? 0.0F
				: state.chargeFraction();
	}

	/**
	 * Returns the raw server value, not the eased displayedEnergy.
	 */
	public static float resourceEnergy() {
		return targetEnergy;
	}

	public static float resourceMaximum() {
		return maximumEnergy;
	}

	/**
	 * Each call adds another set of tick, packet, disconnect and render handlers, so this is meant
	 * to run once during client setup.
	 */
	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Moves 20% of the remaining gap each tick: going from 50 toward 100 gives 60, then
			// 68, then 74.4, and so on. It snaps to the target once the gap is under 0.08.
			displayedEnergy = displayedEnergy
					+ (targetEnergy - displayedEnergy) * 0.20F;
			if (Math.abs(displayedEnergy - targetEnergy) < 0.08F) {
				displayedEnergy = targetEnergy;
			}
			// Lights are refreshed before the player and connection check, so they update whenever
			// a world exists.
			if (DYNAMIC_LIGHTS && client.field_1687 != null) {
				updateDynamicLights(client);
			}
			// Without a player or connection the sent flag is reset, so the first press after
			// reconnecting is sent again.
			if (client.field_1724 == null || client.method_1562() == null) {
				lastSentActive = false;
				return;
			}
			// True only while soldier_boy is the displayed power and the use key is held.
			boolean active = CompoundControlsData.isDisplayedPower("soldier_boy")
					&& PowerKeyBindings.isUsePowerPressed();
			if (active != lastSentActive) {
				class_2540 buffer = PacketByteBufs.create();
				buffer.writeBoolean(active);
				ClientPlayNetworking.send(SoldierBoyNetworking.ACTIVE_PACKET, buffer);
				lastSentActive = active;
			}
		});

		// Wire order: varint entity id, active boolean, and, only when active, start and end
		// vectors (three doubles each), impact byte, int color, unsigned-byte core profile, float
		// size and double mouse-turn multiplier. The server must write the fields in this order.
		ClientPlayNetworking.registerGlobalReceiver(
				SoldierBoyNetworking.STATE_PACKET,
				(client, handler, buffer, responseSender) -> {
					int entityId = buffer.method_10816();
					boolean active = buffer.readBoolean();
					// Deactivation starts a fade instead of removing the beam, so it shrinks out
					// over FADE_TICKS.
					if (!active) {
						client.execute(() -> {
							DISCHARGING.remove(entityId);
							ClientSoldierBoyState state = ACTIVE.get(entityId);
							if (state != null) {
								state.beginFade(nowAt(state.current.start()));
							}
							if (client.field_1687 != null
									&& client.field_1687.method_8469(entityId) instanceof class_742 player) {
								CompoundVPlayerAnimations.stopChestBlast(player);
							}
						});
						return;
					}

					// The buffer is read here before the handoff to client.execute. Java evaluates
					// the constructor arguments left to right, so the reads follow the wire order.
					SoldierBoySnapshot snapshot = new SoldierBoySnapshot(
							readVec(buffer),
							readVec(buffer),
							readImpactType(buffer),
							buffer.readInt(),
							BeamCoreProfile.fromOrdinal(buffer.readUnsignedByte()),
							buffer.readFloat(),
							buffer.readDouble()
					);
					client.execute(() -> {
						// Packets for a missing world or a non-living entity are dropped.
						if (client.field_1687 == null
								|| !(client.field_1687.method_8469(entityId) instanceof class_1309)) {
							return;
						}
						// Checked before computeIfAbsent. A beam restarting while it is still
						// fading keeps its key, so only a truly new beam gets a release burst.
						boolean newVisual = !ACTIVE.containsKey(entityId);
						// Starts the discharge animation once per activation, because add returns
						// true only when the id was absent.
						if (client.field_1687.method_8469(entityId) instanceof class_742 releasingPlayer
								&& DISCHARGING.add(entityId)) {
							CompoundVPlayerAnimations.playChestBlastDischarge(
									releasingPlayer);
						}
						// For a new entry, the constructor sets previous and current to the
						// snapshot, and update then shifts current into previous. Both therefore
						// match, and the first frame does not lerp from a stale position.
						ACTIVE.computeIfAbsent(entityId,
								ignored -> new ClientSoldierBoyState(snapshot)).update(snapshot);
						if (newVisual) {
							FIRE_BURSTS.put(entityId, new FireBurstState(
									nowAt(snapshot.start()),
									snapshot.colorRgb()));
						}
					});
				}
		);
		// Wire order: varint entity id, active boolean, float charge fraction, int color, rings
		// boolean.
		ClientPlayNetworking.registerGlobalReceiver(
				SoldierBoyNetworking.CHARGE_PACKET,
				(client, handler, buffer, responseSender) -> {
					int entityId = buffer.method_10816();
					boolean active = buffer.readBoolean();
					float chargeFraction = buffer.readFloat();
					int colorRgb = buffer.readInt();
					boolean showRings = buffer.readBoolean();
					client.execute(() -> {
						if (client.field_1687 == null
								|| !(client.field_1687.method_8469(entityId)
								instanceof class_1309)) {
							return;
						}
						// Animation updates go to player entities, while CHARGING below also
						// records charge for other living entities.
						if (client.field_1687.method_8469(entityId)
								instanceof class_742 chargingPlayer) {
							CompoundVPlayerAnimations.updateChestBlastCharge(
									chargingPlayer,
									active,
									chargeFraction,
									showRings);
						}
						// Clamps the charge to [0,1], so 1.3 is stored as 1.0 and -0.2 as 0.
						if (active) {
							CHARGING.put(entityId, new ChargeState(
									Math.max(0.0F, Math.min(1.0F, chargeFraction)),
									colorRgb,
									showRings));
						} else {
							CHARGING.remove(entityId);
						}
					});
				}
		);
		// Carries only the local player's energy and maximum, with no entity id.
		ClientPlayNetworking.registerGlobalReceiver(
				SoldierBoyNetworking.ENERGY_PACKET,
				(client, handler, buffer, responseSender) -> {
					float energy = buffer.readFloat();
					float maximum = buffer.readFloat();
					client.execute(() -> {
						targetEnergy = Math.max(0.0F, energy);
						maximumEnergy = Math.max(1.0F, maximum);
					});
				}
		);
		// Lights are cleared by the "soldier_boy:" prefix, so ids created under both the charge
		// and the beam prefixes are removed.
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			ACTIVE.clear();
			CHARGING.clear();
			FIRE_BURSTS.clear();
			DISCHARGING.clear();
			if (DYNAMIC_LIGHTS) {
				PowerDynamicLighting.clearPrefix("soldier_boy:");
			}
			DYNAMIC_LIGHT_IDS.clear();
			lastSentActive = false;
			maximumEnergy = 100.0F;
			displayedEnergy = 100.0F;
			targetEnergy = 100.0F;
		});

		WorldRenderEvents.LAST.register(context -> {
			class_4597 consumers = context.consumers();
			// Skips the pass when there is no buffer source or nothing to draw.
			if (consumers == null || (ACTIVE.isEmpty() && CHARGING.isEmpty()
					&& FIRE_BURSTS.isEmpty())) {
				return;
			}
			// Luminous buffer for the glow, a separate buffer for the dark beam core.
			class_4588 vertices = AbilityBloom.luminous(
					consumers,
					AbilityRenderLayers.lightning());
			class_4588 darkCoreVertices =
					consumers.getBuffer(BeamRenderLayers.darkCore());
			// Geometry is built relative to this camera position and transformed by the current
			// pose matrix.
			Matrix4f matrix = context.matrixStack().method_23760().method_23761();
			class_243 camera = context.camera().method_19326();

			Iterator<Map.Entry<Integer, ClientSoldierBoyState>> iterator =
					ACTIVE.entrySet().iterator();
			while (iterator.hasNext()) {
				Map.Entry<Integer, ClientSoldierBoyState> entry = iterator.next();
				ClientSoldierBoyState state = entry.getValue();
				// Fade and spawn times are measured at the beam start, because the source entity
				// may be absent.
				double time = SandevistanClient.visualTimeAt(state.current.start(), context.tickDelta());
				float fadeScale = state.fadeScale(time);
				float lifecycleOpacity = state.lifecycleOpacity(time, fadeScale);
				// The entry is removed after its fade completes, before any drawing is done for
				// it.
				if (state.fading && fadeScale <= 0.0F) {
					iterator.remove();
					continue;
				}
				float visualDelta = SandevistanClient.tickDeltaAt(
						state.current.start().field_1352,
						state.current.start().field_1350,
						context.tickDelta());
				// interpolate multiplies the size by fadeScale, so a fading beam also narrows.
				SoldierBoySnapshot snapshot = state.interpolate(visualDelta, fadeScale);
				// Holds the server-based sample before any local re-aim, so a later fade freezes
				// on where the server placed the beam.
				SoldierBoySnapshot authoritativeSnapshot = snapshot;
				class_1297 source = context.world().method_8469(entry.getKey());
				// Chest effects need a live entity and stop once fading. Time and delta are
				// recomputed from the entity itself, and the raw tick delta is used when the
				// entity is immune.
				if (source != null && !state.fading) {
					time = SandevistanClient.visualTimeAt(source, context.tickDelta());
					visualDelta = SandevistanClient.isImmune(source)
							? context.tickDelta()
							: SandevistanClient.tickDelta(
							source, context.tickDelta());
					drawChestGlow(
							matrix,
							vertices,
							camera,
							source,
							1.0F,
							snapshot.colorRgb(),
							time,
							visualDelta);
					drawDischargeLoop(
							matrix,
							vertices,
							camera,
							source,
							snapshot.colorRgb(),
							time,
							visualDelta);
				}
				if (!state.fading) {
					state.rememberRendered(authoritativeSnapshot);
					// The local player's own beam is re-aimed from its current view direction for
					// responsiveness.
					if (source == class_310.method_1551().field_1724) {
						snapshot = localAimSnapshot(snapshot, source, visualDelta);
					}
				}
				class_243 beamStart = snapshot.start();
				// Final width factor: server size, times the spawn grow-in, times a small pulse.
				float fvSizeMultiplier = snapshot.sizeMultiplier()
						* state.spawnScale(time)
						* EnergyBeamRenderer.subtlePulseScale(time);
				// In first person the beam is narrowed by 15%, and its start is pushed 0.8 blocks
				// along the beam and 0.35 blocks down so it is not drawn through the camera. When
				// start and end nearly coincide, the length check avoids normalizing a zero
				// vector.
				if (isLocalFirstPerson(source)) {
					fvSizeMultiplier *= 0.85F;
					class_243 direction = snapshot.end().method_1020(beamStart);
					if (direction.method_1027() > 1.0E-6) {
						beamStart = beamStart
								.method_1019(direction.method_1029().method_1021(0.80))
								.method_1031(0.0, -0.35, 0.0);
					}
				}
				// With a multiplier of 1, the outer radius is 0.035 and the core radius is 0.012.
				float outerRadius = 0.035F * fvSizeMultiplier;
				float coreRadius = 0.012F * fvSizeMultiplier;
				// Only the experimental path receives lifecycleOpacity. The standard path fades
				// only through the reduced radii.
				if (FiskBeamExperiment.isEnabled()) {
					FiskBeamExperiment.drawWorldBeam(matrix, camera, beamStart, snapshot.end(), snapshot.colorRgb(),
							outerRadius, coreRadius, snapshot.coreProfile(), isLocalFirstPerson(source),
							FiskBeamExperiment.Material.STANDARD, lifecycleOpacity);
				} else {
					EnergyBeamRenderer.drawWorldBeam(matrix, vertices, darkCoreVertices, camera,
							beamStart, snapshot.end(), snapshot.colorRgb(), outerRadius,
							coreRadius, snapshot.coreProfile());
				}
				BeamFlowRibbonRenderer.draw(matrix, vertices, camera, beamStart,
						snapshot.end(), outerRadius, snapshot.colorRgb(), time, 3);
			}
			// Called once after the beam loop, whether or not any beam used the experimental path.
			FiskBeamExperiment.flush();
			// No charge visuals are drawn here. This loop only drops charge entries whose entity
			// is gone.
			Iterator<Map.Entry<Integer, ChargeState>> chargeIterator = CHARGING.entrySet().iterator();
			while (chargeIterator.hasNext()) {
				Map.Entry<Integer, ChargeState> entry = chargeIterator.next();
				class_1297 source = context.world().method_8469(entry.getKey());
				if (source == null) {
					chargeIterator.remove();
				}
			}
			Iterator<Map.Entry<Integer, FireBurstState>> burstIterator = FIRE_BURSTS.entrySet().iterator();
			while (burstIterator.hasNext()) {
				Map.Entry<Integer, FireBurstState> entry = burstIterator.next();
				class_1297 source = context.world().method_8469(entry.getKey());
				// A missing entity gets Float.MAX_VALUE as its age, so the check below always
				// removes it.
				float age = source == null ? Float.MAX_VALUE
						: SandevistanClient.visualAgeAt(
						source,
						entry.getValue().spawnTick(),
						context.tickDelta());
				// Bursts are removed after FIRE_BURST_TICKS, so drawReleaseBurst only sees ages
				// from 0 to 18.
				if (source == null || age > FIRE_BURST_TICKS) {
					burstIterator.remove();
					continue;
				}
				drawReleaseBurst(matrix, vertices, camera, source, age, entry.getValue().colorRgb(),
						context.tickDelta());
			}
		});
	}

	/**
	 * Builds this tick's light set: a point light at 62% of the entity's height, with the charge
	 * fraction as strength, and a full-strength line light per beam. It removes lights that were
	 * present last tick but are missing now, then stores the new set.
	 */
	private static void updateDynamicLights(class_310 client) {
		Set<String> live = new HashSet<>();
		for (Map.Entry<Integer, ChargeState> entry : CHARGING.entrySet()) {
			class_1297 entity = client.field_1687.method_8469(entry.getKey());
			if (entity == null) {
				continue;
			}
			String id = "soldier_boy:charge:" + entry.getKey();
			live.add(id);
			PowerDynamicLighting.point(
					id,
					entity.method_19538().method_1031(0.0, entity.method_17682() * 0.62, 0.0),
					entry.getValue().chargeFraction());
		}
		// Fading beams keep their light, placed on the frozen current snapshot until the render
		// pass removes the entry.
		for (Map.Entry<Integer, ClientSoldierBoyState> entry : ACTIVE.entrySet()) {
			SoldierBoySnapshot shot = entry.getValue().current;
			String id = "soldier_boy:beam:" + entry.getKey();
			live.add(id);
			PowerDynamicLighting.line(id, shot.start(), shot.end(), 1.0F);
		}
		// toList takes a copy first, so removing lights does not iterate over a set that is
		// changing.
		for (String stale : DYNAMIC_LIGHT_IDS.stream()
				.filter(candidate -> !live.contains(candidate)).toList()) {
			PowerDynamicLighting.remove(stale);
		}
		DYNAMIC_LIGHT_IDS.clear();
		DYNAMIC_LIGHT_IDS.addAll(live);
	}

	/**
	 * 레이저를 사용 중일 때의 마우스 회전 배율을 반환합니다.
	 * @return 현재 레이저의 회전 배율, 사용 중이 아니면 1.0
	 */
	public static double getMouseTurnMultiplier() {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null) {
			return 1.0;
		}

		ClientSoldierBoyState state = ACTIVE.get(client.field_1724.method_5628());
		// A fading beam no longer changes turning, so the multiplier returns to 1.0 as soon as the
		// fade begins.
		if (state != null && !state.fading) {
			return state.current.mouseTurnMultiplier();
		}
		return 1.0;
	}

	private static LaserImpactType readImpactType(class_2540 buffer) {
		// An unsigned byte is 0 to 255, and any ordinal past the end of the enum maps to NONE
		// instead of throwing.
		int ordinal = buffer.readUnsignedByte();
		LaserImpactType[] values = LaserImpactType.values();
		return ordinal >= 0 && ordinal < values.length
				? values[ordinal]
				: LaserImpactType.NONE;
	}

	/**
	 * Reads x, y and z in that order as three doubles.
	 */
	private static class_243 readVec(class_2540 buffer) {
		return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static class_243 lerp(class_243 start, class_243 end, float delta) {
		// The delta is clamped to [0,1], so the result always lies on the segment between start
		// and end.
		return start.method_35590(end, Math.max(0.0F, Math.min(1.0F, delta)));
	}

	/**
	 * Rebuilds the snapshot from the local player's chest, 0.08 forward, with an endpoint chosen
	 * by BeamAimPresentation from the server start, the server end and the view direction. It
	 * keeps every other server field and returns the server snapshot unchanged when the view
	 * vector is near zero.
	 */
	private static SoldierBoySnapshot localAimSnapshot(
			SoldierBoySnapshot authoritative,
			class_1297 source,
			float tickDelta
	) {
		class_243 direction = SandevistanClient.renderRotationVec(source, tickDelta);
		if (direction.method_1027() < 1.0E-8) {
			return authoritative;
		}
		class_243 start = SoldierBoyOrigins.chest(source, tickDelta, 0.08, 0.0);
		class_243 end = BeamAimPresentation.endpoint(
				start,
				authoritative.start(),
				authoritative.end(),
				direction
		);
		return new SoldierBoySnapshot(
				start,
				end,
				authoritative.impact(),
				authoritative.colorRgb(),
				authoritative.coreProfile(),
				authoritative.sizeMultiplier(),
				authoritative.mouseTurnMultiplier()
		);
	}

	/**
	 * Draws two ring pairs half a cycle apart, each with a 12-tick period. As the phase grows, the
	 * radius shrinks toward the center while alpha rises. The scale is (0.75 + 0.85 × charge) × 2,
	 * halved in first person, so a full charge gives 3.2.
	 */
	private static void drawChargeConvergence(
			Matrix4f matrix,
			class_4588 vertices,
			class_243 camera,
			class_1297 source,
			float chargeFraction,
			int colorRgb,
			double time,
			float tickDelta
	) {
		class_243 forward = SandevistanClient.renderRotationVec(source, tickDelta).method_1029();
		class_243 worldCenter = chestEffectCenter(source, tickDelta, 0.14, 0.0);
		class_243 side = sideVector(forward);
		class_243 up = side.method_1036(forward).method_1029();
		class_243 center = worldCenter.method_1020(camera);
		float scale = 0.75F + chargeFraction * 0.85F;
		scale *= 2.0F;
		if (isLocalFirstPerson(source)) scale *= 0.5F;
		int red = red(colorRgb);
		int green = green(colorRgb);
		int blue = blue(colorRgb);
		for (int pulseIndex = 0; pulseIndex < 2; pulseIndex++) {
			// For example, at time 18 the first pulse has phase 0.5 and the second pulse has phase
			// 0.0.
			float phase = (float) ((time / 12.0 + pulseIndex * 0.5) % 1.0);
			float reversePhase = 1.0F - phase;
			float radius = (0.12F + reversePhase * 0.72F) * scale;
			int alpha = Math.max(0, Math.min(255, Math.round(
					(140.0F + chargeFraction * 95.0F) * phase)));
			drawOctagonalRing(matrix, vertices, center, side, up, radius,
					radius * 0.72F, red, green, blue, alpha);
			drawOctagonalRing(matrix, vertices, center, side, up, radius * 0.91F,
					radius * 0.79F, mixWithWhite(red), mixWithWhite(green),
					mixWithWhite(blue), Math.min(255, alpha + 35));
		}
	}

	/**
	 * A camera-facing square: side is the camera vector crossed with world up, falling back to the
	 * x axis when the camera is directly above or below. The pulse ranges from 0.72 to 1.0. At a
	 * strength of 1 the size is 0.52 × pulse and alpha is 245, and the white inner square is 0.38
	 * of that size at alpha 255.
	 */
	private static void drawChestGlow(
			Matrix4f matrix,
			class_4588 vertices,
			class_243 camera,
			class_1297 source,
			float strength,
			int colorRgb,
			double time,
			float tickDelta
	) {
		class_243 position = chestEffectCenter(source, tickDelta, 0.18, 0.0);
		class_243 toCamera = camera.method_1020(position);
		class_243 side = toCamera.method_1036(new class_243(0.0, 1.0, 0.0));
		if (side.method_1027() < 1.0E-6) {
			side = new class_243(1.0, 0.0, 0.0);
		} else {
			side = side.method_1029();
		}
		class_243 up = side.method_1036(toCamera.method_1029()).method_1029();
		class_243 center = position.method_1020(camera);
		float pulse = 0.86F + 0.14F * (float) Math.sin(time * 0.45);
		float clampedStrength = Math.max(0.0F, Math.min(1.0F, strength));
		float size = (0.18F + clampedStrength * 0.34F) * pulse;
		if (isLocalFirstPerson(source)) size *= 0.5F;
		int alpha = Math.max(0, Math.min(255,
				Math.round(130.0F + clampedStrength * 115.0F)));
		int red = red(colorRgb);
		int green = green(colorRgb);
		int blue = blue(colorRgb);
		drawBillboard(matrix, vertices, center, side, up, size, red, green, blue, alpha);
		drawBillboard(matrix, vertices, center, side, up, size * 0.38F,
				mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue),
				Math.min(255, alpha + 35));
	}

	/**
	 * A large ring grows from radius 0.35 to 5.55 while alpha falls from 215 to 0 over 18 ticks.
	 * Two smaller ring pairs expand over 13.5 ticks, the second starting 2.5 ticks later. At age
	 * 9, the large ring has radius 2.95 and alpha 108, and the first small ring has radius 2.64
	 * and alpha 77.
	 */
	private static void drawReleaseBurst(
			Matrix4f matrix,
			class_4588 vertices,
			class_243 camera,
			class_1297 source,
			float age,
			int colorRgb,
			float tickDelta
	) {
		class_243 forward = SandevistanClient.renderRotationVec(source, tickDelta).method_1029();
		class_243 worldCenter = chestEffectCenter(source, tickDelta, 0.14, 0.0);
		class_243 side = sideVector(forward);
		class_243 up = side.method_1036(forward).method_1029();
		class_243 center = worldCenter.method_1020(camera);
		int red = red(colorRgb);
		int green = green(colorRgb);
		int blue = blue(colorRgb);
		float bigPhase = Math.max(0.0F, Math.min(1.0F, age / FIRE_BURST_TICKS));
		int bigAlpha = Math.max(0, Math.min(255,
				Math.round(215.0F * (1.0F - bigPhase))));
		if (bigAlpha > 0) {
			float bigRadius = 0.35F + bigPhase * 5.2F;
			drawOctagonalRing(matrix, vertices, center, side, up, bigRadius,
					bigRadius * 0.86F, red, green, blue, bigAlpha);
			drawOctagonalRing(matrix, vertices, center, side, up, bigRadius * 0.96F,
					bigRadius * 0.89F, mixWithWhite(red), mixWithWhite(green),
					mixWithWhite(blue), Math.min(255, bigAlpha + 25));
		}
		for (int pulseIndex = 0; pulseIndex < 2; pulseIndex++) {
			float phase = Math.max(0.0F,
					Math.min(1.0F, (age - pulseIndex * 2.5F) / 13.5F));
			float radius = (0.18F + phase * 1.05F) * 3.0F;
			int alpha = Math.max(0, Math.min(255, Math.round(230.0F * (1.0F - phase))));
			if (alpha <= 0) continue;
			drawOctagonalRing(
					matrix,
					vertices,
					center,
					side,
					up,
					radius,
					radius * 0.74F,
					red,
					green,
					blue,
					alpha);
			drawOctagonalRing(
					matrix,
					vertices,
					center,
					side,
					up,
					radius * 0.88F,
					radius * 0.78F,
					mixWithWhite(red),
					mixWithWhite(green),
					mixWithWhite(blue),
					Math.min(255, alpha + 35));
		}
	}

	/**
	 * Rings loop with a 9-tick period, expanding from radius 0.48 to 3.24 (halved in first person)
	 * while alpha falls from 175 toward 0. The two pulses are offset by half a period.
	 */
	private static void drawDischargeLoop(
			Matrix4f matrix,
			class_4588 vertices,
			class_243 camera,
			class_1297 source,
			int colorRgb,
			double time,
			float tickDelta
	) {
		class_243 forward = SandevistanClient.renderRotationVec(source, tickDelta).method_1029();
		class_243 worldCenter = chestEffectCenter(source, tickDelta, 0.14, 0.0);
		class_243 side = sideVector(forward);
		class_243 up = side.method_1036(forward).method_1029();
		class_243 center = worldCenter.method_1020(camera);
		int red = red(colorRgb);
		int green = green(colorRgb);
		int blue = blue(colorRgb);
		for (int pulseIndex = 0; pulseIndex < 2; pulseIndex++) {
			float phase = (float) ((time / 9.0 + pulseIndex * 0.5) % 1.0);
			float radius = (0.16F + phase * 0.92F) * 3.0F;
			if (isLocalFirstPerson(source)) radius *= 0.5F;
			int alpha = Math.max(0, Math.min(255,
					Math.round(175.0F * (1.0F - phase))));
			drawOctagonalRing(matrix, vertices, center, side, up, radius,
					radius * 0.74F, red, green, blue, alpha);
			drawOctagonalRing(matrix, vertices, center, side, up, radius * 0.88F,
					radius * 0.78F, mixWithWhite(red), mixWithWhite(green),
					mixWithWhite(blue), Math.min(255, alpha + 25));
		}
	}

	/**
	 * Adds 0.10 extra forward offset in first person, so chest effects sit in front of the camera.
	 */
	private static class_243 chestEffectCenter(
			class_1297 source,
			float tickDelta,
			double forwardOffset,
			double upOffset
	) {
		return SoldierBoyOrigins.chest(
				source,
				tickDelta,
				forwardOffset + (isLocalFirstPerson(source) ? 0.10 : 0.0),
				upOffset);
	}

	/**
	 * Forward crossed with world up, normalized. When looking straight up or down the cross
	 * product vanishes, so the x axis is used instead.
	 */
	private static class_243 sideVector(class_243 forward) {
		class_243 side = forward.method_1036(new class_243(0.0, 1.0, 0.0));
		return side.method_1027() < 1.0E-6 ? new class_243(1.0, 0.0, 0.0) : side.method_1029();
	}

	/**
	 * True only for the local player while the camera perspective is first person.
	 */
	private static boolean isLocalFirstPerson(class_1297 source) {
		class_310 client = class_310.method_1551();
		return source == client.field_1724 && client.field_1690.method_31044().method_31034();
	}

	/**
	 * Eight segments rotated by π/8, half a segment. Each segment's quad is emitted twice with
	 * opposite winding so the ring shows from both sides, giving 64 vertices per ring.
	 */
	private static void drawOctagonalRing(
			Matrix4f matrix,
			class_4588 vertices,
			class_243 center,
			class_243 side,
			class_243 up,
			float outerRadius,
			float innerRadius,
			int red,
			int green,
			int blue,
			int alpha
	) {
		int points = 8;
		double offset = Math.PI / points;
		for (int index = 0; index < points; index++) {
			double firstAngle = 2.0 * Math.PI * index / points + offset;
			double secondAngle = 2.0 * Math.PI * (index + 1) / points + offset;
			class_243 outerFirst = ringPoint(center, side, up, firstAngle, outerRadius);
			class_243 outerSecond = ringPoint(center, side, up, secondAngle, outerRadius);
			class_243 innerFirst = ringPoint(center, side, up, firstAngle, innerRadius);
			class_243 innerSecond = ringPoint(center, side, up, secondAngle, innerRadius);
			vertex(matrix, vertices, outerFirst, red, green, blue, alpha);
			vertex(matrix, vertices, outerSecond, red, green, blue, alpha);
			vertex(matrix, vertices, innerSecond, red, green, blue, alpha);
			vertex(matrix, vertices, innerFirst, red, green, blue, alpha);
			vertex(matrix, vertices, innerFirst, red, green, blue, alpha);
			vertex(matrix, vertices, innerSecond, red, green, blue, alpha);
			vertex(matrix, vertices, outerSecond, red, green, blue, alpha);
			vertex(matrix, vertices, outerFirst, red, green, blue, alpha);
		}
	}

	/**
	 * Places a point at the given angle on the circle spanned by the side and up vectors around
	 * the center.
	 */
	private static class_243 ringPoint(
			class_243 center,
			class_243 side,
			class_243 up,
			double angle,
			float radius
	) {
		return center.method_1019(side.method_1021(Math.cos(angle) * radius))
				.method_1019(up.method_1021(Math.sin(angle) * radius));
	}

	/**
	 * A square with half-width size, emitted twice with opposite winding like the rings so both
	 * faces render.
	 */
	private static void drawBillboard(
			Matrix4f matrix,
			class_4588 vertices,
			class_243 center,
			class_243 side,
			class_243 up,
			float size,
			int red,
			int green,
			int blue,
			int alpha
	) {
		class_243 horizontal = side.method_1021(size);
		class_243 vertical = up.method_1021(size);
		vertex(matrix, vertices, center.method_1020(horizontal).method_1020(vertical),
				red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1019(horizontal).method_1020(vertical),
				red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1019(horizontal).method_1019(vertical),
				red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1020(horizontal).method_1019(vertical),
				red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1020(horizontal).method_1019(vertical),
				red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1019(horizontal).method_1019(vertical),
				red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1019(horizontal).method_1020(vertical),
				red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1020(horizontal).method_1020(vertical),
				red, green, blue, alpha);
	}

	/**
	 * Transforms the camera-relative position by the matrix, sets the RGBA color and ends the
	 * vertex. Positions are narrowed to float here.
	 */
	private static void vertex(
			Matrix4f matrix,
			class_4588 vertices,
			class_243 position,
			int red,
			int green,
			int blue,
			int alpha
	) {
		vertices.method_22918(
				matrix,
				(float) position.field_1352,
				(float) position.field_1351,
				(float) position.field_1350
		).method_1336(red, green, blue, alpha).method_1344();
	}

	/**
	 * Channels are unpacked from 0xRRGGBB: red is bits 16 to 23.
	 */
	private static int red(int colorRgb) {
		return colorRgb >> 16 & 255;
	}

	private static int green(int colorRgb) {
		return colorRgb >> 8 & 255;
	}

	private static int blue(int colorRgb) {
		return colorRgb & 255;
	}

	/**
	 * Moves a channel two thirds of the way toward white: 0 becomes 170, 90 becomes 200 and 255
	 * stays 255.
	 */
	private static int mixWithWhite(int channel) {
		return (channel + 255 * 2) / 3;
	}

	/**
	 * Per-beam timeline: the last two server samples for interpolation, the last drawn sample, a
	 * fade flag with its start tick, and the spawn start tick.
	 */
	@Environment(EnvType.CLIENT)
	private static final class ClientSoldierBoyState {
		private SoldierBoySnapshot previous;
		private SoldierBoySnapshot current;
		/**
		 * Server-based sample from the most recent frame, used so a fade freezes where the beam
		 * was last shown.
		 */
		private SoldierBoySnapshot lastRenderedSnapshot;
		/**
		 * Whether lastRenderedSnapshot belongs to the current activation rather than an earlier
		 * one.
		 */
		private boolean renderedThisActivation;
		private boolean fading;
		private long fadeStartTick;
		private long spawnStartTick;

		private ClientSoldierBoyState(SoldierBoySnapshot snapshot) {
			this.previous = snapshot;
			this.current = snapshot;
			this.spawnStartTick = nowAt(snapshot.start());
		}

		/**
		 * Shifts current into previous. When a new sample arrives during a fade, it also restarts
		 * the grow-in and forgets the old rendered sample.
		 */
		private void update(SoldierBoySnapshot snapshot) {
			boolean restartingAfterFade = fading;
			this.previous = this.current;
			this.current = snapshot;
			this.fading = false;
			if (restartingAfterFade) {
				lastRenderedSnapshot = null;
				renderedThisActivation = false;
				spawnStartTick = nowAt(snapshot.start());
			}
		}

		private void rememberRendered(SoldierBoySnapshot snapshot) {
			lastRenderedSnapshot = snapshot;
			renderedThisActivation = true;
		}

		/**
		 * Idempotent while fading. It pins previous and current to one sample, so the beam holds
		 * still during the fade instead of drifting.
		 */
		private void beginFade(long worldTime) {
			if (!fading) {
				fading = true;
				fadeStartTick = worldTime;
				SoldierBoySnapshot fadeSnapshot = renderedThisActivation && lastRenderedSnapshot != null
						? lastRenderedSnapshot
						: current;
				previous = fadeSnapshot;
				current = fadeSnapshot;
			}
		}

		/**
		 * Returns 1 when not fading. Otherwise it falls linearly to 0 over FADE_TICKS and never
		 * goes negative.
		 */
		private float fadeScale(double worldTime) {
			if (!this.fading) {
				return 1.0F;
			}
			float age = (float) ((worldTime - this.fadeStartTick) / FADE_TICKS);
			return Math.max(0.0F, 1.0F - age);
		}

		private float spawnScale(double worldTime) {
			// Elapsed visual ticks since the spawn start, divided by SPAWN_GROW_TICKS. Two ticks
			// in gives 0.5 before easing.
			float progress = (float) ((worldTime - spawnStartTick) / SPAWN_GROW_TICKS);
			return EnergyBeamRenderer.easedFraction(progress);
		}

		/**
		 * The product of the eased grow-in and the eased fade, passed only to the experimental
		 * beam as its opacity.
		 */
		private float lifecycleOpacity(double worldTime, float fadeScale) {
			return spawnScale(worldTime)
					* EnergyBeamRenderer.easedFraction(fadeScale);
		}

		/**
		 * Only the start and end positions are blended. The other fields come from current, and
		 * the size is scaled by fadeScale.
		 */
		private SoldierBoySnapshot interpolate(float delta, float fadeScale) {
			float blend = Math.max(0.0F, Math.min(1.0F, delta * LIVE_BEAM_INTERPOLATION_SPEED));
			return new SoldierBoySnapshot(
					lerp(this.previous.start(), this.current.start(), blend),
					lerp(this.previous.end(), this.current.end(), blend),
					this.current.impact(),
					this.current.colorRgb(),
					this.current.coreProfile(),
					this.current.sizeMultiplier() * fadeScale,
					this.current.mouseTurnMultiplier() // 변화된 회전 배율 전달
			);
		}
	}

	/**
	 * chargeFraction is already clamped to [0,1] when the receiver builds this record.
	 */
	@Environment(EnvType.CLIENT)
	private record ChargeState(float chargeFraction, int colorRgb,
							   boolean showRings) {
	}

	/**
	 * spawnTick comes from nowAt at the beam start, and the render pass subtracts it to get the
	 * burst age.
	 */
	@Environment(EnvType.CLIENT)
	private record FireBurstState(long spawnTick, int colorRgb) {
	}
}
