/*
 * Client-side presentation for eye beams and the effects tied to them. It sends the local toggle,
 * flight-input and intensity selections to the server. It receives beam, flight, heat-mark,
 * shockwave, energy and clash packets and keeps the resulting visual state in static maps and
 * lists. Packet handlers read their buffers where they are received and defer every state change
 * through client.execute. WorldRenderEvents.START clears the per-frame eye anchors and the
 * deferred first-person frame; WorldRenderEvents.LAST then interpolates, reposes and draws every
 * beam and effect, dropping expired entries as it goes. A world switch or disconnect wipes
 * everything through clearWorldVisuals.
 */
package lorvalin.compoundv.client.laser;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.controls.CompoundCustomizationClient;
import lorvalin.compoundv.client.flight.PoweredMobFlightPose;
import lorvalin.compoundv.client.granite.GraniteBlastClient;
import lorvalin.compoundv.client.hud.ChargeProgressHud;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.render.AbilityBloom;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.render.BeamAimPresentation;
import lorvalin.compoundv.client.render.BeamFlowRibbonRenderer;
import lorvalin.compoundv.client.render.BeamRenderLayers;
import lorvalin.compoundv.client.render.BeamRenderStyle;
import lorvalin.compoundv.client.render.EnergyBeamRenderer;
import lorvalin.compoundv.client.render.FiskBeamExperiment;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;
import lorvalin.compoundv.customization.BeamCustomization;
import lorvalin.compoundv.laser.BeamCoreProfile;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.laser.LaserImpactType;
import lorvalin.compoundv.laser.LaserSnapshot;
import lorvalin.compoundv.laser.LaserVisionNetworking;
import lorvalin.compoundv.speed.SuperSpeedNetworking;
import lorvalin.compoundv.strength.ClapWaveMechanics;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_286;
import net.minecraft.class_287;
import net.minecraft.class_289;
import net.minecraft.class_290;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4184;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_5944;
import net.minecraft.class_638;
import net.minecraft.class_742;
import net.minecraft.class_757;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class LaserVisionClient {
	/**
	 * Base widths that are multiplied by a render intensity to get the beam's outer and core
	 * widths. For example, a render intensity of 2.0 gives an outer width of 0.07 and a core width
	 * of 0.044.
	 */
	private static final float OUTER_WIDTH = 0.035f;
	private static final float CORE_WIDTH = 0.022f;
	/**
	 * Distance by which overlapStartWithEye pulls a non-first-person beam start back along the
	 * beam, so the beam begins slightly behind the eye point.
	 */
	private static final double THIRD_PERSON_EYE_OVERLAP = 0.08;
	/** View-only size boost applied to the first-person beam. */

	private static final float FIRST_PERSON_SIZE_BOOST = 2.5f;
	/**
	 * Added after the boost, so the first-person render intensity is size * 2.5 + 0.8. A size of
	 * 1.0 gives 3.3, and a size of 0 still gives 0.8, so the first-person beam keeps a visible
	 * width.
	 */
	private static final float FIRST_PERSON_SIZE_OFFSET = 0.8f;

	/**
	 * Fractions of the configured beam size range used as the full-size display reference
	 * in first and third person.
	 */
	private static final float FIRST_PERSON_FULL_SIZE_REFERENCE_FRACTION = 1.0f / 3.0f;
	/**
	 * Third-person counterpart of the fraction above. thirdPersonRenderIntensity uses it to shrink
	 * authoritative sizes so that the configured maximum displays like a size 4/9 of the way
	 * through the range.
	 */
	private static final float THIRD_PERSON_FULL_SIZE_REFERENCE_FRACTION = 4.0f / 9.0f;
	static final float BEAM_PULSE_AMPLITUDE = 0.04f;
	static final float BEAM_PULSE_PERIOD_TICKS = 28.0f;

	/**
	 * Inputs to firstPersonGeometry: the eye center sits 0.20 ahead of the camera, and the two
	 * starts are 1.60 apart at the default eye separation before customization scaling.
	 */
	static final double FIRST_PERSON_FORWARD_OFFSET = 0.20;
	static final double FIRST_PERSON_VERTICAL_OFFSET = 0.00;
	static final double FIRST_PERSON_EYE_SEPARATION = 1.60;
	/**
	 * Length of the fade-out after beginFade. fadeScale falls linearly from 1 to 0 across these
	 * ticks of visual time.
	 */
	private static final int FADE_TICKS = 20;
	private static final int EMPOWERED_FLOW_RIBBON_COUNT = 4;
	/**
	 * Base heat-mark lifetime in ticks, scaled per mark by the packet's lifetime multiplier in
	 * addExternalHeatMark.
	 */
	private static final int HEAT_MARK_LIFETIME_TICKS = 30;
	/**
	 * Evaluates to 1,728,000 ticks past the current world time. A flight state therefore normally
	 * ends through a mode -1 update or a world clear rather than through this expiry.
	 */
	private static final int FLIGHT_STATE_TIMEOUT_TICKS = 20 * 60 * 60 * 24;
	/**
	 * Lifetime of slam rings created from SLAM_PACKET or receiveExternalSlam. Hover-start rings
	 * pass their own lifetime of 18.
	 */
	private static final int SLAM_LIFETIME_TICKS = 72;
	private static final int FLIGHT_SHOCKWAVE_LIFETIME_TICKS = 36;
	/**
	 * Upper bound on live clash particles. spawnBeamClashParticles stops adding as soon as the
	 * list reaches it, even in the middle of a burst.
	 */
	private static final int BEAM_CLASH_PARTICLE_LIMIT = 260;
	private static final int BEAM_CLASH_SHOCKWAVE_LIFETIME_TICKS = 42;
	private static final float AIR_RED = 218.0f;
	private static final float AIR_GREEN = 244.0f;
	private static final float AIR_BLUE = 255.0f;
	/**
	 * Palette for clash particles; each particle picks one entry at random.
	 */
	private static final int[] BEAM_CLASH_COLORS = {0xFFFFFF, 0xFFF8CA, 0xFFFFD6, 0xFFEFA6};

	/**
	 * Beam state keyed by source entity id. Entries are created by STATE_PACKET and removed when
	 * their entity disappears, when a mob's beam stops, or when a fade reaches zero.
	 */
	private static final Map<Integer, ClientLaserState> ACTIVE = new HashMap<>();
	/**
	 * Keyed by a quantized position plus variant. A new mark at almost the same spot overwrites
	 * the earlier entry instead of stacking another quad.
	 */
	private static final Map<HeatMarkKey, HeatMark> HEAT_MARKS = new HashMap<>();
	/**
	 * The effect lists below are appended by packet handlers and the public receive methods.
	 * Entries leave only in their draw helpers, once their visual age passes their lifetime, or
	 * through clearWorldVisuals.
	 */
	private static final List<AirShockwaveVisual> SLAMS = new ArrayList<>();
	private static final List<AirShockwaveVisual> FLIGHT_SHOCKWAVES = new ArrayList<>();
	private static final List<GroundWaveVisual> HOMELANDER_GROUND_WAVES = new ArrayList<>();
	private static final List<ClapWaveVisual> HOMELANDER_CLAP_WAVES = new ArrayList<>();
	private static final List<BeamClashParticle> BEAM_CLASH_PARTICLES = new ArrayList<>();
	private static final List<BeamClashShockwaveVisual> BEAM_CLASH_SHOCKWAVES = new ArrayList<>();
	/**
	 * Flight mode per entity id, with the world time after which the mode is treated as absent.
	 */
	private static final Map<Integer, FlightVisualState> FLIGHT_STATES = new HashMap<>();
	/**
	 * Eye positions recorded during the current frame by recordRenderedEyeAnchors. They are
	 * cleared at WorldRenderEvents.START, so LAST only sees anchors from the same frame.
	 */
	private static final Map<Integer, RenderedEyeAnchors> RENDERED_PLAYER_EYE_ANCHORS = new HashMap<>();
	/**
	 * A consumer set with its own buffer, used only by renderFirstPersonBeamOverHands. That method
	 * flushes it with method_22993 right after drawing, so it does not depend on the world
	 * consumers.
	 */
	private static final class_4597.class_4598 FIRST_PERSON_BEAM_CONSUMERS =
			class_4597.method_22991(new class_287(8192));
	/**
	 * Set in LAST when the local first-person beam is deferred, consumed by
	 * renderFirstPersonBeamOverHands, and reset to null at each START.
	 */
	private static FirstPersonBeamFrame firstPersonBeamFrame;
	/**
	 * The last active flag sent in TOGGLE_PACKET. A new toggle is sent only when the key state
	 * differs from it.
	 */
	private static boolean lastSentActive;
	/**
	 * The last flight inputs sent. The tick handler compares fresh inputs against these five flags
	 * to decide whether to resend.
	 */
	private static boolean lastJump;
	private static boolean lastSneak;
	private static boolean lastSprint;
	private static boolean lastSprintHeld;
	private static boolean lastForward;
	/**
	 * Ticks since the last flight-input packet. It forces a resend at 5 even when nothing changed.
	 */
	private static int flightInputHeartbeatTicks;
	/**
	 * Grounded state from the previous tick. It lets a jump pressed on the tick just after leaving
	 * the ground still count as started on the ground.
	 */
	private static boolean wasGroundedLastTick;
	/**
	 * Selected intensity: 0 to 10 from stepping, or exactly currentMaximumLevel() after stepping
	 * up from 10 when that maximum is above 10.
	 */
	private static int intensityLevel;
	/**
	 * Per-power maximum levels. Both are floored at 10 whenever they are set, and reset to 10 when
	 * there is no player or connection.
	 */
	private static int laserMaximumIntensityLevel = 10;
	private static int speedMaximumLevel = 10;
	/**
	 * targetEnergy is the server value clamped to 0..100. displayedEnergy eases toward it in
	 * renderEnergyBar.
	 */
	private static float targetEnergy = 100.0f;
	private static float displayedEnergy = 100.0f;
	private static boolean depleted;
	/**
	 * Non-null while clash packets naming the local player keep arriving. updateClashCamera clears
	 * it once the world time passes its expiry.
	 */
	private static ClashCameraState clashCameraState;
	/**
	 * System.nanoTime of the previous particle update. drawBeamClashParticles converts the gap
	 * into ticks to advance particles.
	 */
	private static long lastBeamClashParticleNanos;
	/**
	 * Compared by identity each tick to detect a world change.
	 */
	private static Object lastWorld;
	/**
	 * Checked once when the class loads; every dynamic-light call is skipped when the mod id is
	 * not loaded.
	 */
	private static final boolean DYNAMIC_LIGHTS_LOADED =
			FabricLoader.getInstance().isModLoaded("lambdynlights");

	private LaserVisionClient() {
	}

	/** Current visual time at a position, following local time scaling. */
	private static long nowAt(class_243 position) {
		// Visual time at the position with a partial tick of 0, truncated to whole ticks. Every
		// createdAt and fade start uses this clock, and ages are measured back against it with
		// visualAgeAt.
		return (long) SandevistanClient.visualTimeAt(position, 0.0f);
	}

	/**
	 * Wires up the tick, packet, connection, world-render and HUD hooks. Everything else in the
	 * class runs from these callbacks or from the public methods called by other code.
	 */
	public static void register() {
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			// Clearing on a world change keeps entity ids from the old world from attaching beams
			// and flight states to unrelated entities in the new one.
			if (lastWorld != client.field_1687) {
				clearWorldVisuals();
				lastWorld = client.field_1687;
			}
			// With no player or connection, the sent-state is reset. After joining, a held key
			// then produces a fresh toggle, and the first tick sends a full flight-input packet
			// because the flags differ or the heartbeat fires.
			if (client.field_1724 == null || client.method_1562() == null) {
				lastSentActive = false;
				lastJump = false;
				lastSneak = false;
				lastSprint = false;
				lastSprintHeld = false;
				lastForward = false;
				flightInputHeartbeatTicks = 0;
				wasGroundedLastTick = false;
				laserMaximumIntensityLevel = 10;
				speedMaximumLevel = 10;
				return;
			}

			// Runs before input is read, so a level left above a changed maximum is corrected and
			// resent before any toggle packet in the same tick.
			reconcileIntensitySelection();
			cleanupExpiredFlightStates(client);
			updateClashCamera(client);
			boolean active = PowerKeyBindings.isUsePowerPressed();
			boolean gameplayInputAllowed = PowerKeyBindings.isGameplayInputAllowed();
			// Each movement flag is forced false while PowerKeyBindings reports that gameplay
			// input is not allowed.
			boolean jump = gameplayInputAllowed && client.field_1690.field_1903.method_1434();
			boolean sneak = gameplayInputAllowed && client.field_1690.field_1832.method_1434();
			boolean sprintHeld = gameplayInputAllowed && client.field_1690.field_1867.method_1434();
			boolean forward = gameplayInputAllowed && client.field_1690.field_1894.method_1434();
			// Sprint is true when the sprint key is held or the player's method_5624 check is
			// true. sprintHeld records only the key.
			boolean sprint = gameplayInputAllowed
					&& (sprintHeld || client.field_1724.method_5624());
			// True only on the rising edge of jump, while grounded now or on the previous tick.
			// Example: jump first pressed on the tick the player left the ground still counts,
			// because wasGroundedLastTick is true.
			boolean jumpStartedOnGround = jump && !lastJump
					&& (client.field_1724.method_24828() || wasGroundedLastTick);

			// On activation the intensity is sent first, so it precedes the toggle in send order.
			if (active != lastSentActive) {
				if (active) {
					sendIntensity();
				}
				class_2540 buffer = PacketByteBufs.create();
				buffer.writeBoolean(active);
				ClientPlayNetworking.send(LaserVisionNetworking.TOGGLE_PACKET, buffer);
				lastSentActive = active;
			}

			// Resends when any flag changes or on every fifth tick. An idle player therefore
			// produces one packet each 5 ticks.
			flightInputHeartbeatTicks++;
			if (jump != lastJump || sneak != lastSneak || sprint != lastSprint
					|| sprintHeld != lastSprintHeld || forward != lastForward
					|| flightInputHeartbeatTicks >= 5) {
				class_2540 buffer = PacketByteBufs.create();
				// The six writes below define the FLIGHT_INPUT_PACKET payload order. Reordering
				// them changes the wire format.
				buffer.writeBoolean(jump);
				buffer.writeBoolean(sneak);
				buffer.writeBoolean(sprint);
				buffer.writeBoolean(sprintHeld);
				buffer.writeBoolean(forward);
				buffer.writeBoolean(jumpStartedOnGround);
				ClientPlayNetworking.send(LaserVisionNetworking.FLIGHT_INPUT_PACKET, buffer);
				lastJump = jump;
				lastSneak = sneak;
				lastSprint = sprint;
				lastSprintHeld = sprintHeld;
				lastForward = forward;
				flightInputHeartbeatTicks = 0;
			}
			// Stored after sending, so the next tick's jumpStartedOnGround can look one tick back.
			wasGroundedLastTick = client.field_1724.method_24828();
		});

		ClientPlayNetworking.registerGlobalReceiver(
				LaserVisionNetworking.STATE_PACKET,
				(client, handler, buffer, responseSender) -> {
					// Payload: entity id, an active flag and, when active, a full snapshot.
					// Inactive packets carry nothing more.
					int entityId = buffer.method_10816();
					boolean active = buffer.readBoolean();
					if (!active) {
						client.execute(() -> {
							// A mob source (class_1308) loses its entry at once. Any other source
							// fades from the state's current pose, starting at the visual time at
							// its left start. The dynamic light is removed whether or not an entry
							// existed.
							ClientLaserState state = ACTIVE.get(entityId);
							if (state != null) {
								class_1297 source =
										client.field_1687 == null ? null : client.field_1687.method_8469(entityId);
								if (source instanceof class_1308) {
									ACTIVE.remove(entityId);
								} else {
									state.beginFade(nowAt(state.current.leftStart()));
								}
							}
							removeDynamicLight(entityId);
						});
						return;
					}

					// Java evaluates constructor arguments left to right, so this argument order
					// is the packet layout: left start, end and impact, right start, end and
					// impact, color, core profile ordinal, intensity fraction, size multiplier,
					// particle budget and glow flag.
					LaserSnapshot snapshot = new LaserSnapshot(
							readVec(buffer),
							readVec(buffer),
							readImpactType(buffer),
							readVec(buffer),
							readVec(buffer),
							readImpactType(buffer),
							buffer.readInt(),
							BeamCoreProfile.fromOrdinal(buffer.readUnsignedByte()),
							buffer.readFloat(),
							buffer.readFloat(),
							buffer.readFloat(),
							buffer.readBoolean());
					client.execute(() -> {
						// Snapshots for ids that do not resolve to a class_1309 in the current
						// world are dropped.
						if (client.field_1687 == null
								|| !(client.field_1687.method_8469(entityId) instanceof class_1309)) {
							return;
						}
						// A new state starts with the snapshot as both previous and current, and
						// update then shifts it again, so the first frame interpolates between two
						// identical poses. For an existing state, update also cancels any fade in
						// progress.
						ACTIVE.computeIfAbsent(entityId, ignored -> new ClientLaserState(snapshot))
								.update(snapshot);
						updateDynamicLight(entityId, snapshot);
						// Impact particles are spawned once per received snapshot, so their rate
						// follows the packet rate rather than the frame rate.
						spawnImpactParticles(client.field_1687, snapshot);
					});
				});
		ClientPlayNetworking.registerGlobalReceiver(
				LaserVisionNetworking.FLIGHT_PACKET,
				(client, handler, buffer, responseSender) -> {
					// Payload: entity id and a signed mode byte, where -1 means flight ended.
					int entityId = buffer.method_10816();
					int mode = buffer.readByte();
					client.execute(() -> {
						if (client.field_1687 == null) {
							return;
						}
						FlightVisualState previous = FLIGHT_STATES.get(entityId);
						// Handles the packet the same way receiveExternalFlightMode handles a
						// direct call: mode -1 removes the state and calls method_18382 on the
						// entity when it was in sprint flight.
						if (mode == -1) {
							FLIGHT_STATES.remove(entityId);
							class_1297 entity = client.field_1687.method_8469(entityId);
							if (previous != null
									&& LaserVisionNetworking.isSprintFlight(previous.mode())
									&& entity != null) {
								entity.method_18382();
							}
							return;
						}

						// method_18382 is called when sprint flight starts, continues or ends. A
						// hover start, meaning mode 1 with no previous state, adds an 18-tick ring
						// of radius 1.25 at 0.08 above the entity's method_19538 position.
						boolean wasSprinting = previous != null
								&& LaserVisionNetworking.isSprintFlight(previous.mode());
						boolean startingHover = previous == null
								&& mode == 1;
						FLIGHT_STATES.put(entityId, new FlightVisualState(
								mode,
								client.field_1687.method_8510() + FLIGHT_STATE_TIMEOUT_TICKS));
						class_1297 entity = client.field_1687.method_8469(entityId);
						if (entity != null && (wasSprinting
								|| LaserVisionNetworking.isSprintFlight(mode))) {
							entity.method_18382();
						}
						if (startingHover && entity != null) {
							class_243 center = entity.method_19538().method_1031(0.0, 0.08, 0.0);
							SLAMS.add(new AirShockwaveVisual(
									center,
									new class_243(0.0, 1.0, 0.0),
									1.25f,
									nowAt(center),
									18));
						}
					});
				});

		ClientPlayNetworking.registerGlobalReceiver(
				LaserVisionNetworking.HEAT_MARK_PACKET,
				(client, handler, buffer, responseSender) -> {
					// Payload: position, normal, size, lifetime multiplier and variant. Validation
					// and clamping happen in addExternalHeatMark.
					class_243 position = readVec(buffer);
					class_243 normal = readVec(buffer);
					float size = buffer.readFloat();
					float lifetimeMultiplier = buffer.readFloat();
					int variant = buffer.readUnsignedByte();
					client.execute(() -> addExternalHeatMark(
							client, position, normal, size, lifetimeMultiplier, variant));
				});

		ClientPlayNetworking.registerGlobalReceiver(
				LaserVisionNetworking.MOB_HEAT_MARK_PACKET,
				(client, handler, buffer, responseSender) -> {
					// Same payload as HEAT_MARK_PACKET preceded by a caster id. The mark is added
					// only while that caster resolves to a class_1309.
					int casterId = buffer.method_10816();
					class_243 position = readVec(buffer);
					class_243 normal = readVec(buffer);
					float size = buffer.readFloat();
					float lifetimeMultiplier = buffer.readFloat();
					int variant = buffer.readUnsignedByte();
					client.execute(() -> {
						if (client.field_1687 == null
								|| !(client.field_1687.method_8469(casterId) instanceof class_1309)) {
							return;
						}
						addExternalHeatMark(client, position, normal, size, lifetimeMultiplier, variant);
					});
				});
		ClientPlayNetworking.registerGlobalReceiver(
				LaserVisionNetworking.SLAM_PACKET,
				(client, handler, buffer, responseSender) -> {
					class_243 position = readVec(buffer);
					// The radius arrives as a double and is floored at 0.1, so the ring size stays
					// above zero.
					float radius = (float) buffer.readDouble();
					client.execute(() -> SLAMS.add(new AirShockwaveVisual(
							position,
							new class_243(0.0, 1.0, 0.0),
							Math.max(0.1f, radius),
							nowAt(position),
							SLAM_LIFETIME_TICKS)));
				});
		ClientPlayNetworking.registerGlobalReceiver(
				LaserVisionNetworking.FLIGHT_SHOCKWAVE_PACKET,
				(client, handler, buffer, responseSender) -> {
					class_243 center = readVec(buffer);
					class_243 normal = readVec(buffer);
					float radius = (float) buffer.readDouble();
					client.execute(() -> FLIGHT_SHOCKWAVES.add(new AirShockwaveVisual(
							center,
							normal,
							Math.max(0.1f, radius),
							nowAt(center),
							FLIGHT_SHOCKWAVE_LIFETIME_TICKS)));
				});
		// Payload: energy, depleted flag and the laser maximum level. Energy is clamped to 0..100,
		// and the level is floored at 10, so a sent value of 0 still allows the normal range.
		ClientPlayNetworking.registerGlobalReceiver(
				LaserVisionNetworking.ENERGY_PACKET,
				(client, handler, buffer, responseSender) -> {
					float energy = buffer.readFloat();
					boolean depletedNow = buffer.readBoolean();
					int maximumLevel = buffer.readUnsignedByte();
					client.execute(() -> {
						targetEnergy = Math.max(0.0f, Math.min(100.0f, energy));
						depleted = depletedNow;
						laserMaximumIntensityLevel = Math.max(10, maximumLevel);
					});
				});
		ClientPlayNetworking.registerGlobalReceiver(
				LaserVisionNetworking.BEAM_CLASH_STATE_PACKET,
				(client, handler, buffer, responseSender) -> {
					// Only clashes involving the local player move the camera. The lock is
					// re-armed to expire 3 ticks after each packet, so it lasts only while packets
					// keep arriving.
					int firstEntityId = buffer.method_10816();
					int secondEntityId = buffer.method_10816();
					class_243 position = readVec(buffer);
					readVec(buffer);
					client.execute(() -> {
						if (client.field_1724 == null
								|| client.field_1687 == null
								|| (client.field_1724.method_5628() != firstEntityId
								&& client.field_1724.method_5628() != secondEntityId)) {
							return;
						}
						if (clashCameraState == null) {
							clashCameraState = new ClashCameraState(
									position,
									client.field_1687.method_8510() + 3L);
						} else {
							// Updating an existing state keeps its smoothed point and velocities,
							// so the camera keeps turning smoothly toward a moving clash point.
							clashCameraState.updateTarget(
									position,
									client.field_1687.method_8510() + 3L);
						}
					});
				});
		ClientPlayNetworking.registerGlobalReceiver(
				LaserVisionNetworking.BEAM_CLASH_EXPLOSION_PACKET,
				(client, handler, buffer, responseSender) -> {
					class_243 position = readVec(buffer);
					float radius = (float) buffer.readDouble();
					int expansionTicks = buffer.method_10816();
					int colorRgb = buffer.readInt();
					float power = buffer.readFloat();
					// Drawing of the explosion itself is handed to StarlightClient.
					client.execute(() -> StarlightClient.spawnColoredChargedExplosion(
							position, radius, expansionTicks, colorRgb, power));
				});
		ClientPlayNetworking.registerGlobalReceiver(
				LaserVisionNetworking.BEAM_CLASH_PARTICLES_PACKET,
				(client, handler, buffer, responseSender) -> {
					// Payload: position, axis, an explosion flag and a charged-vs-charged flag,
					// which together pick the burst size in spawnBeamClashParticles.
					class_243 position = readVec(buffer);
					class_243 axis = readVec(buffer);
					boolean explosion = buffer.readBoolean();
					boolean chargedVsCharged = buffer.readBoolean();
					client.execute(() -> spawnBeamClashParticles(
							client, position, axis, explosion, chargedVsCharged));
				});
		ClientPlayNetworking.registerGlobalReceiver(
				LaserVisionNetworking.MOB_BEAM_CLASH_PARTICLES_PACKET,
				(client, handler, buffer, responseSender) -> {
					// Mob variant of the particle packet. It adds a caster id and is ignored
					// unless that caster resolves to a class_1309.
					int casterId = buffer.method_10816();
					class_243 position = readVec(buffer);
					class_243 axis = readVec(buffer);
					boolean explosion = buffer.readBoolean();
					boolean chargedVsCharged = buffer.readBoolean();
					client.execute(() -> {
						if (client.field_1687 == null
								|| !(client.field_1687.method_8469(casterId) instanceof class_1309)) {
							return;
						}
						spawnBeamClashParticles(
								client, position, axis, explosion, chargedVsCharged);
					});
				});
		ClientPlayNetworking.registerGlobalReceiver(
				LaserVisionNetworking.BEAM_CLASH_SHOCKWAVE_PACKET,
				(client, handler, buffer, responseSender) -> {
					// The radius is floored at 0.1; the color set is chosen later from
					// chargedVsCharged in drawBeamClashShockwaves.
					class_243 position = readVec(buffer);
					float radius = (float) buffer.readDouble();
					boolean chargedVsCharged = buffer.readBoolean();
					client.execute(() -> BEAM_CLASH_SHOCKWAVES.add(
							new BeamClashShockwaveVisual(
									position,
									Math.max(0.1f, radius),
									chargedVsCharged,
									nowAt(position))));
				});
		ClientPlayNetworking.registerGlobalReceiver(
				LaserVisionNetworking.MOB_BEAM_CLASH_SHOCKWAVE_PACKET,
				(client, handler, buffer, responseSender) -> {
					// Mob variant of the shockwave packet, gated on the caster resolving to a
					// class_1309.
					int casterId = buffer.method_10816();
					class_243 position = readVec(buffer);
					float radius = (float) buffer.readDouble();
					boolean chargedVsCharged = buffer.readBoolean();
					client.execute(() -> {
						if (client.field_1687 == null
								|| !(client.field_1687.method_8469(casterId) instanceof class_1309)) {
							return;
						}
						BEAM_CLASH_SHOCKWAVES.add(
								new BeamClashShockwaveVisual(
										position,
										Math.max(0.1f, radius),
										chargedVsCharged,
										nowAt(position)));
					});
				});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
			// Besides the world visuals, this also resets the sent-input flags, the HUD energy and
			// the clash camera. Setting lastWorld to null makes the next world compare as a
			// change.
			clearWorldVisuals();
			lastWorld = null;
			lastSentActive = false;
			lastJump = false;
			lastSneak = false;
			lastSprint = false;
			lastSprintHeld = false;
			lastForward = false;
			flightInputHeartbeatTicks = 0;
			wasGroundedLastTick = false;
			targetEnergy = 100.0f;
			displayedEnergy = 100.0f;
			depleted = false;
			clashCameraState = null;
		});
		WorldRenderEvents.START.register(
				context -> {
					// Per-frame reset. Anchors and the deferred first-person frame from the last
					// frame must not leak into this one.
					RENDERED_PLAYER_EYE_ANCHORS.clear();
					firstPersonBeamFrame = null;
				});
		WorldRenderEvents.LAST.register(context -> {
			class_4597 consumers = context.consumers();
			// HEAT_MARKS is part of this check. When the draw branch does not run, marks are
			// still aged out by tickHeatMarks.
			if (consumers != null
					&& (!ACTIVE.isEmpty()
					|| !HEAT_MARKS.isEmpty()
					|| !SLAMS.isEmpty()
					|| !FLIGHT_SHOCKWAVES.isEmpty()
					|| !HOMELANDER_GROUND_WAVES.isEmpty()
					|| !HOMELANDER_CLAP_WAVES.isEmpty()
					|| !BEAM_CLASH_PARTICLES.isEmpty()
					|| !BEAM_CLASH_SHOCKWAVES.isEmpty())) {
				// Three targets: vertices (lightning layer) for shockwaves and heat marks,
				// luminousVertices for beams, glows, ribbons and clash effects, and
				// darkCoreVertices for beam cores.
				class_4588 vertices = consumers.getBuffer(AbilityRenderLayers.lightning());
				class_4588 luminousVertices =
						AbilityBloom.luminous(consumers, AbilityRenderLayers.lightning());
				class_4588 darkCoreVertices = consumers.getBuffer(BeamRenderLayers.darkCore());
				// All draw helpers subtract the camera position from world positions before
				// emitting vertices with this matrix.
				Matrix4f matrix = context.matrixStack().method_23760().method_23761();
				class_243 camera = context.camera().method_19326();
				// Rebuilt every frame so that beams ending at the same clash point merge into one
				// pulse pair.
				Map<ClashVisualKey, ClashVisual> clashVisuals = new HashMap<>();
				Iterator<Map.Entry<Integer, ClientLaserState>> iterator
						= ACTIVE.entrySet().iterator();

				while (iterator.hasNext()) {
					Map.Entry<Integer, ClientLaserState> entry = iterator.next();
					ClientLaserState state = entry.getValue();
					class_1297 source = context.world()
							.method_8469(entry.getKey());
					// Entries whose entity is gone, is not a class_1309, or reports method_31481
					// are dropped together with their dynamic light.
					if (!(source instanceof class_1309) || source.method_31481()) {
						iterator.remove();
						removeDynamicLight(entry.getKey());
						continue;
					}
					// The fade is measured in visual time at the beam start, so locally slowed
					// time also slows the fade.
					float fadeScale = state.fadeScale(
							SandevistanClient.visualTimeAt(
									state.current.leftStart(), context.tickDelta()));
					if (state.fading && fadeScale <= 0.0f) {
						iterator.remove();
						continue;
					}
					// Partial tick adjusted to the local time scale at the beam's start x and z.
					float visualDelta = SandevistanClient.tickDeltaAt(
							state.current.leftStart().field_1352,
							state.current.leftStart().field_1350,
							context.tickDelta());
					// authoritativeSnapshot keeps the interpolated server pose. Aim alignment,
					// pulse timing and ribbon timing read it even after the presentation pose has
					// been replaced below.
					LaserSnapshot snapshot = state.interpolate(visualDelta, fadeScale);
					LaserSnapshot authoritativeSnapshot = snapshot;
					// Recorded before any pose adjustment, so a later fade freezes at the
					// interpolated server-space pose of the last drawn frame.
					if (!state.fading) {
						state.rememberRendered(snapshot);
					}
					class_310 client = class_310.method_1551();
					boolean isFirstPerson = source == client.field_1724
							&& client.field_1690.method_31044().method_31034();
					FirstPersonCameraBasis firstPersonCamera =
							isFirstPerson ? firstPersonCameraBasis(context.camera()) : null;
					// Pose adjustments run in this order: mob eye anchor, rendered player eye
					// anchors (third person), first-person camera geometry, then shared-endpoint
					// aim alignment for the local player. Each one replaces only the starts or
					// only the ends.
					if (!state.fading
							&& !snapshot.glowOnly()
							&& source instanceof class_1308 mob) {
						snapshot = mobPoseSnapshot(snapshot, mob, context.tickDelta());
					}
					if (!snapshot.glowOnly() && source instanceof class_742 && !isFirstPerson) {
						snapshot = playerHeadAnchoredSnapshot(snapshot, source.method_5628());
					}
					if (!snapshot.glowOnly() && isFirstPerson) {
						snapshot = firstPersonSnapshot(snapshot, firstPersonCamera);
					}
					if (!state.fading && !snapshot.glowOnly() && source == client.field_1724) {
						// Aim direction is the camera forward in first person and the render
						// rotation otherwise.
						snapshot = localAimAlignedSnapshot(
								snapshot,
								authoritativeSnapshot,
								firstPersonCamera == null
										? SandevistanClient.renderRotationVec(source, visualDelta)
										: firstPersonCamera.forward());
					}
					float pulseScale = beamPulseScale(SandevistanClient.visualTimeAt(
							authoritativeSnapshot.leftStart(), context.tickDelta()));
					// The local first-person beam is not drawn here; it is saved as a frame with a
					// copied matrix for renderFirstPersonBeamOverHands.
					boolean renderAfterHands = isFirstPerson && source == client.field_1724;

					if (!snapshot.glowOnly()) {
						if (renderAfterHands) {
							firstPersonBeamFrame = new FirstPersonBeamFrame(
									new Matrix4f(matrix), camera, snapshot, pulseScale);
						} else {
							if (FiskBeamExperiment.isEnabled()) {
								// Both beams share one cross-section axis, the vector from the
								// left start to the right start, so their flat faces line up.
								class_243 crossSectionAxis =
										snapshot.rightStart().method_1020(snapshot.leftStart());
								drawFiskBeam(
										matrix, camera, snapshot.leftStart(),
										snapshot.leftEnd(), snapshot.colorRgb(),
										snapshot.sizeMultiplier() * pulseScale,
										snapshot.coreProfile(), false,
										crossSectionAxis);
								drawFiskBeam(
										matrix, camera, snapshot.rightStart(),
										snapshot.rightEnd(), snapshot.colorRgb(),
										snapshot.sizeMultiplier() * pulseScale,
										snapshot.coreProfile(), false,
										crossSectionAxis);
							} else {
							drawBeam(
									matrix, luminousVertices, darkCoreVertices, camera,
									snapshot.leftStart(), snapshot.leftEnd(),
									snapshot.colorRgb(), snapshot.sizeMultiplier() * pulseScale,
									snapshot.coreProfile(), false);
							drawBeam(
									matrix, luminousVertices, darkCoreVertices, camera,
									snapshot.rightStart(), snapshot.rightEnd(),
									snapshot.colorRgb(), snapshot.sizeMultiplier() * pulseScale,
									snapshot.coreProfile(), false);
							}
						}
						// Flow ribbons appear only for intensity fractions above 1 and are skipped
						// while fading.
						if (!state.fading
								&& hasEmpoweredFlowRibbons(snapshot.intensityFraction())) {
							drawEmpoweredFlowRibbons(
									matrix,
									luminousVertices,
									camera,
									snapshot,
									SandevistanClient.visualTimeAt(
											authoritativeSnapshot.leftStart(),
											context.tickDelta()),
									false);
						}
						if (!state.fading) {
							// Impact glows and clash collection use the unpulsed size and are
							// skipped while fading.
							drawImpactGlow(
									matrix,
									luminousVertices,
									camera,
									snapshot.leftStart(),
									snapshot.leftEnd(),
									snapshot.leftImpact(),
									snapshot.colorRgb(),
									snapshot.sizeMultiplier());
							drawImpactGlow(
									matrix,
									luminousVertices,
									camera,
									snapshot.rightStart(),
									snapshot.rightEnd(),
									snapshot.rightImpact(),
									snapshot.colorRgb(),
									snapshot.sizeMultiplier());
							collectClashVisual(clashVisuals, snapshot.leftStart(), snapshot.leftEnd(),
									snapshot.leftImpact(), snapshot.colorRgb(),
									snapshot.sizeMultiplier());
							collectClashVisual(clashVisuals, snapshot.rightStart(), snapshot.rightEnd(),
									snapshot.rightImpact(), snapshot.colorRgb(),
									snapshot.sizeMultiplier());
						}
					}
				}
				// The experimental renderer batches its beams and is flushed once after every beam
				// has been queued.
				if (FiskBeamExperiment.isEnabled()) {
					FiskBeamExperiment.flush();
				}
				// One pulse pair is drawn per merged clash point, timed by the visual time at that
				// point.
				for (ClashVisual clash : clashVisuals.values()) {
					drawClashPulses(matrix, luminousVertices, camera, clash,
									SandevistanClient.visualTimeAt(
											clash.position(), context.tickDelta()));
				}

				// Each draw helper also removes expired entries. Apart from heat marks, which
				// tickHeatMarks ages below, effects are pruned only while this branch runs.
				drawAirShockwaves(matrix, vertices, camera, context.tickDelta());
				drawHomelanderShockwaves(matrix, vertices, camera, context.tickDelta());
				drawBeamClashShockwaves(matrix, luminousVertices, camera, context.tickDelta());
				drawBeamClashParticles(matrix, luminousVertices, camera);
				drawHeatMarks(matrix, vertices, camera, context.tickDelta());
				return;
			}
			// When nothing was drawn, heat marks still expire here, so HEAT_MARKS cannot keep the
			// draw branch alive forever.
			if (context.world() != null) {
				tickHeatMarks(context.tickDelta());
			}
		});
		HudRenderCallback.EVENT.register((context, tickDelta) -> {
			class_310 client = class_310.method_1551();
			if (client.field_1724 == null
					|| !client.field_1690.method_31044().method_31034()) {
				return;
			}
			// The vignette is drawn only for a non-fading local beam while the perspective's
			// method_31034 is true. Its strength uses the current snapshot's size, not the
			// interpolated one.
			ClientLaserState state = ACTIVE.get(client.field_1724.method_5628());
			if (state == null || state.fading) {
				return;
			}
			float intensity = state.current.sizeMultiplier();
			int colorRgb = state.current.colorRgb();
			renderLaserVignette(context, intensity, colorRgb);
		});
	}

	/**
	 * Draws a full-screen tinted vignette with additive blending. Alpha is min(1, intensity * 0.40
	 * + 0.15): intensity 0 gives 0.15, intensity 1 gives 0.55, and intensity 2.125 or more gives
	 * 1.
	 */
	public static void renderLaserVignette(
			class_332 context, float intensity, int colorRgb) {
		context.method_51452();
		RenderSystem.disableDepthTest();
		RenderSystem.depthMask(false);
		RenderSystem.enableBlend();
		RenderSystem.blendFunc(
				GlStateManager.class_4535.SRC_ALPHA,
				GlStateManager.class_4534.ONE);
		float r = ((colorRgb >> 16) & 0xFF) / 255.0f;
		float g = ((colorRgb >> 8) & 0xFF) / 255.0f;
		float b = (colorRgb & 0xFF) / 255.0f;
		float a = Math.min(1.0f, intensity * 0.40f + 0.15f);
		RenderSystem.setShaderColor(r, g, b, a);

		// The shader's sampler, matrices and color modulator are all set by hand before the quad
		// is built.
		class_5944 shader = class_757.method_34542();
		class_2960 texture = new class_2960("textures/misc/vignette.png");
		shader.method_34583(
				"Sampler0",
				class_310.method_1551()
						.method_1531()
						.method_4619(texture)
						.method_4624());
		shader.method_34582("ModelViewMat")
				.method_1250(RenderSystem.getModelViewMatrix());
		shader.method_34582("ProjMat")
				.method_1250(RenderSystem.getProjectionMatrix());
		shader.method_34582("ColorModulator")
				.method_35657(r, g, b, a);

		class_287 buffer =
				class_289.method_1348().method_1349();
		buffer.method_1328(
				class_293.class_5596.field_27382,
				class_290.field_1585);

		Matrix4f matrix = context.method_51448().method_23760().method_23761();
		float width = context.method_51421();
		float height = context.method_51443();

		// Corners (0,0), (0,h), (w,h) and (w,0) carry UVs at the matching texture corners, so the
		// texture stretches over the full width and height.
		buffer.method_22918(matrix, 0.0f, 0.0f, -90.0f)
				.method_22913(0.0f, 0.0f)
				.method_1344();
		buffer.method_22918(matrix, 0.0f, height, -90.0f)
				.method_22913(0.0f, 1.0f)
				.method_1344();
		buffer.method_22918(matrix, width, height, -90.0f)
				.method_22913(1.0f, 1.0f)
				.method_1344();
		buffer.method_22918(matrix, width, 0.0f, -90.0f)
				.method_22913(1.0f, 0.0f)
				.method_1344();

		// Paired with method_34585 in the finally block.
		shader.method_34586();
		try {
			// Additive blending (GL_FUNC_ADD, SRC_ALPHA/ONE for color).
			RenderSystem.enableBlend();
			RenderSystem.blendEquation(32774);
			RenderSystem.blendFuncSeparate(
					770, 1,
					0, 1);
			class_286.method_43437(buffer.method_1326());
		} finally {
			shader.method_34585();
			RenderSystem.depthMask(true);
			RenderSystem.enableDepthTest();
			RenderSystem.setShaderColor(1f, 1f, 1f, 1f);
			RenderSystem.defaultBlendFunc();
		}
	}

	/**
	 * Clears every per-world collection and frame reference, resets PoweredMobFlightPose and drops
	 * dynamic lights. Energy, intensity and input flags are reset separately by the tick and
	 * disconnect handlers.
	 */
	private static void clearWorldVisuals() {
		ACTIVE.clear();
		HEAT_MARKS.clear();
		SLAMS.clear();
		FLIGHT_SHOCKWAVES.clear();
		HOMELANDER_GROUND_WAVES.clear();
		HOMELANDER_CLAP_WAVES.clear();
		BEAM_CLASH_PARTICLES.clear();
		BEAM_CLASH_SHOCKWAVES.clear();
		FLIGHT_STATES.clear();
		RENDERED_PLAYER_EYE_ANCHORS.clear();
		firstPersonBeamFrame = null;
		clashCameraState = null;
		PoweredMobFlightPose.reset();
		clearDynamicLights();
	}

	private static void updateDynamicLight(int entityId, LaserSnapshot snapshot) {
		// Glow-only snapshots remove the light instead of updating it.
		if (snapshot.glowOnly()) {
			removeDynamicLight(entityId);
		} else if (DYNAMIC_LIGHTS_LOADED) {
			LaserDynamicLighting.update(entityId, snapshot);
		}
	}

	private static void removeDynamicLight(int entityId) {
		if (DYNAMIC_LIGHTS_LOADED) {
			LaserDynamicLighting.remove(entityId);
		}
	}

	private static void clearDynamicLights() {
		if (DYNAMIC_LIGHTS_LOADED) {
			LaserDynamicLighting.clear();
		}
	}

	/**
	 * True only for a stored sprint-flight mode whose expiry is not yet past in the entity's own
	 * world time.
	 */
	public static boolean isLaserFlying(class_1297 entity) {
		FlightVisualState state = FLIGHT_STATES.get(entity.method_5628());
		return state != null
				&& LaserVisionNetworking.isSprintFlight(state.mode())
				&& entity.method_37908().method_8510() <= state.expiresAt();
	}

	/**
	 * Returns the stored mode, or -1 when there is no state or it has expired.
	 */
	public static int getFlightVisualMode(class_1297 entity) {
		FlightVisualState state = FLIGHT_STATES.get(entity.method_5628());
		return state != null && entity.method_37908().method_8510() <= state.expiresAt()
				? state.mode() : -1;
	}

	public static boolean isLocalLaserOverlayActive() {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null) {
			return false;
		}
		ClientLaserState state = ACTIVE.get(client.field_1724.method_5628());
		return state != null && !state.fading;
	}

	/**
	 * Entry point for flight-mode changes that arrive outside FLIGHT_PACKET. It applies the same
	 * removal, method_18382 and hover-ring rules, and does nothing without a world.
	 */
	public static void receiveExternalFlightMode(int entityId, int mode) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 == null) {
			return;
		}
		FlightVisualState previous = FLIGHT_STATES.get(entityId);
		if (mode == -1) {
			FLIGHT_STATES.remove(entityId);
			class_1297 entity = client.field_1687.method_8469(entityId);
			if (previous != null
					&& LaserVisionNetworking.isSprintFlight(previous.mode())
					&& entity != null) {
				entity.method_18382();
			}
			return;
		}
		boolean wasSprinting = previous != null
				&& LaserVisionNetworking.isSprintFlight(previous.mode());
		boolean startingHover = previous == null
				&& mode == 1;
		FLIGHT_STATES.put(entityId, new FlightVisualState(
				mode,
				client.field_1687.method_8510() + FLIGHT_STATE_TIMEOUT_TICKS));
		class_1297 entity = client.field_1687.method_8469(entityId);
		if (entity != null && (wasSprinting
				|| LaserVisionNetworking.isSprintFlight(mode))) {
			entity.method_18382();
		}
		if (startingHover && entity != null) {
			class_243 center = entity.method_19538().method_1031(0.0, 0.08, 0.0);
			SLAMS.add(new AirShockwaveVisual(
					center,
					new class_243(0.0, 1.0, 0.0),
					1.25f,
					nowAt(center),
					18));
		}
	}

	/**
	 * Adds a slam ring stamped with the local visual time. The radius is floored at 0.1, and
	 * nothing is added without a world.
	 */
	public static void receiveExternalSlam(class_243 position, float radius) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 != null) {
			SLAMS.add(new AirShockwaveVisual(
					position,
					new class_243(0.0, 1.0, 0.0),
					Math.max(0.1f, radius),
					nowAt(position),
					SLAM_LIFETIME_TICKS));
		}
	}

	/**
	 * Adds a ring of FLIGHT_SHOCKWAVE_LIFETIME_TICKS around the given normal, with the radius
	 * floored at 0.1.
	 */
	public static void receiveExternalFlightShockwave(class_243 center, class_243 normal, float radius) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 != null) {
			FLIGHT_SHOCKWAVES.add(new AirShockwaveVisual(
					center,
					normal,
					Math.max(0.1f, radius),
					nowAt(center),
					FLIGHT_SHOCKWAVE_LIFETIME_TICKS));
		}
	}

	/**
	 * The radius floor of 0.1 and speed floor of 0.05 keep reachTicks = radius / speed finite in
	 * drawHomelanderShockwaves. Example: radius 6 at speed 0.5 reaches full size in 12 ticks.
	 */
	public static void receiveHomelanderGroundWave(class_243 center, float radius, float speed) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 != null) {
			HOMELANDER_GROUND_WAVES.add(new GroundWaveVisual(
					center, Math.max(0.1f, radius), Math.max(0.05f, speed), nowAt(center)));
		}
	}

	public static void receiveHomelanderClapWave(
			class_243 origin, class_243 direction, float range, float speed, float radius) {
		class_310 client = class_310.method_1551();
		if (client.field_1687 != null) {
			// A near-zero direction falls back to +Z, so the ring always has a usable facing axis.
			class_243 normal = direction.method_1027() < 1.0E-6
					? new class_243(0.0, 0.0, 1.0)
					: direction.method_1029();
			HOMELANDER_CLAP_WAVES.add(new ClapWaveVisual(
					origin,
					normal,
					Math.max(0.1f, range),
					Math.max(0.05f, speed),
					nowAt(origin)));
		}
	}

	/** Whether the local player's laser is active and only showing the eye glow. */
	public static boolean isLocalGlowOnlyActive() {
		class_310 client = class_310.method_1551();
		if (client.field_1724 == null) {
			return false;
		}
		ClientLaserState state = ACTIVE.get(client.field_1724.method_5628());
		return state != null && !state.fading && state.current.glowOnly();
	}

	/**
	 * Requires a non-fading beam and excludes the local player while the perspective's
	 * method_31034 is true.
	 */
	public static boolean shouldRenderEyeGlows(class_1297 entity) {
		ClientLaserState state = ACTIVE.get(entity.method_5628());
		return state != null
				&& !state.fading
				&& shouldRenderEyes(entity);
	}

	/**
	 * Anchors are wanted only for beams that draw a ray. The first-person local player is excluded
	 * because firstPersonGeometry places those starts from the camera instead.
	 */
	public static boolean shouldCaptureEyeAnchors(class_1297 entity) {
		if (entity == null) {
			return false;
		}
		ClientLaserState state = ACTIVE.get(entity.method_5628());
		if (state == null || state.current.glowOnly()) {
			return false;
		}
		class_310 client = class_310.method_1551();
		return entity != client.field_1724
				|| !client.field_1690.method_31044().method_31034();
	}

	public static void recordRenderedEyeAnchors(
			class_1297 entity, class_243 leftEye, class_243 rightEye) {
		// Anchors with any non-finite component are ignored, and the beam keeps its unanchored
		// starts for this frame.
		if (!shouldCaptureEyeAnchors(entity)
				|| !isFinite(leftEye)
				|| !isFinite(rightEye)) {
			return;
		}
		RENDERED_PLAYER_EYE_ANCHORS.put(
				entity.method_5628(), new RenderedEyeAnchors(leftEye, rightEye));
	}

	public static int eyeGlowColor(class_1297 entity) {
		ClientLaserState state = ACTIVE.get(entity.method_5628());
		// Without a beam state, a fixed fallback color is returned.
		return state == null ? 0xFF3030 : state.current.colorRgb();
	}

	public static int intensityLevel() {
		return intensityLevel;
	}

	/** Selected intensity as a fraction of the active power's maximum level. */
	public static float intensityAdjustmentProgress() {
		// Example: level 5 with a maximum of 10 gives 0.5, and level 25 with a maximum of 25 gives
		// 1.0. The max(1, …) guard prevents division by zero.
		return (float) intensityLevel / Math.max(1, currentMaximumLevel());
	}

	public static void setSpeedMaximumLevel(int maximumLevel) {
		speedMaximumLevel = Math.max(10, maximumLevel);
	}

	/**
	 * The pulse swings between 0.88 and 1.0 with animationProgress. Example: size 0.2 is raised to
	 * the 0.35 floor, giving between 0.308 and 0.35.
	 */
	public static float eyeGlowIntensity(class_1297 entity, float animationProgress) {
		ClientLaserState state = ACTIVE.get(entity.method_5628());
		if (state == null) {
			return 0.0f;
		}
		float pulse = 0.94f + 0.06f * (float) Math.sin(animationProgress * 0.45f);
		return Math.max(0.35f, state.current.sizeMultiplier()) * pulse;
	}

	/**
	 * The local player uses its customization value. Other entities measure the distance between
	 * their current left and right starts, clamped by BeamCustomization, with 0.18 when there is
	 * no beam.
	 */
	public static double eyeGlowSeparation(class_1297 entity) {
		if (entity != null && entity == class_310.method_1551().field_1724) {
			return CompoundCustomizationClient.eyeSeparation();
		}
		ClientLaserState state = entity == null ? null : ACTIVE.get(entity.method_5628());
		if (state == null) {
			return 0.18;
		}
		double value =
				state.current.leftStart().method_1022(state.current.rightStart());
		return BeamCustomization.clampEyeSeparation(value);
	}

	/**
	 * For other entities the offset is recovered from the current beam: the start midpoint, minus
	 * the eye position, minus 0.12 along the aim, projected onto the face-up axis. If the aim
	 * cannot be found, -0.06 is returned.
	 */
	public static double eyeGlowVerticalOffset(class_1297 entity, float tickDelta) {
		if (entity != null && entity == class_310.method_1551().field_1724) {
			return CompoundCustomizationClient.eyeVertical();
		}
		ClientLaserState state = entity == null ? null : ACTIVE.get(entity.method_5628());
		if (state == null) {
			return -0.06;
		}
		class_243 center = state.current.leftStart()
				.method_1019(state.current.rightStart()).method_1021(0.5);
		class_243 direction = state.current.leftEnd().method_1019(state.current.rightEnd())
				.method_1021(0.5).method_1020(center);
		// When the starts and ends share a midpoint, the render rotation is used, and a zero
		// rotation falls back to the default.
		if (direction.method_1027() < 1.0E-8) {
			direction = SandevistanClient.renderRotationVec(entity, tickDelta);
		}
		if (direction.method_1027() < 1.0E-8) {
			return -0.06;
		}
		direction = direction.method_1029();
		class_243 right = direction.method_1036(new class_243(0.0, 1.0, 0.0));
		right = right.method_1027() < 1.0E-8 ? new class_243(1.0, 0.0, 0.0) : right.method_1029();
		class_243 faceUp = right.method_1036(direction);
		faceUp = faceUp.method_1027() < 1.0E-8 ? new class_243(0.0, 1.0, 0.0) : faceUp.method_1029();
		double value = center.method_1020(beamEyePos(entity, tickDelta))
				.method_1020(direction.method_1021(0.12)).method_1026(faceUp);
		return BeamCustomization.clampVerticalOffset(value);
	}

	public static boolean shouldReplaceExperienceBar() {
		// The bar stays replaced until both the server value is full and the eased display has
		// caught up, or while energy is depleted.
		return targetEnergy < 99.95f || displayedEnergy < 99.5f || depleted;
	}

	public static float resourceEnergy() {
		return targetEnergy;
	}

	public static void resetHudState() {
		targetEnergy = 100.0f;
		displayedEnergy = 100.0f;
		depleted = false;
	}

	public static void renderEnergyBar(class_332 context, int x) {
		// Eases 18% of the remaining gap per call and snaps when within 0.08. Example: with target
		// 50 and display 100, the first call shows 91.
		displayedEnergy += (targetEnergy - displayedEnergy) * 0.18f;
		if (Math.abs(displayedEnergy - targetEnergy) < 0.08f) {
			displayedEnergy = targetEnergy;
		}
		// The bar is 182 wide and 5 tall, 29 pixels above the bottom. Example: 50 energy fills
		// round(91.0) = 91 pixels. The depleted flag swaps every fill and text color.
		int y = context.method_51443() - 29;
		int width = 182;
		int fillWidth = Math.max(0, Math.min(width,
				Math.round(width * displayedEnergy / 100.0f)));
		context.method_25294(x, y, x + width, y + 5, -1442376679);
		context.method_25294(x + 1, y + 1, x + width - 1, y + 4,
				depleted ? -1439681482 : -1442305206);
		if (fillWidth > 0) {
			context.method_25294(x, y, x + fillWidth, y + 5,
					depleted ? -7695463 : -12398593);
			context.method_25294(x, y, x + fillWidth, y + 1,
					depleted ? -3024675 : -2819073);
		}
		// The number is centered on the screen width, 9 pixels above the bar, and shows the
		// rounded server value rather than the eased one.
		context.method_25300(
				class_310.method_1551().field_1772,
				Integer.toString(Math.round(targetEnergy)),
				context.method_51421() / 2,
				y - 9,
				depleted ? 12568524 : 11072255);
	}

	/**
	 * Removes states whose expiry is strictly before the current world time, and calls
	 * method_18382 on any still-present entity that was in sprint flight.
	 */
	private static void cleanupExpiredFlightStates(class_310 client) {
		if (client.field_1687 == null) {
			return;
		}
		long worldTime = client.field_1687.method_8510();
		Iterator<Map.Entry<Integer, FlightVisualState>> iterator =
				FLIGHT_STATES.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, FlightVisualState> entry = iterator.next();
			if (entry.getValue().expiresAt() >= worldTime) {
				continue;
			}
			class_1297 entity = client.field_1687.method_8469(entry.getKey());
			boolean wasFlying = LaserVisionNetworking.isSprintFlight(entry.getValue().mode());
			iterator.remove();
			if (wasFlying && entity != null) {
				entity.method_18382();
			}
		}
	}

	/**
	 * Only the starts come from the camera geometry. Ends, impacts and every scalar are copied
	 * from the incoming snapshot.
	 */
	private static LaserSnapshot firstPersonSnapshot(LaserSnapshot snapshot, FirstPersonCameraBasis camera) {
		FirstPersonBeamGeometry geometry = firstPersonGeometry(
				camera.position(),
				camera.forward(),
				camera.right(),
				camera.up(),
				snapshot.leftEnd(),
				snapshot.rightEnd());
		return new LaserSnapshot(
				geometry.leftStart(),
				geometry.leftEnd(),
				snapshot.leftImpact(),
				geometry.rightStart(),
				geometry.rightEnd(),
				snapshot.rightImpact(),
				snapshot.colorRgb(),
				snapshot.coreProfile(),
				snapshot.intensityFraction(),
				snapshot.sizeMultiplier(),
				snapshot.blockImpactParticleBudget(),
				snapshot.glowOnly());
	}

	/**
	 * Moves the beam origins onto the mob's rendered eye anchor, keeping the
	 * server's eye separation and endpoints.
	 */
	private static LaserSnapshot mobPoseSnapshot(
			LaserSnapshot snapshot, class_1308 source, float tickDelta) {
		// The aim is the midpoint of the ends minus the midpoint of the starts. If that is
		// non-finite or near zero, the mob's render rotation is used, and then +Z.
		class_243 authoritativeCenter = snapshot.leftStart().method_1019(snapshot.rightStart()).method_1021(0.5);
		class_243 endCenter = snapshot.leftEnd().method_1019(snapshot.rightEnd()).method_1021(0.5);
		class_243 direction = endCenter.method_1020(authoritativeCenter);
		if (!isFinite(direction) || direction.method_1027() < 1.0E-8) {
			direction = SandevistanClient.renderRotationVec(source, tickDelta);
		}
		direction = direction.method_1027() < 1.0E-8
				? new class_243(0.0, 0.0, 1.0)
				: direction.method_1029();
		// A non-finite separation collapses to field_1353, so both starts land on the rendered
		// center.
		class_243 separation = snapshot.rightStart().method_1020(snapshot.leftStart());
		if (!isFinite(separation)) {
			separation = class_243.field_1353;
		}
		// The shared center is the rendered eye anchor plus 0.12 along the aim and 0.06 down.
		// Example: a separation of (0.2,0,0) puts the starts at center -(0.1,0,0) and +(0.1,0,0).
		class_243 renderedCenter =
				PoweredMobFlightPose.renderedEyeAnchor(source, tickDelta)
						.method_1019(direction.method_1021(0.12))
						.method_1031(0.0, -0.06, 0.0);
		class_243 leftStart =
				renderedCenter.method_1020(separation.method_1021(0.5));
		class_243 rightStart =
				renderedCenter.method_1019(separation.method_1021(0.5));
		return new LaserSnapshot(leftStart, snapshot.leftEnd(),
				snapshot.leftImpact(), rightStart, snapshot.rightEnd(),
				snapshot.rightImpact(), snapshot.colorRgb(),
				snapshot.coreProfile(), snapshot.intensityFraction(),
				snapshot.sizeMultiplier(),
				snapshot.blockImpactParticleBudget(), snapshot.glowOnly());
	}

	/**
	 * Returns the snapshot unchanged when no anchors were recorded this frame for the entity.
	 */
	private static LaserSnapshot playerHeadAnchoredSnapshot(
			LaserSnapshot snapshot, int entityId) {
		RenderedEyeAnchors anchors = RENDERED_PLAYER_EYE_ANCHORS.get(entityId);
		return anchors == null
				? snapshot
				: withRenderedPlayerEyeAnchors(snapshot, anchors.leftEye(), anchors.rightEye());
	}

	static LaserSnapshot withRenderedPlayerEyeAnchors(
			LaserSnapshot snapshot, class_243 leftEye, class_243 rightEye) {
		return new LaserSnapshot(
				leftEye,
				snapshot.leftEnd(),
				snapshot.leftImpact(),
				rightEye,
				snapshot.rightEnd(),
				snapshot.rightImpact(),
				snapshot.colorRgb(),
				snapshot.coreProfile(),
				snapshot.intensityFraction(),
				snapshot.sizeMultiplier(),
				snapshot.blockImpactParticleBudget(),
				snapshot.glowOnly());
	}

	/**
	 * Both ends are replaced by one point from BeamAimPresentation, so the local player's two
	 * beams meet at a single target that follows the current aim. Starts and all scalars come from
	 * the presentation snapshot.
	 */
	static LaserSnapshot localAimAlignedSnapshot(
			LaserSnapshot presentation,
			LaserSnapshot authoritative,
			class_243 currentAimDirection) {
		class_243 sharedEnd = BeamAimPresentation.sharedEndpoint(
				presentation.leftStart(), presentation.rightStart(),
				authoritative.leftStart(), authoritative.leftEnd(),
				authoritative.rightStart(), authoritative.rightEnd(),
				currentAimDirection);
		return new LaserSnapshot(
				presentation.leftStart(), sharedEnd, presentation.leftImpact(),
				presentation.rightStart(), sharedEnd,
				presentation.rightImpact(), presentation.colorRgb(),
				presentation.coreProfile(), presentation.intensityFraction(),
				presentation.sizeMultiplier(),
				presentation.blockImpactParticleBudget(), presentation.glowOnly());
	}

	static float beamPulseScale(double visualTime) {
		return EnergyBeamRenderer.subtlePulseScale(visualTime);
	}

	private static boolean isFinite(class_243 value) {
		// A null vector counts as non-finite.
		return value != null
				&& Double.isFinite(value.field_1352)
				&& Double.isFinite(value.field_1351)
				&& Double.isFinite(value.field_1350);
	}

	static FirstPersonBeamGeometry firstPersonGeometry(
			class_243 renderedCameraPosition,
			class_243 renderDirection,
			class_243 cameraRight,
			class_243 cameraUp,
			class_243 authoritativeLeftEnd,
			class_243 authoritativeRightEnd) {
		// Builds an orthonormal frame. right is cameraRight with its component along the aim
		// removed, and faceUp is cameraUp with its components along the aim and right removed.
		// Degenerate cases fall back to aim × +Y, then +X, and aim × right, then +Y.
		class_243 direction = renderDirection.method_1027() < 1.0E-6
				? new class_243(0.0, 0.0, 1.0)
				: renderDirection.method_1029();
		class_243 right = cameraRight.method_1020(
				direction.method_1021(cameraRight.method_1026(direction)));
		if (right.method_1027() < 1.0E-6) {
			right = direction.method_1036(new class_243(0.0, 1.0, 0.0));
			if (right.method_1027() < 1.0E-6) {
				right = new class_243(1.0, 0.0, 0.0);
			}
		}
		right = right.method_1029();
		class_243 faceUp = cameraUp.method_1020(
				direction.method_1021(cameraUp.method_1026(direction)))
				.method_1020(right.method_1021(cameraUp.method_1026(right)));
		if (faceUp.method_1027() < 1.0E-6) {
			faceUp = direction.method_1036(right);
		}
		faceUp = faceUp.method_1027() < 1.0E-6
				? new class_243(0.0, 1.0, 0.0)
				: faceUp.method_1029();

		// Customization is applied relative to the defaults 0.18 and -0.06. Example: separation
		// 0.18 and vertical -0.06 give a scale of 1 and no lift, so the starts sit 0.80 on each
		// side of a point 0.20 ahead of the camera.
		double separationScale =
				CompoundCustomizationClient.eyeSeparation() / 0.18;
		double verticalAdjustment =
				CompoundCustomizationClient.eyeVertical() - -0.06;
		class_243 renderedEyeCenter = renderedCameraPosition
				.method_1019(direction.method_1021(FIRST_PERSON_FORWARD_OFFSET))
				.method_1019(faceUp.method_1021(
						FIRST_PERSON_VERTICAL_OFFSET
								+ verticalAdjustment));
		double presentationSeparation =
				FIRST_PERSON_EYE_SEPARATION * separationScale;
		class_243 leftStart = renderedEyeCenter.method_1020(
				right.method_1021(presentationSeparation * 0.5));
		class_243 rightStart = renderedEyeCenter.method_1019(
				right.method_1021(presentationSeparation * 0.5));
		return new FirstPersonBeamGeometry(
				leftStart, authoritativeLeftEnd, rightStart, authoritativeRightEnd);
	}

	private static FirstPersonCameraBasis firstPersonCameraBasis(class_4184 camera) {
		// The +Z, +X and +Y unit axes are rotated by the camera's method_23767 value to get
		// forward, right and up.
		Vector3f forward = new Vector3f(0.0f, 0.0f, 1.0f);
		Vector3f right = new Vector3f(1.0f, 0.0f, 0.0f);
		Vector3f up = new Vector3f(0.0f, 1.0f, 0.0f);
		camera.method_23767().transform(forward);
		camera.method_23767().transform(right);
		camera.method_23767().transform(up);
		return new FirstPersonCameraBasis(
				camera.method_19326(),
				new class_243(forward.x, forward.y, forward.z),
				new class_243(right.x, right.y, right.z),
				new class_243(up.x, up.y, up.z));
	}

	/**
	 * Sprint-flying sources use 0.36 above their render position, class_1657 sources and
	 * lightning-sprinting or starlight-flying sources use 1.62, and anything else uses
	 * renderCameraPosVec.
	 */
	private static class_243 beamEyePos(class_1297 source, float tickDelta) {
		if (isLaserFlying(source)) {
			return SandevistanClient.renderPosition(source, tickDelta).method_1031(0.0, 0.36, 0.0);
		}
		if (source instanceof class_1657) {
			return SandevistanClient.renderPosition(source, tickDelta).method_1031(0.0, 1.62, 0.0);
		}
		if (StormfrontClient.isLightningSprinting(source)
				|| StarlightClient.isStarlightFlying(source)) {
			return SandevistanClient.renderPosition(source, tickDelta).method_1031(0.0, 1.62, 0.0);
		}
		return SandevistanClient.renderCameraPosVec(source, tickDelta);
	}

	private static boolean shouldRenderEyes(class_1297 source) {
		class_310 client = class_310.method_1551();
		return source != client.field_1724 || !client.field_1690.method_31044().method_31034();
	}

	private static void drawEyeGlow(
			Matrix4f matrix, class_4588 vertices, class_243 camera, class_1297 source,
			class_243 eyePosition, int colorRgb, float intensity, float tickDelta) {
		class_243 forward = SandevistanClient.renderRotationVec(source, tickDelta).method_1029();
		class_243 worldPosition = eyePosition.method_1019(forward.method_1021(0.17));
		class_243 toCamera = camera.method_1020(worldPosition).method_1029();
		class_243 side = toCamera.method_1036(new class_243(0.0, 1.0, 0.0));
		if (side.method_1027() < 1.0E-6) {
			side = new class_243(1.0, 0.0, 0.0);
		} else {
			side = side.method_1029();
		}
		class_243 up = side.method_1036(toCamera).method_1029();
		class_243 center = worldPosition.method_1020(camera);
		float pulse = 0.94f + 0.06f * (float) Math.sin((source.field_6012 + tickDelta) * 0.45f);
		float haloSize = 0.09f * (0.8f + intensity * 0.2f) * pulse;
		float middleSize = haloSize * 0.62f;
		float coreSize = haloSize * 0.28f;

		int red = red(colorRgb);
		int green = green(colorRgb);
		int blue = blue(colorRgb);
		drawBillboard(matrix, vertices, center, side, up, haloSize, red, green, blue, 165);
		drawBillboard(matrix, vertices, center, side, up, middleSize,
				mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), 225);
		drawBillboard(matrix, vertices, center, side, up, coreSize,
				mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), 255);
	}

	public static boolean handleMouseScroll(double verticalAmount) {
		class_310 client = class_310.method_1551();
		// Scrolling is not consumed without a player or connection, or while field_1755 is set.
		if (client.field_1724 == null || client.method_1562() == null || client.field_1755 != null) {
			return false;
		}
		boolean graniteHandled = GraniteBlastClient.handleMouseScroll(verticalAmount);
		// When GraniteBlastClient asks for suppression, the scroll is consumed without changing
		// intensity.
		if (GraniteBlastClient.shouldSuppressPowerScroll()) {
			return true;
		}
		if (!PowerKeyBindings.isAbilityOnePressed()) {
			return graniteHandled;
		}
		// While the first ability key is held, any scroll is consumed. Stepping up goes 0 to 10
		// one level at a time, then jumps to the maximum when it exceeds 10; stepping down drops
		// from above 10 straight to 10, then one level at a time to 0. Example with maximum 25: 9,
		// 10, 25, then 10, 9.
		if (verticalAmount != 0.0) {
			ChargeProgressHud.notifyAdjustment();
			int previousLevel = intensityLevel;
			int maximumLevel = currentMaximumLevel();
			if (verticalAmount > 0.0) {
				intensityLevel = intensityLevel < 10
						? intensityLevel + 1
						: intensityLevel == 10 && maximumLevel > 10 ? maximumLevel : intensityLevel;
			} else {
				intensityLevel = intensityLevel > 10
						? 10
						: Math.max(0, intensityLevel - 1);
			}
			// Packets go out only when the level actually changed, so scrolling at a limit sends
			// nothing.
			if (intensityLevel != previousLevel) {
				sendIntensity();
			}
		}
		return true;
	}

	public static boolean isClashCameraLocked() {
		class_310 client = class_310.method_1551();
		// Locked while the world time is at or before the expiry, a window that each clash packet
		// moves 3 ticks ahead.
		return clashCameraState != null
				&& client.field_1687 != null
				&& client.field_1687.method_8510() <= clashCameraState.expiresAt();
	}

	private static void updateClashCamera(class_310 client) {
		if (clashCameraState == null || client.field_1724 == null || client.field_1687 == null) {
			return;
		}
		if (client.field_1687.method_8510() > clashCameraState.expiresAt()) {
			clashCameraState = null;
			return;
		}

		// The smoothed point moves 22% of the way to the target each tick, so a target jump
		// spreads over several ticks.
		clashCameraState.smoothedPoint = clashCameraState.smoothedPoint.method_35590(
				clashCameraState.targetPoint, 0.22);
		class_243 offset = clashCameraState.smoothedPoint.method_1020(client.field_1724.method_33571());
		if (offset.method_1027() < 1.0E-6) {
			return;
		}

		double horizontal = Math.sqrt(offset.field_1352 * offset.field_1352 + offset.field_1350 * offset.field_1350);
		// The view angles toward the point come from atan2 of the horizontal offset minus 90
		// degrees for yaw, and the negated atan2 of height over horizontal distance for pitch. The
		// yaw error goes through class_3532.method_15393 before use.
		float targetYaw = (float) (Math.toDegrees(Math.atan2(offset.field_1350, offset.field_1352)) - 90.0);
		float targetPitch = (float) -Math.toDegrees(Math.atan2(offset.field_1351, horizontal));
		float yawError = class_3532.method_15393(targetYaw - client.field_1724.method_36454());
		float pitchError = targetPitch - client.field_1724.method_36455();

		// Rate-limited spring that turns the view toward the clash point.
		float desiredYawVelocity = class_3532.method_15363(yawError * 0.16f, -3.25f, 3.25f);
		float desiredPitchVelocity = class_3532.method_15363(pitchError * 0.16f, -2.75f, 2.75f);
		clashCameraState.yawVelocity = approach(
				clashCameraState.yawVelocity, desiredYawVelocity, 0.42f);
		clashCameraState.pitchVelocity = approach(
				clashCameraState.pitchVelocity, desiredPitchVelocity, 0.36f);
		float yawStep = Math.abs(clashCameraState.yawVelocity) > Math.abs(yawError)
				? yawError : clashCameraState.yawVelocity;
		float pitchStep = Math.abs(clashCameraState.pitchVelocity) > Math.abs(pitchError)
				? pitchError : clashCameraState.pitchVelocity;
		float yaw = client.field_1724.method_36454() + yawStep;
		float pitch = client.field_1724.method_36455() + pitchStep;
		client.field_1724.method_36456(yaw);
		// Pitch is kept within -90 to 90 after the step.
		client.field_1724.method_36457(class_3532.method_15363(pitch, -90.0f, 90.0f));
	}

	private static float approach(float current, float target, float maximumChange) {
		// Moves current toward target by at most maximumChange. Example: approach(0, 3.25, 0.42)
		// returns 0.42.
		return current + class_3532.method_15363(target - current, -maximumChange, maximumChange);
	}

	private static void sendIntensity() {
		// The same level byte goes to both the laser and speed channels, so each server side sees
		// the selection whichever power is active.
		class_2540 buffer = PacketByteBufs.create();
		buffer.writeByte(intensityLevel);
		ClientPlayNetworking.send(LaserVisionNetworking.INTENSITY_PACKET, buffer);

		class_2540 speedBuffer = PacketByteBufs.create();
		speedBuffer.writeByte(intensityLevel);
		ClientPlayNetworking.send(SuperSpeedNetworking.INTENSITY_PACKET, speedBuffer);
	}

	private static int currentMaximumLevel() {
		// Chooses the maximum by the active power id's path. No active power, or an unlisted one,
		// gives 10.
		if (CompoundControlsData.activePowerId() == null) {
			return 10;
		}
		return switch (CompoundControlsData.activePowerId().method_12832()) {
			case "a_train" -> speedMaximumLevel;
			case "homelander", "heat_vision", "sixseven" -> laserMaximumIntensityLevel;
			default -> 10;
		};
	}

	private static void reconcileIntensitySelection() {
		int maximumLevel = currentMaximumLevel();
		// A level above 10 is valid only while it equals the current maximum. Example: level 25
		// stays selected after the maximum drops to 20 until this runs, then it becomes 10 and is
		// resent.
		if (intensityLevel > 10 && intensityLevel != maximumLevel) {
			intensityLevel = 10;
			sendIntensity();
		}
	}

	private static void drawBeam(
			Matrix4f matrix, class_4588 vertices, class_4588 darkCoreVertices,
			class_243 camera, class_243 worldStart, class_243 worldEnd, int colorRgb,
			float intensity, BeamCoreProfile coreProfile, boolean isFirstPerson) {
		// First person uses size * 2.5 + 0.8, and everything else uses the configured third-person
		// scaling.
		float renderIntensity = isFirstPerson
				? intensity * FIRST_PERSON_SIZE_BOOST + FIRST_PERSON_SIZE_OFFSET
				: thirdPersonRenderIntensity(intensity);
		EnergyBeamRenderer.drawWorldBeam(matrix, vertices, darkCoreVertices,
				camera, worldStart, worldEnd, colorRgb,
				OUTER_WIDTH * renderIntensity, CORE_WIDTH * renderIntensity,
				coreProfile, BeamRenderStyle.HOMELANDER_CUBIC);
	}

	private static void drawFiskBeam(
			Matrix4f matrix, class_243 camera, class_243 worldStart, class_243 worldEnd,
			int colorRgb, float intensity, BeamCoreProfile coreProfile,
			boolean isFirstPerson, class_243 crossSectionAxis) {
		float renderIntensity = isFirstPerson
				? fiskFirstPersonRenderIntensity(intensity)
				: thirdPersonRenderIntensity(intensity);
		// Only non-first-person beams are pulled back toward the eye. First-person starts already
		// come from the camera geometry.
		class_243 renderStart = isFirstPerson
				? worldStart
				: overlapStartWithEye(worldStart, worldEnd,
						THIRD_PERSON_EYE_OVERLAP);
		FiskBeamExperiment.drawWorldBeam(
				matrix, camera, renderStart, worldEnd, colorRgb,
				OUTER_WIDTH * renderIntensity, CORE_WIDTH * renderIntensity,
				coreProfile, isFirstPerson,
				FiskBeamExperiment.Material.STANDARD, 1.0f,
				crossSectionAxis);
	}

	static class_243 overlapStartWithEye(class_243 start, class_243 end, double overlap) {
		class_243 direction = end.method_1020(start);
		// Zero-length beams and non-positive overlaps return the start unchanged. Example: start
		// (0,0,0), end (0,0,10) and overlap 0.08 give (0,0,-0.08).
		if (direction.method_1027() < 1.0E-8 || overlap <= 0.0) {
			return start;
		}
		return start.method_1020(direction.method_1029().method_1021(overlap));
	}

	/**
	 * First-person Fisk beam intensity, scaled so the configured maximum size maps
	 * onto the first-person reference fraction of the size range.
	 */
	static float fiskFirstPersonRenderIntensity(float authoritativeSize) {
		LaserConfig config = LaserConfig.current();
		float minimumSize = Math.max(0.0f, (float) config.baseBeamSize);
		float maximumSize = Math.max(0.0f, (float) config.maximumBeamSize);
		// Example: base 1 and maximum 4 give a reference of 2. The old maximum is 10.8 and the new
		// one 5.8, so the scale is about 0.537, and size 4 renders at 5.8 while size 1 renders at
		// about 1.77.
		float referenceSize = minimumSize
				+ (maximumSize - minimumSize) * FIRST_PERSON_FULL_SIZE_REFERENCE_FRACTION;
		float oldMaximum = maximumSize * FIRST_PERSON_SIZE_BOOST
				+ FIRST_PERSON_SIZE_OFFSET;
		float newMaximum = referenceSize * FIRST_PERSON_SIZE_BOOST
				+ FIRST_PERSON_SIZE_OFFSET;
		float scale = oldMaximum <= 1.0e-6f
				? 1.0f
				: class_3532.method_15363(newMaximum / oldMaximum, 0.0f, 1.0f);
		return Math.max(0.0f,
				(authoritativeSize * FIRST_PERSON_SIZE_BOOST + FIRST_PERSON_SIZE_OFFSET)
						* scale);
	}

	/**
	 * Third-person beam intensity, scaled so the configured maximum size maps onto
	 * the third-person reference fraction of the size range.
	 */
	static float thirdPersonRenderIntensity(float authoritativeSize) {
		LaserConfig config = LaserConfig.current();
		float minimumSize = Math.max(0.0f, (float) config.baseBeamSize);
		float maximumSize = Math.max(0.0f, (float) config.maximumBeamSize);
		// Example: base 1 and maximum 4 give a reference of about 2.333 and a scale of 0.583, so
		// size 4 renders at 2.333 and size 1 at 0.583. A maximum near zero leaves sizes unscaled.
		float referenceSize = minimumSize
				+ (maximumSize - minimumSize)
				* THIRD_PERSON_FULL_SIZE_REFERENCE_FRACTION;
		float scale = maximumSize <= 1.0e-6f
				? 1.0f
				: class_3532.method_15363(referenceSize / maximumSize, 0.0f, 1.0f);
		return Math.max(0.0f, authoritativeSize * scale);
	}

	/**
	 * Draws the beam saved by LAST for this frame. It does nothing without a saved frame, a
	 * player, or a true method_31034 perspective.
	 */
	public static void renderFirstPersonBeamOverHands() {
		FirstPersonBeamFrame frame = firstPersonBeamFrame;
		class_310 client = class_310.method_1551();
		if (frame == null || client.field_1724 == null
				|| !client.field_1690.method_31044().method_31034()) {
			return;
		}
		// Clear depth so the beam draws over the hands.
		RenderSystem.clear(256, class_310.field_1703);
		// The pulse captured in LAST is applied here, so the deferred beam uses the same pulse as
		// the world pass of the same frame.
		LaserSnapshot snapshot = frame.snapshot();
		float size = snapshot.sizeMultiplier() * frame.pulseScale();
		// Experimental path: its own batch is flushed first, then ribbons go through the dedicated
		// consumer, which is flushed only when ribbons were added.
		if (FiskBeamExperiment.isEnabled()) {
			class_243 crossSectionAxis =
					snapshot.rightStart().method_1020(snapshot.leftStart());
			drawFiskBeam(
					frame.matrix(), frame.camera(), snapshot.leftStart(),
					snapshot.leftEnd(), snapshot.colorRgb(), size,
					snapshot.coreProfile(), true, crossSectionAxis);
			drawFiskBeam(
					frame.matrix(), frame.camera(), snapshot.rightStart(),
					snapshot.rightEnd(), snapshot.colorRgb(), size,
					snapshot.coreProfile(), true, crossSectionAxis);
			FiskBeamExperiment.flush();
			if (hasEmpoweredFlowRibbons(snapshot.intensityFraction())) {
				drawEmpoweredFlowRibbons(
						frame.matrix(),
						FIRST_PERSON_BEAM_CONSUMERS.getBuffer(
								AbilityRenderLayers.lightning()),
						frame.camera(),
						snapshot,
						nowAt(snapshot.leftStart()),
						true);
				FIRST_PERSON_BEAM_CONSUMERS.method_22993();
			}
			return;
		}
		class_4588 firstPersonVertices =
				FIRST_PERSON_BEAM_CONSUMERS.getBuffer(BeamRenderLayers.darkCore());
		// The standard path sends both the luminous and the dark-core geometry into one darkCore
		// buffer from the dedicated consumer, then flushes it once.
		drawBeam(frame.matrix(), firstPersonVertices, firstPersonVertices,
				frame.camera(), snapshot.leftStart(), snapshot.leftEnd(),
				snapshot.colorRgb(), size, snapshot.coreProfile(), true);
		drawBeam(frame.matrix(), firstPersonVertices, firstPersonVertices,
				frame.camera(), snapshot.rightStart(), snapshot.rightEnd(),
				snapshot.colorRgb(), size, snapshot.coreProfile(), true);
		if (hasEmpoweredFlowRibbons(snapshot.intensityFraction())) {
			drawEmpoweredFlowRibbons(
					frame.matrix(),
					firstPersonVertices,
					frame.camera(),
					snapshot,
					nowAt(snapshot.leftStart()),
					true);
		}
		FIRST_PERSON_BEAM_CONSUMERS.method_22993();
	}

	static boolean hasEmpoweredFlowRibbons(float intensityFraction) {
		// NaN and infinite fractions never enable ribbons, and neither does a fraction of exactly
		// 1.
		return Float.isFinite(intensityFraction) && intensityFraction > 1.0f;
	}

	private static void drawEmpoweredFlowRibbons(
			Matrix4f matrix, class_4588 vertices, class_243 camera,
			LaserSnapshot snapshot, double time, boolean firstPerson) {
		// The ribbons orbit the line between the midpoints of the two starts and the two ends.
		class_243 start = snapshot.leftStart()
				.method_1019(snapshot.rightStart())
				.method_1021(0.5);
		class_243 end = snapshot.leftEnd().method_1019(snapshot.rightEnd()).method_1021(0.5);
		float renderedSize = firstPerson
				? FiskBeamExperiment.isEnabled()
						? fiskFirstPersonRenderIntensity(snapshot.sizeMultiplier())
						: snapshot.sizeMultiplier() * FIRST_PERSON_SIZE_BOOST
								+ FIRST_PERSON_SIZE_OFFSET
				: thirdPersonRenderIntensity(snapshot.sizeMultiplier());
		// The radius is half the eye separation plus 1.25 times the rendered outer width. Example:
		// separation 0.2 and third-person render size 0.583 give 0.1 + 0.035 * 0.583 * 1.25, about
		// 0.125.
		float radius = (float) (
				snapshot.leftStart().method_1022(snapshot.rightStart()) * 0.5)
				+ OUTER_WIDTH * renderedSize * 1.25f;
		BeamFlowRibbonRenderer.draw(
				matrix,
				vertices,
				camera,
				start,
				end,
				radius,
				snapshot.colorRgb(),
				time,
				EMPOWERED_FLOW_RIBBON_COUNT);
	}

	/** Draws a camera-space beam preview for the customization screen. */
	public static void drawCustomizationPreviewBeam(
			Matrix4f matrix, class_4597 consumers,
			class_243 start, class_243 end, int colorRgb) {
		// A null in any argument draws nothing.
		if (matrix == null || consumers == null || start == null || end == null) {
			return;
		}
		EnergyBeamRenderer.drawCameraSpaceBeam(
				matrix,
				AbilityBloom.luminous(consumers, AbilityRenderLayers.lightning()),
				consumers.getBuffer(BeamRenderLayers.darkCore()),
				start, end, colorRgb,
				0.057749998f, 0.0363f,
				BeamCoreProfile.WHITE_CORE,
				BeamRenderStyle.HOMELANDER_CUBIC);
	}

	private static void drawImpactGlow(
			Matrix4f matrix, class_4588 vertices, class_243 camera, class_243 worldStart, class_243 worldPosition,
			LaserImpactType impactType, int colorRgb, float intensity) {
		// Glows are drawn only for impact types other than NONE, CLASH, BLOCK and FLAMMABLE_BLOCK.
		// Block impacts are shown with particles instead.
		if (impactType == LaserImpactType.NONE || impactType == LaserImpactType.CLASH
				|| impactType == LaserImpactType.BLOCK
				|| impactType == LaserImpactType.FLAMMABLE_BLOCK) {
			return;
		}
		// The glow is moved 0.035 back toward the beam start so it is not buried in the surface it
		// hits.
		class_243 towardBeam = worldStart.method_1020(worldPosition);
		if (towardBeam.method_1027() > 1.0E-6) {
			worldPosition = worldPosition.method_1019(towardBeam.method_1029().method_1021(0.035));
		}
		class_243 toCamera = camera.method_1020(worldPosition).method_1029();
		class_243 side = toCamera.method_1036(new class_243(0.0, 1.0, 0.0));
		if (side.method_1027() < 1.0E-6) {
			side = new class_243(1.0, 0.0, 0.0);
		} else {
			side = side.method_1029();
		}
		class_243 up = side.method_1036(toCamera).method_1029();
		class_243 center = worldPosition.method_1020(camera);
		// An ENTITY impact gets a 0.18 halo and other glowing types get 0.13, both scaled by
		// intensity. The middle and core layers are 62% and 28% of the halo, drawn lighter toward
		// white.
		float haloSize = (impactType == LaserImpactType.ENTITY ? 0.18f : 0.13f) * intensity;
		float middleSize = haloSize * 0.62f;
		float coreSize = haloSize * 0.28f;

		int red = red(colorRgb);
		int green = green(colorRgb);
		int blue = blue(colorRgb);
		drawBillboard(matrix, vertices, center, side, up, haloSize, red, green, blue, 155);
		drawBillboard(matrix, vertices, center, side, up, middleSize,
				mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), 225);
		drawBillboard(matrix, vertices, center, side, up, coreSize,
				mixWithWhite(red), mixWithWhite(green), mixWithWhite(blue), 255);
	}

	private static void collectClashVisual(
			Map<ClashVisualKey, ClashVisual> visuals, class_243 start, class_243 end,
			LaserImpactType impactType, int colorRgb, float sizeMultiplier) {
		// Only CLASH ends with a usable direction are kept.
		if (impactType != LaserImpactType.CLASH) {
			return;
		}
		class_243 normal = end.method_1020(start);
		if (normal.method_1027() < 1.0E-6) {
			return;
		}

		// Ends are bucketed on a 0.1 grid. Example: x values 1.04 and 0.96 both round to 10 and
		// merge.
		ClashVisualKey key = new ClashVisualKey(
				(int) Math.round(end.field_1352 * 10.0),
				(int) Math.round(end.field_1351 * 10.0),
				(int) Math.round(end.field_1350 * 10.0));
		ClashVisual incoming =
				new ClashVisual(end, normal.method_1029(), colorRgb, sizeMultiplier);
		// The first entry keeps its position and normal. Different colors merge to white, and the
		// larger size wins.
		visuals.merge(
				key,
				incoming,
				(existing, added) -> new ClashVisual(
						existing.position(),
						existing.normal(),
						existing.colorRgb() == added.colorRgb()
								? existing.colorRgb() : 0xFFFFFF,
						Math.max(existing.sizeMultiplier(), added.sizeMultiplier())));
	}

	private static void drawClashPulses(
			Matrix4f matrix, class_4588 vertices, class_243 camera,
			ClashVisual visual, double time) {
		// The scale is the square root of the size, with the size floored at 0.25, so a tiny clash
		// still shows half-size pulses.
		float scale = (float) Math.sqrt(Math.max(0.25f, visual.sizeMultiplier()));
		for (int pulseIndex = 0; pulseIndex < 2; pulseIndex++) {
			// Two pulses half a cycle apart with a 12-tick period. Each grows from 0.12 to 0.74
			// times the scale while alpha falls from 210 to 0. Example: at time 6 the phases are
			// 0.5 and 0.0.
			float phase = (float) ((time / 12.0 + pulseIndex * 0.5) % 1.0);
			float radius = (0.12f + phase * 0.62f) * scale;
			int alpha = Math.max(0, Math.min(255, Math.round(210f * (1f - phase))));
			int red = red(visual.colorRgb());
			int green = green(visual.colorRgb());
			int blue = blue(visual.colorRgb());
			drawOctagonalRing(
					matrix, vertices, camera, visual.position(), visual.normal(),
					radius, radius * 0.72f, red, green, blue, alpha);
			drawOctagonalRing(
					matrix, vertices, camera, visual.position(), visual.normal(),
					radius * 0.91f, radius * 0.79f, mixWithWhite(red),
					mixWithWhite(green), mixWithWhite(blue), Math.min(255, alpha + 35));
		}
	}

	private static void drawAirShockwaves(
			Matrix4f matrix, class_4588 vertices, class_243 camera, float tickDelta) {
		drawAirShockwaveList(matrix, vertices, camera, tickDelta, SLAMS, true);
		drawAirShockwaveList(matrix, vertices, camera, tickDelta, FLIGHT_SHOCKWAVES, false);
	}

	private static void drawHomelanderShockwaves(
			Matrix4f matrix, class_4588 vertices, class_243 camera, float tickDelta) {
		Iterator<GroundWaveVisual> groundIterator = HOMELANDER_GROUND_WAVES.iterator();
		while (groundIterator.hasNext()) {
			GroundWaveVisual visual = groundIterator.next();
			float age = SandevistanClient.visualAgeAt(
					visual.center(), visual.createdAt(), tickDelta);
			// Rings grow at their speed until they reach full radius, then fade over 4 more ticks.
			// Example: radius 6 at speed 0.5 reaches full size at 12 ticks and is removed at 16.
			float reachTicks = visual.radius() / visual.speed();
			if (age >= reachTicks + 4.0f) {
				groundIterator.remove();
				continue;
			}
			float radius = Math.max(0.18f, Math.min(visual.radius(), age * visual.speed()));
			float fade = age <= reachTicks
					? 1.0f : Math.max(0.0f, 1.0f - (age - reachTicks) / 4.0f);
			int alpha = Math.round(165.0f * fade);
			drawOctagonalRing(
					matrix, vertices, camera, visual.center(),
					new class_243(0.0, 1.0, 0.0), radius,
					Math.max(0.04f, radius - 0.24f), 218, 244, 255, alpha);
			drawOctagonalRing(
					matrix, vertices, camera, visual.center().method_1031(0.0, 0.035, 0.0),
					new class_243(0.0, 1.0, 0.0), radius * 0.84f,
					Math.max(0.04f, radius * 0.84f - 0.12f), 255, 255, 255,
					Math.min(255, alpha + 30));
		}

		Iterator<ClapWaveVisual> clapIterator = HOMELANDER_CLAP_WAVES.iterator();
		while (clapIterator.hasNext()) {
			ClapWaveVisual visual = clapIterator.next();
			float age = SandevistanClient.visualAgeAt(
					visual.origin(), visual.createdAt(), tickDelta);
			// Clap rings fade by distance through ClapWaveMechanics.distanceFalloff and, after
			// reaching full range, over 3 more ticks. A negative age keeps the radius at 0.
			float reachTicks = visual.range() / visual.speed();
			if (age >= reachTicks + 3.0f) {
				clapIterator.remove();
				continue;
			}
			float radius = Math.min(
					visual.range(), Math.max(0.0f, age) * visual.speed());
			float travelFade = (float) ClapWaveMechanics.distanceFalloff(
					radius, visual.range());
			float endFade = age <= reachTicks
					? 1.0f : Math.max(0.0f, 1.0f - (age - reachTicks) / 3.0f);
			float fade = travelFade * endFade;
			int alpha = Math.round(145.0f * fade);
			drawOctagonalCylinderRing(
					matrix, vertices, camera, visual.origin(), visual.direction(),
					radius, Math.max(0.05f, radius - 0.55f), 0.48f,
					218, 244, 255, alpha);
			drawOctagonalCylinderRing(
					matrix, vertices, camera,
					visual.origin().method_1019(visual.direction().method_1021(0.035)),
					visual.direction(), radius * 0.84f,
					Math.max(0.05f, radius * 0.84f - 0.28f), 0.48f,
					255, 255, 255, Math.round(180.0f * fade));
		}
	}

	private static void spawnBeamClashParticles(
			class_310 client, class_243 position, class_243 axis,
			boolean explosion, boolean chargedVsCharged) {
		if (client.field_1687 == null) {
			return;
		}
		// Explosions spawn 60 particles when charged-vs-charged and 30 otherwise; other clash
		// updates spawn 4.
		int count = explosion ? (chargedVsCharged ? 60 : 30) : 4;
		class_243 safeAxis = axis.method_1027() < 1.0E-5 ? new class_243(0.0, 1.0, 0.0) : axis.method_1029();
		// Restarting the clock when the list is empty keeps the first draw from advancing new
		// particles by the whole idle gap since the last burst.
		if (BEAM_CLASH_PARTICLES.isEmpty()) {
			lastBeamClashParticleNanos = System.nanoTime();
		}
		for (int index = 0; index < count && BEAM_CLASH_PARTICLES.size() < BEAM_CLASH_PARTICLE_LIMIT; index++) {
			class_243 direction = randomUnitVector(client);
			// For non-explosion sparks, half the time a random share of the axis, between -0.625
			// and 0.625 times its length, is added, which biases sparks along the clash axis.
			if (!explosion && client.field_1687.field_9229.method_43056()) {
				direction = direction.method_1019(
						safeAxis.method_1021((client.field_1687.field_9229.method_43058() - 0.5) * 1.25));
				direction = direction.method_1027() < 1.0E-6
						? safeAxis : direction.method_1029();
			}
			double spawnRadius = explosion
					? 0.08 + client.field_1687.field_9229.method_43058() * 0.18
					: 0.03 + client.field_1687.field_9229.method_43058() * 0.12;
			double speed = explosion
					? 0.22 + client.field_1687.field_9229.method_43058() * 0.26
					: 0.12 + client.field_1687.field_9229.method_43058() * 0.14;
			int color = BEAM_CLASH_COLORS[client.field_1687.field_9229.method_43048(BEAM_CLASH_COLORS.length)];
			// Lifetimes in ticks: 18 to 25 for explosions and 14 to 19 otherwise.
			int maxAge = explosion
					? 18 + client.field_1687.field_9229.method_43048(8)
					: 14 + client.field_1687.field_9229.method_43048(6);
			float size = explosion ? 0.052f : 0.038f;
			BEAM_CLASH_PARTICLES.add(new BeamClashParticle(
					position.method_1019(direction.method_1021(spawnRadius)),
					direction.method_1021(speed),
					0,
					maxAge,
					color,
					size));
		}
	}

	/**
	 * Particles are advanced here each rendered frame by the ticks elapsed since the last frame,
	 * scaled by the local time scale. Velocity is multiplied by 0.91^scale. Alpha rises over the
	 * first quarter of life and
	 * then falls, peaking at 168 × 0.75 = 126.
	 */
	private static void drawBeamClashParticles(
			Matrix4f matrix, class_4588 vertices, class_243 camera) {
		long frameNanos = System.nanoTime();
		// 5.0E7 nanoseconds is 50 ms, so one tick of motion is applied per 50 ms of real time.
		float frameTicks = (frameNanos - lastBeamClashParticleNanos) / 5.0E7f;
		lastBeamClashParticleNanos = frameNanos;
		Iterator<BeamClashParticle> iterator = BEAM_CLASH_PARTICLES.iterator();
		while (iterator.hasNext()) {
			BeamClashParticle particle = iterator.next();
			class_243 toCamera = camera.method_1020(particle.position);
			if (toCamera.method_1027() < 1.0E-6) {
				toCamera = new class_243(0.0, 0.0, 1.0);
			}
			class_243 side = toCamera.method_1036(new class_243(0.0, 1.0, 0.0));
			side = side.method_1027() < 1.0E-6
					? new class_243(1.0, 0.0, 0.0)
					: side.method_1029();
			class_243 up = side.method_1036(toCamera.method_1029()).method_1029();
			float life = particle.age / (float) particle.maxAge;
			// Example: life 0.25 gives a fade of 0.75 and alpha 126, and life 0.5 gives a fade of
			// 0.5 and alpha 84.
			float fade = Math.min(1.0f, life * 4.0f) * (1.0f - life);
			int alpha = Math.max(0, Math.min(190, Math.round(168f * fade)));
			drawBillboard(
					matrix, vertices, particle.position.method_1020(camera),
					side, up, particle.size,
					red(particle.colorRgb), green(particle.colorRgb),
					blue(particle.colorRgb), alpha);

			float scale = SandevistanClient.timeScaleAt(
					particle.position.field_1352, particle.position.field_1350) * frameTicks;
			// Example: at a time scale of 1 and one tick elapsed, velocity keeps 91% and the
			// particle moves by that damped velocity. Slower local time shrinks both the damping
			// and the move.
			particle.velocity = particle.velocity.method_1021(Math.pow(0.91, scale));
			particle.position = particle.position.method_1019(particle.velocity.method_1021(scale));
			particle.age += scale;
			if (particle.age >= particle.maxAge) {
				iterator.remove();
			}
		}
	}

	private static void drawBeamClashShockwaves(
			Matrix4f matrix, class_4588 vertices, class_243 camera, float tickDelta) {
		Iterator<BeamClashShockwaveVisual> iterator = BEAM_CLASH_SHOCKWAVES.iterator();
		while (iterator.hasNext()) {
			BeamClashShockwaveVisual visual = iterator.next();
			float age = SandevistanClient.visualAgeAt(
					visual.center(), visual.createdAt(), tickDelta);
			if (age >= BEAM_CLASH_SHOCKWAVE_LIFETIME_TICKS) {
				iterator.remove();
				continue;
			}

			// The radius eases with smoothstep from 0.45 to the packet radius, thickness shrinks
			// from 0.70 to 0.52, and alpha falls linearly from 190 to 0.
			float progress = Math.min(
					1.0f, age / (float) BEAM_CLASH_SHOCKWAVE_LIFETIME_TICKS);
			float eased = progress * progress * (3.0f - 2.0f * progress);
			float radius = 0.45f + eased * (visual.radius() - 0.45f);
			float thickness = 0.52f + (1.0f - progress) * 0.18f;
			int alpha = Math.max(0, Math.min(210,
					Math.round(190f * (1f - progress))));
			// The charged-vs-charged flag picks one of two fixed color sets for the outer ring.
			// The inner ring uses full channel values.
			int red = visual.chargedVsCharged() ? 255 : 245;
			int green = visual.chargedVsCharged() ? 245 : 252;
			int blue = visual.chargedVsCharged() ? 205 : 255;
			class_243 normal = new class_243(0.0, 1.0, 0.0);
			drawOctagonalRing(
					matrix, vertices, camera, visual.center(), normal,
					radius, Math.max(0.05f, radius - thickness),
					red, green, blue, alpha);
			drawOctagonalRing(
					matrix, vertices, camera, visual.center().method_1031(0.0, 0.035, 0.0),
					normal, radius * 0.86f, Math.max(0.05f, radius * 0.86f - thickness * 0.62f),
					255, 255, 255, Math.min(255, alpha + 35));
		}
	}

	private static class_243 randomUnitVector(class_310 client) {
		// Three method_43059 draws become a direction. A near-zero draw falls back to +Y, so the
		// result always has a usable direction.
		class_243 vector = new class_243(
				client.field_1687.field_9229.method_43059(),
				client.field_1687.field_9229.method_43059(),
				client.field_1687.field_9229.method_43059());
		if (vector.method_1027() < 1.0E-6) {
			return new class_243(0.0, 1.0, 0.0);
		}
		return vector.method_1029();
	}

	private static void drawAirShockwaveList(
			Matrix4f matrix, class_4588 vertices, class_243 camera, float tickDelta,
			List<AirShockwaveVisual> visuals, boolean groundRing) {
		Iterator<AirShockwaveVisual> iterator = visuals.iterator();
		while (iterator.hasNext()) {
			AirShockwaveVisual visual = iterator.next();
			float age = SandevistanClient.visualAgeAt(
					visual.center(), visual.createdAt(), tickDelta);
			if (age >= visual.lifetimeTicks()) {
				iterator.remove();
				continue;
			}

			// Ground rings grow with an ease-out curve from 0.16 to 1.34 times the radius, and
			// their alpha falls linearly from 155. Flight rings grow linearly from 0.30 to the
			// radius and stay at alpha 135 until 62% of their life, then fade with smoothstep.
			// Example: progress 0.81 gives a fade of 0.5 and alpha 67.
			float progress = Math.min(1.0f, age / visual.lifetimeTicks());
			float eased = 1.0f - (1.0f - progress) * (1.0f - progress);
			float flightFadeProgress = class_3532.method_15363(
					(progress - 0.62f) / 0.38f, 0.0f, 1.0f);
			float flightFade = 1.0f - flightFadeProgress
					* flightFadeProgress
					* (3.0f - 2.0f * flightFadeProgress);
			float radius = groundRing
					? visual.radius() * (0.16f + eased * 1.18f)
					: 0.30f + progress * (visual.radius() - 0.30f);
			float thickness = groundRing
					? 0.18f + (1.0f - progress) * 0.11f
					: 0.10f + (1.0f - progress) * 0.07f;
			int alpha = (int) (groundRing
					? 155.0f * (1.0f - progress)
					: 135.0f * flightFade);
			int innerAlpha = groundRing
					? Math.min(255, alpha + 35)
					: Math.round(170.0f * flightFade);
			drawOctagonalRing(
					matrix, vertices, camera, visual.center(),
					visual.normal().method_1027() < 1.0E-5
							? new class_243(0.0, 1.0, 0.0) : visual.normal().method_1029(),
					radius, Math.max(0.05f, radius - thickness),
					218, 244, 255, alpha);
			// The second ring is smaller and sits 0.035 along the normal.
			drawOctagonalRing(
					matrix, vertices, camera, visual.center().method_1019(
							visual.normal().method_1029().method_1021(0.035)),
					visual.normal().method_1027() < 1.0E-5
							? new class_243(0.0, 1.0, 0.0) : visual.normal().method_1029(),
					radius * 0.78f, Math.max(0.05f, radius * 0.78f - thickness * 0.55f),
					255, 255, 255, innerAlpha);
		}
	}

	private static void drawOctagonalRing(
			Matrix4f matrix, class_4588 vertices, class_243 camera, class_243 worldCenter,
			class_243 normal, float outerRadius, float innerRadius,
			int red, int green, int blue, int alpha) {
		// The ring plane is built from normal × +Y, or +X when the normal is vertical.
		class_243 side = normal.method_1036(new class_243(0.0, 1.0, 0.0));
		if (side.method_1027() < 1.0E-6) {
			side = new class_243(1.0, 0.0, 0.0);
		} else {
			side = side.method_1029();
		}
		class_243 up = side.method_1036(normal).method_1029();
		class_243 center = worldCenter.method_1020(camera);
		final int segments = 8;
		for (int index = 0; index < segments; index++) {
			// Eight segments, rotated by half a segment (π/8) so that corners rather than edges
			// sit on the axes.
			double firstAngle = Math.PI * 2.0 * index / segments + Math.PI / segments;
			double secondAngle = Math.PI * 2.0 * (index + 1) / segments + Math.PI / segments;
			class_243 outerFirst = ringPoint(center, side, up, firstAngle, outerRadius);
			class_243 outerSecond = ringPoint(center, side, up, secondAngle, outerRadius);
			class_243 innerFirst = ringPoint(center, side, up, firstAngle, innerRadius);
			class_243 innerSecond = ringPoint(center, side, up, secondAngle, innerRadius);
			// Each segment quad is emitted twice with opposite winding, so the ring shows from
			// both sides.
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

	private static void drawOctagonalCylinderRing(
			Matrix4f matrix, class_4588 vertices, class_243 camera, class_243 worldCenter,
			class_243 normal, float outerRadius, float innerRadius, float depth,
			int red, int green, int blue, int alpha) {
		class_243 safeNormal = normal.method_1027() < 1.0E-6
				? new class_243(0.0, 0.0, 1.0) : normal.method_1029();
		class_243 side = safeNormal.method_1036(new class_243(0.0, 1.0, 0.0));
		if (side.method_1027() < 1.0E-6) {
			side = new class_243(1.0, 0.0, 0.0);
		} else {
			side = side.method_1029();
		}
		class_243 up = side.method_1036(safeNormal).method_1029();
		class_243 center = worldCenter.method_1020(camera);
		// The front and back faces sit half the depth either side of the center along the normal.
		// The back face uses reversed order, and two more quads per segment close the outer and
		// inner walls.
		class_243 frontCenter = center.method_1019(safeNormal.method_1021(depth * 0.5f));
		class_243 backCenter = center.method_1020(safeNormal.method_1021(depth * 0.5f));
		final int segments = 8;
		for (int index = 0; index < segments; index++) {
			double firstAngle = Math.PI * 2.0 * index / segments + Math.PI / segments;
			double secondAngle = Math.PI * 2.0 * (index + 1) / segments + Math.PI / segments;
			class_243 frontOuterFirst = ringPoint(frontCenter, side, up, firstAngle, outerRadius);
			class_243 frontOuterSecond = ringPoint(frontCenter, side, up, secondAngle, outerRadius);
			class_243 frontInnerFirst = ringPoint(frontCenter, side, up, firstAngle, innerRadius);
			class_243 frontInnerSecond = ringPoint(frontCenter, side, up, secondAngle, innerRadius);
			class_243 backOuterFirst = ringPoint(backCenter, side, up, firstAngle, outerRadius);
			class_243 backOuterSecond = ringPoint(backCenter, side, up, secondAngle, outerRadius);
			class_243 backInnerFirst = ringPoint(backCenter, side, up, firstAngle, innerRadius);
			class_243 backInnerSecond = ringPoint(backCenter, side, up, secondAngle, innerRadius);

			emitQuad(matrix, vertices, frontOuterFirst, frontOuterSecond,
					frontInnerSecond, frontInnerFirst, red, green, blue, alpha);
			emitQuad(matrix, vertices, backOuterSecond, backOuterFirst,
					backInnerFirst, backInnerSecond, red, green, blue, alpha);
			emitQuad(matrix, vertices, frontOuterFirst, backOuterFirst,
					backOuterSecond, frontOuterSecond, red, green, blue, alpha);
			emitQuad(matrix, vertices, frontInnerSecond, backInnerSecond,
					backInnerFirst, frontInnerFirst, red, green, blue, alpha);
		}
	}

	/**
	 * Emits the four corners in the given order; callers choose the order to set which way the
	 * quad faces.
	 */
	private static void emitQuad(
			Matrix4f matrix, class_4588 vertices, class_243 first, class_243 second,
			class_243 third, class_243 fourth, int red, int green, int blue, int alpha) {
		vertex(matrix, vertices, first, red, green, blue, alpha);
		vertex(matrix, vertices, second, red, green, blue, alpha);
		vertex(matrix, vertices, third, red, green, blue, alpha);
		vertex(matrix, vertices, fourth, red, green, blue, alpha);
	}

	private static class_243 ringPoint(
			class_243 center, class_243 side, class_243 up, double angle, float radius) {
		// The point at the given angle and radius in the plane spanned by side and up.
		return center
				.method_1019(side.method_1021(Math.cos(angle) * radius))
				.method_1019(up.method_1021(Math.sin(angle) * radius));
	}

	private static void drawBillboard(
			Matrix4f matrix, class_4588 vertices, class_243 center, class_243 side,
			class_243 up, float size, int red, int green, int blue, int alpha) {
		// size is a half-extent, so the quad spans 2 * size on each axis. The quad is emitted
		// twice with opposite winding, so it shows from both sides.
		class_243 horizontal = side.method_1021(size);
		class_243 vertical = up.method_1021(size);
		vertex(matrix, vertices, center.method_1020(horizontal).method_1020(vertical), red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1019(horizontal).method_1020(vertical), red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1019(horizontal).method_1019(vertical), red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1020(horizontal).method_1019(vertical), red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1020(horizontal).method_1019(vertical), red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1019(horizontal).method_1019(vertical), red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1019(horizontal).method_1020(vertical), red, green, blue, alpha);
		vertex(matrix, vertices, center.method_1020(horizontal).method_1020(vertical), red, green, blue, alpha);
	}

	private static void drawQuad(
			Matrix4f matrix, class_4588 vertices, class_243 start, class_243 end, class_243 side,
			int red, int green, int blue, int alpha) {
		vertex(matrix, vertices, start.method_1020(side), red, green, blue, alpha);
		vertex(matrix, vertices, start.method_1019(side), red, green, blue, alpha);
		vertex(matrix, vertices, end.method_1019(side), red, green, blue, alpha);
		vertex(matrix, vertices, end.method_1020(side), red, green, blue, alpha);
	}

	private static void vertex(
			Matrix4f matrix, class_4588 vertices, class_243 position,
			int red, int green, int blue, int alpha) {
		// Positions are narrowed to float after the camera has already been subtracted, which
		// keeps the values small.
		vertices
				.method_22918(matrix, (float) position.field_1352, (float) position.field_1351,
						(float) position.field_1350)
				.method_1336(red, green, blue, alpha)
				.method_1344();
	}

	private static class_243 readVec(class_2540 buffer) {
		// Three doubles in x, y, z order. The packet handlers rely on this layout for every
		// vector.
		return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
	}

	private static LaserImpactType readImpactType(class_2540 buffer) {
		int ordinal = buffer.readUnsignedByte();
		LaserImpactType[] values = LaserImpactType.values();
		// Out-of-range ordinals decode to NONE, which draws no impact glow and spawns no
		// particles.
		return ordinal < values.length ? values[ordinal] : LaserImpactType.NONE;
	}

	private static void spawnImpactParticles(class_638 world, LaserSnapshot snapshot) {
		if (world == null) {
			return;
		}

		// Both beams spawn impact particles with the same color and budget.
		spawnImpactParticles(
				world,
				snapshot.leftStart(),
				snapshot.leftEnd(),
				snapshot.leftImpact(),
				snapshot.colorRgb(),
				snapshot.blockImpactParticleBudget());
		spawnImpactParticles(
				world,
				snapshot.rightStart(),
				snapshot.rightEnd(),
				snapshot.rightImpact(),
				snapshot.colorRgb(),
				snapshot.blockImpactParticleBudget());
	}

	private static void addExternalHeatMark(
			class_310 client, class_243 position, class_243 normal,
			float size, float lifetimeMultiplier, int variant) {
		// Marks with no world, a near-zero normal or a non-positive size are dropped. The size is
		// then floored at 0.08.
		if (client.field_1687 == null || normal.method_1027() < 1.0E-6 || size <= 0.0f) {
			return;
		}

		// Example: a multiplier of 0.5 gives 15 ticks. The 0.05 floor gives round(1.5) = 2 ticks,
		// and the result is never below 1.
		int lifetimeTicks = Math.max(1, Math.round(
				HEAT_MARK_LIFETIME_TICKS * Math.max(0.05f, lifetimeMultiplier)));
		addDirectHeatMark(
				client, position, normal.method_1029(), Math.max(0.08f, size), variant, lifetimeTicks);
	}

	private static void addDirectHeatMark(
			class_310 client, class_243 position, class_243 normal, float size,
			int variant, int lifetimeTicks) {
		if (client.field_1687 == null) {
			return;
		}

		// Positions are bucketed to 1/18 block. Example: x 1.02 becomes round(18.36) = 18.
		HeatMarkKey key = new HeatMarkKey(
				(int) Math.round(position.field_1352 * 18.0),
				(int) Math.round(position.field_1351 * 18.0),
				(int) Math.round(position.field_1350 * 18.0),
				variant);
		// The sideways offset uses normal × +Y, or normal × +X for vertical normals. Variant 0
		// keeps no offset and other variants shift 0.035, so two variants at one spot stay apart.
		class_243 side = normal.method_1029().method_1036(new class_243(0.0, 1.0, 0.0));
		if (side.method_1027() < 1.0E-6) {
			side = normal.method_1029().method_1036(new class_243(1.0, 0.0, 0.0));
		}
		class_243 offset = side.method_1027() < 1.0E-6
				? class_243.field_1353 : side.method_1029().method_1021(variant == 0 ? 0.0 : 0.035);
		// The mark is lifted 0.018 along the normal to sit just above the surface.
		HEAT_MARKS.put(key, new HeatMark(
				position
						.method_1019(normal.method_1029().method_1021(0.018))
						.method_1019(offset),
				normal.method_1029(),
				size,
				nowAt(position),
				lifetimeTicks));
	}

	private static void drawHeatMarks(
			Matrix4f matrix, class_4588 vertices, class_243 camera, float tickDelta) {
		Iterator<Map.Entry<HeatMarkKey, HeatMark>> iterator =
				HEAT_MARKS.entrySet().iterator();
		while (iterator.hasNext()) {
			HeatMark mark = iterator.next().getValue();
			float age = SandevistanClient.visualAgeAt(
					mark.position(), mark.createdAt(), tickDelta);
			if (age >= mark.lifetimeTicks()) {
				iterator.remove();
				continue;
			}

			// Fade falls linearly from 1 to 0 over the lifetime, and the drawn size shrinks from
			// 1.0 to 0.72 times the stored size.
			float fade = 1.0f - age / mark.lifetimeTicks();
			class_243 normal = mark.normal();
			class_243 side = normal.method_1036(new class_243(0.0, 1.0, 0.0));
			if (side.method_1027() < 1.0E-6) {
				side = normal.method_1036(new class_243(1.0, 0.0, 0.0));
			}
			if (side.method_1027() < 1.0E-6) {
				side = new class_243(1.0, 0.0, 0.0);
			} else {
				side = side.method_1029();
			}
			class_243 up = side.method_1036(normal).method_1029();
			class_243 center = mark.position().method_1020(camera);
			float size = mark.size() * (0.72f + fade * 0.28f);
			drawBillboard(
					matrix, vertices, center, side, up, size, 255, 126, 18,
					(int) (155 * fade));
			// The inner, brighter layer is half size and lifted another 0.006 so it draws above
			// the outer one.
			drawBillboard(
					matrix, vertices, center.method_1019(normal.method_1021(0.006)), side, up,
					size * 0.48f, 255, 236, 116, (int) (235 * fade));
		}
	}

	private static void tickHeatMarks(float tickDelta) {
		// Uses the same age test as drawHeatMarks, so marks expire on time even in frames that
		// draw nothing.
		HEAT_MARKS.entrySet().removeIf(entry -> SandevistanClient.visualAgeAt(
				entry.getValue().position(), entry.getValue().createdAt(), tickDelta)
				>= entry.getValue().lifetimeTicks());
	}

	private static void spawnImpactParticles(
			class_638 world, class_243 start, class_243 position, LaserImpactType impactType,
			int colorRgb, float particleBudget) {
		if (impactType == LaserImpactType.NONE || impactType == LaserImpactType.CLASH) {
			return;
		}
		// Block impacts throw a random number of particles back out of the surface. Each gets a
		// scatter of length 0.02 to 0.10.
		if (impactType == LaserImpactType.BLOCK
				|| impactType == LaserImpactType.FLAMMABLE_BLOCK) {
			class_243 backward = start.method_1020(position).method_1029();
			int particleCount = blockImpactParticleCount(world, particleBudget);
			for (int index = 0; index < particleCount; index++) {
				class_243 scatter = new class_243(
						world.field_9229.method_43059(),
						world.field_9229.method_43059(),
						world.field_9229.method_43059()).method_1029()
						.method_1021(0.02 + world.field_9229.method_43058() * 0.08);
				class_243 velocity;
				// Flammable blocks drift slowly back with a 0.03 upward push and use one particle
				// type. Other blocks kick back at 0.06 to 0.18 with doubled scatter, and every
				// third particle uses a different type.
				if (impactType == LaserImpactType.FLAMMABLE_BLOCK) {
					velocity = backward.method_1021(0.01)
							.method_1019(scatter.method_1021(0.35))
							.method_1031(0.0, 0.03, 0.0);
				} else {
					velocity = backward.method_1021(0.06 + world.field_9229.method_43058() * 0.12)
							.method_1019(scatter.method_1021(2.0));
				}
				world.method_8406(
						impactType == LaserImpactType.FLAMMABLE_BLOCK
								? class_2398.field_11251
								: index % 3 == 0
										? class_2398.field_11248
										: class_2398.field_29644,
						position.field_1352,
						position.field_1351,
						position.field_1350,
						velocity.field_1352,
						velocity.field_1351,
						velocity.field_1350);
			}
			return;
		}
		// Non-block impacts spawn one class_2390 particle built from the beam color with 1.15f, at
		// rest.
		Vector3f color = new Vector3f(
				red(colorRgb) / 255.0f,
				green(colorRgb) / 255.0f,
				blue(colorRgb) / 255.0f);
		class_2390 particle = new class_2390(color, 1.15f);
		world.method_8406(particle, position.field_1352, position.field_1351, position.field_1350, 0.0, 0.0, 0.0);
	}

	private static int blockImpactParticleCount(
			class_638 world, float particleBudget) {
		// The budget is clamped to 0..100 and scaled by the particle multiplier. The fraction is
		// rounded at random: an expected 2.3 yields 2 particles, or 3 with 30% chance.
		double expected = Math.max(0.0f, Math.min(100.0f, particleBudget))
				* VisualEffectsConfig.get().particleMultiplier();
		int count = (int) expected;
		if (world.field_9229.method_43058() < expected - count) {
			count++;
		}
		return count;
	}

	private static int red(int colorRgb) {
		return (colorRgb >> 16) & 0xFF;
	}

	private static int green(int colorRgb) {
		return (colorRgb >> 8) & 0xFF;
	}

	private static int blue(int colorRgb) {
		return colorRgb & 0xFF;
	}

	private static int mixWithWhite(int channel) {
		// Averages the channel with two parts white. Example: 0 becomes 170 and 255 stays 255.
		return (channel + 255 + 255) / 3;
	}

	/**
	 * Starts and ends produced by firstPersonGeometry. Its ends are the authoritative ones passed
	 * in.
	 */
	@Environment(EnvType.CLIENT)
	record FirstPersonBeamGeometry(
			class_243 leftStart, class_243 leftEnd, class_243 rightStart, class_243 rightEnd) {
	}

	/**
	 * Camera position and its rotated forward, right and up axes for one frame.
	 */
	@Environment(EnvType.CLIENT)
	private record FirstPersonCameraBasis(
			class_243 position, class_243 forward, class_243 right, class_243 up) {
	}

	/**
	 * Everything renderFirstPersonBeamOverHands needs. The matrix is copied when the frame is
	 * built.
	 */
	@Environment(EnvType.CLIENT)
	private record FirstPersonBeamFrame(
			Matrix4f matrix, class_243 camera, LaserSnapshot snapshot, float pulseScale) {
	}

	/**
	 * One merged clash point: the position and normal of the first beam, the merged color and the
	 * largest size.
	 */
	@Environment(EnvType.CLIENT)
	private record ClashVisual(class_243 position, class_243 normal, int colorRgb, float sizeMultiplier) {
	}

	/**
	 * Clash end position on a 0.1 grid, used to merge beams meeting at one point.
	 */
	@Environment(EnvType.CLIENT)
	private record ClashVisualKey(int x, int y, int z) {
	}

	@Environment(EnvType.CLIENT)
	private record HeatMark(
			class_243 position, class_243 normal, float size, long createdAt, int lifetimeTicks) {
	}

	/**
	 * Heat-mark position on a 1/18 grid plus variant; equal keys replace each other.
	 */
	@Environment(EnvType.CLIENT)
	private record HeatMarkKey(int x, int y, int z, int variant) {
	}

	/**
	 * createdAt uses the nowAt clock; age is measured with visualAgeAt against the center.
	 */
	@Environment(EnvType.CLIENT)
	private record AirShockwaveVisual(
			class_243 center, class_243 normal, float radius, long createdAt, int lifetimeTicks) {
	}

	@Environment(EnvType.CLIENT)
	private record GroundWaveVisual(
			class_243 center, float radius, float speed, long createdAt) {
	}

	@Environment(EnvType.CLIENT)
	private record ClapWaveVisual(
			class_243 origin, class_243 direction, float range, float speed, long createdAt) {
	}

	@Environment(EnvType.CLIENT)
	private record BeamClashShockwaveVisual(
			class_243 center, float radius, boolean chargedVsCharged, long createdAt) {
	}

	/**
	 * Mutable particle, advanced in place by drawBeamClashParticles. Age is a float because frames
	 * advance it by fractional ticks.
	 */
	@Environment(EnvType.CLIENT)
	private static final class BeamClashParticle {
		private class_243 position;
		private class_243 velocity;
		private float age;
		private final int maxAge;
		private final int colorRgb;
		private final float size;

		private BeamClashParticle(
				class_243 position, class_243 velocity, int age, int maxAge,
				int colorRgb, float size) {
			this.position = position;
			this.velocity = velocity;
			this.age = age;
			this.maxAge = maxAge;
			this.colorRgb = colorRgb;
			this.size = size;
		}
	}

	/**
	 * Flight mode and the world time after which it counts as absent.
	 */
	@Environment(EnvType.CLIENT)
	private record FlightVisualState(int mode, long expiresAt) {
	}

	@Environment(EnvType.CLIENT)
	private record RenderedEyeAnchors(class_243 leftEye, class_243 rightEye) {
	}

	/**
	 * Camera lock for a clash. targetPoint follows the packets, smoothedPoint follows targetPoint,
	 * and the two velocities carry the rate-limited turn between ticks.
	 */
	@Environment(EnvType.CLIENT)
	private static final class ClashCameraState {
		private class_243 targetPoint;
		private class_243 smoothedPoint;
		private long expiresAt;
		private float yawVelocity;
		private float pitchVelocity;

		private ClashCameraState(class_243 point, long expiresAt) {
			this.targetPoint = point;
			this.smoothedPoint = point;
			this.expiresAt = expiresAt;
		}

		private void updateTarget(class_243 point, long expiresAt) {
			this.targetPoint = point;
			this.expiresAt = expiresAt;
		}

		private long expiresAt() {
			return expiresAt;
		}
	}

	/**
	 * Per-entity beam state: previous and current snapshots for interpolation, plus the last
	 * rendered pose so a fade can freeze where the beam was drawn.
	 */
	@Environment(EnvType.CLIENT)
	private static final class ClientLaserState {
		private LaserSnapshot previous;
		private LaserSnapshot current;
		private LaserSnapshot lastRenderedSnapshot;
		private boolean renderedThisActivation;
		private boolean fading;
		private long fadeStartTick;

		private ClientLaserState(LaserSnapshot snapshot) {
			this.previous = snapshot;
			this.current = snapshot;
		}

		private void update(LaserSnapshot snapshot) {
			// A snapshot arriving during a fade restarts the beam and forgets the previous
			// activation's rendered pose.
			boolean restartingAfterFade = fading;
			fading = false;
			previous = current;
			current = snapshot;
			if (restartingAfterFade) {
				lastRenderedSnapshot = null;
				renderedThisActivation = false;
			}
		}

		private void rememberRendered(LaserSnapshot snapshot) {
			lastRenderedSnapshot = snapshot;
			renderedThisActivation = true;
		}

		private void beginFade(long worldTime) {
			// Calling it again while already fading changes nothing. Both snapshots are frozen on
			// the last rendered pose, or on current if nothing was drawn this activation, so the
			// fade does not jump.
			if (!fading) {
				fading = true;
				fadeStartTick = worldTime;
				LaserSnapshot fadeSnapshot = renderedThisActivation && lastRenderedSnapshot != null
						? lastRenderedSnapshot
						: current;
				previous = fadeSnapshot;
				current = fadeSnapshot;
			}
		}

		private float fadeScale(double worldTime) {
			if (!fading) {
				return 1.0f;
			}
			// Example: 5 ticks after the fade starts the scale is 0.75, and from 20 ticks on it is
			// 0.
			return Math.max(0.0f, 1.0f - (float) ((worldTime - fadeStartTick) / FADE_TICKS));
		}

		private LaserSnapshot interpolate(float delta, float fadeScale) {
			// While fading, the blend is fixed at 1 on the frozen pose. Otherwise positions and
			// scalars blend by the clamped delta, and impacts, color, profile and glow flag come
			// from current. Example: delta 0.25 with size 1 going to 2 gives 1.25, then times
			// fadeScale.
			float blend = fading ? 1.0f : Math.max(0.0f, Math.min(1.0f, delta));
			return new LaserSnapshot(
					previous.leftStart().method_35590(current.leftStart(), blend),
					previous.leftEnd().method_35590(current.leftEnd(), blend),
					current.leftImpact(),
					previous.rightStart().method_35590(current.rightStart(), blend),
					previous.rightEnd().method_35590(current.rightEnd(), blend),
					current.rightImpact(),
					current.colorRgb(),
					current.coreProfile(),
					previous.intensityFraction()
							+ (current.intensityFraction() - previous.intensityFraction()) * blend,
					(previous.sizeMultiplier()
							+ (current.sizeMultiplier() - previous.sizeMultiplier()) * blend)
							* fadeScale,
					previous.blockImpactParticleBudget()
							+ (current.blockImpactParticleBudget()
							- previous.blockImpactParticleBudget()) * blend,
					current.glowOnly());
		}
	}
}
