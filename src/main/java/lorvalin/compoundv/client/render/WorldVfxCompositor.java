/*
 * Collects short-lived world effects (area, point and bounded flashes, sonic waves, teleport
 * streaks, re-entry streaks) and per-frame states such as Translucent, Third Impact, lobotomy and
 * Sandevistan. It feeds them into one post-effect processor built from ability_world_vfx.json.
 * Static trigger and set methods on the single INSTANCE queue events or store values. The
 * BEFORE_ENTITIES hook records the view and projection matrices and resets per-frame afterimage
 * state. The END hook, or finishShaderPackFrame while a shader pack is in use, prunes expired
 * events, projects the rest to screen space, ranks them into fixed uniform slots and runs the
 * processor, which is built lazily on the render thread, backed off after failures and closed by
 * reloads, shader-pack toggles and failures.
 */
package lorvalin.compoundv.client.render;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.goldenboy.GoldenBoyFire;
import lorvalin.compoundv.client.mixin.PostEffectProcessorAccessor;
import lorvalin.compoundv.client.naqib.NaqibBloom;
import lorvalin.compoundv.client.naqib.NaqibFlashMath;
import lorvalin.compoundv.client.speed.SandevistanAfterimageTarget;
import lorvalin.compoundv.client.speed.SandevistanClient;

import com.mojang.blaze3d.systems.RenderSystem;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Deque;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1921;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_276;
import net.minecraft.class_279;
import net.minecraft.class_283;
import net.minecraft.class_284;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_4184;

import org.joml.Matrix4f;
import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Singleton holding all queued effect state; every public entry point goes through INSTANCE, and
 * none of the collections or fields are synchronized.
 */
@Environment(EnvType.CLIENT)
public final class WorldVfxCompositor {
	/**
	 * Uniform slot counts per effect; each must match the number of indexed uniforms, such as
	 * FlashData0 to FlashData31, that ensureProcessor requires from the pass, or construction
	 * throws.
	 */
	private static final int FLASH_SLOTS = 32;
	private static final int SONIC_SLOTS = 4;
	private static final int TELEPORT_SLOTS = 2;
	private static final int TRANSLUCENT_SCAN_SLOTS = 4;
	private static final int REENTRY_SLOTS = 8;
	/**
	 * Queue caps applied by trim, beyond which the oldest events are dropped; up to 512 flashes
	 * may be queued but only the 32 best-scoring reach the shader each frame.
	 */
	private static final int MAX_FLASH_EVENTS = 512;
	private static final int MAX_SONIC_EVENTS = 12;
	private static final int MAX_TELEPORT_EVENTS = 8;

	private static final WorldVfxCompositor INSTANCE = new WorldVfxCompositor();
	/**
	 * Post-effect definition loaded by the processor; COMPOSITE_PASS names the pass from which all
	 * main uniforms are read.
	 */
	private static final class_2960 EFFECT_ID = TheBoysMod.id("shaders/post/ability_world_vfx.json");
	private static final String COMPOSITE_PASS = "compoundv/ability_world_vfx";

	/**
	 * The processor, its two passes, the scan-mask target and every uniform handle below are set
	 * together by ensureProcessor; uniforms are only written after availableNow has confirmed a
	 * processor exists.
	 */
	private class_279 processor;
	private class_283 compositePass;
	private class_283 scanMaskPass;
	private class_276 scanMaskTarget;
	private class_284 worldTime;
	private class_284 sandevistanStrength;
	private class_284 sandevistanMovement;
	private class_284 sandevistanPulse;
	private class_284 timeDilationStyle;
	private class_284 translucentStrength;
	private class_284 translucentPulse;
	private class_284 translucentEnergy;
	private class_284[] translucentScan;
	private class_284[] translucentScanParams;
	private class_284 scanMaskStrength;
	private class_284 scanMaskDepthAvailable;
	private class_284 scanMaskCameraData;
	private class_284[] scanMaskScan;
	private class_284[] scanMaskScanParams;
	private class_284 thirdImpactStrength;
	private class_284 afterimageStrength;
	private class_284 depthAvailable;
	private class_284 cameraData;
	private class_284 lobotomyData;
	private class_284[] flashData;
	private class_284[] flashMeta;
	private class_284[] flashView;
	private class_284[] flashColor;
	private class_284[] sonicData;
	private class_284[] sonicScale;
	private class_284[] teleportStartEnd;
	private class_284[] teleportParams;
	private class_284 reentrySettings;
	private class_284[] reentryData;
	private class_284[] reentryVector;

	/**
	 * Pending flashes, oldest first: triggers append at the tail and trim removes from the head.
	 */
	private final Deque<FlashEvent> flashes = new ArrayDeque<>();
	private final Matrix4f flashViewMatrix = new Matrix4f();
	private final Matrix4f flashProjectionMatrix = new Matrix4f();
	/**
	 * Keyed by identity because FlashEvent is a record with value equality, so two flashes with
	 * identical fields still get separate sampling state; prune removes entries whose flash is
	 * gone.
	 */
	private final Map<FlashEvent, FlashOcclusion> flashOcclusion = new IdentityHashMap<>();
	/**
	 * Raycast allowance shared by all flashes within one uploadFlashes call, reset to 125 each
	 * frame and charged 25 per occlusion sample.
	 */
	private int flashRayBudget;
	private final Deque<SonicEvent> sonicWaves = new ArrayDeque<>();
	private final Deque<TeleportEvent> teleports = new ArrayDeque<>();
	private final List<ReentrySource> reentrySources = new ArrayList<>();
	private boolean registered;
	/**
	 * True once the afterimage target has been prepared in the current frame; this flag and
	 * afterimageTarget are cleared at BEFORE_ENTITIES and after every post-effect run.
	 */
	private boolean afterimagesCaptured;
	private class_276 afterimageTarget;
	/**
	 * Cache of wrapped layers from mapAfterimageLayer, keyed by the original layer's identity and
	 * cleared whenever the processor is resized or closed.
	 */
	private final Map<class_1921, class_1921> afterimageLayers = new IdentityHashMap<>();
	private int targetWidth;
	private int targetHeight;

	/**
	 * Consecutive failure count and the frameTime before which availableNow refuses to build or
	 * use the processor.
	 */
	private int failureCount;
	private double retryAtTick;
	/**
	 * The Known flag lets the first check after startup or disconnect record the shader-pack state
	 * without closing the processor.
	 */
	private boolean shaderPackStateKnown;
	private boolean shaderPackActive;
	/**
	 * Edge detector for the local Sandevistan field; the frame it turns on stamps
	 * sandevistanActivatedAt, which drives the fading SandevistanPulse uniform.
	 */
	private boolean localSandevistanLastFrame;
	private double sandevistanActivatedAt;

	private boolean translucentActive;
	private float translucentTicks;
	private float translucentIntensity;
	private float translucentPulseValue;
	/**
	 * Starts at 1 so the energy uniform reads full before setTranslucent is ever called; resetAll
	 * leaves it as it is.
	 */
	private float translucentEnergyValue = 1f;
	private final List<TranslucentScanPulse> translucentScans = new ArrayList<>();
	private float thirdImpactIntensity;
	private float lobotomyStrength;
	private float lobotomyAge;
	private float lobotomySeed;
	private float lobotomyFlash;

	private WorldVfxCompositor() {
	}

	public static void register() {
		INSTANCE.registerInternal();
	}

	/**
	 * Queues an expanding area flash: radius is floored at 0.1, expansion at one tick, colour
	 * masked to 24-bit RGB and intensity clamped to 0..1. The start time is frameTime, which is 0
	 * when no world is loaded.
	 */
	public static void triggerFlash(class_243 center, float radius, int expansionTicks, int colorRgb, float intensity) {
		INSTANCE.flashes.addLast(new FlashEvent(center, Math.max(0.1f, radius), Math.max(1, expansionTicks),
				colorRgb & 0xFFFFFF, class_3532.method_15363(intensity, 0f, 1f), frameTime(), false));
		trim(INSTANCE.flashes, MAX_FLASH_EVENTS);
	}

	/**
	 * Queues a small fixed-size flash (radius 0.65, six ticks) that FlashEvent.frame handles on
	 * its own short path with a 29-tick lifetime.
	 */
	public static void triggerPointFlash(class_243 center, int colorRgb, float intensity) {
		INSTANCE.flashes.addLast(new FlashEvent(center, 0.65f, 6, colorRgb & 0xFFFFFF,
				class_3532.method_15363(intensity, 0f, 1f), frameTime(), true));
		trim(INSTANCE.flashes, MAX_FLASH_EVENTS);
	}

	/**
	 * Clears the occlusion map together with the queue so no sampling state outlives its flash.
	 */
	public static void resetFlashes() {
		INSTANCE.flashes.clear();
		INSTANCE.flashOcclusion.clear();
	}

	public static void triggerSonic(class_243 origin, float scale) {
		double now = frameTime();
		float clampedScale = class_3532.method_15363(scale, 0.01f, 10f);
		// A new pulse close to a recent wave refreshes that wave instead of stacking another one
		for (SonicEvent event : INSTANCE.sonicWaves) {
			// Merge rule: an existing wave whose origin has method_1025 at most 4 from the new one
			// and that pulsed within the last 8 ticks keeps its start time but takes the new pulse
			// time and scale, restarting its release timer; the first match in queue order wins.
			if (event.origin.method_1025(origin) <= 4d && now - event.lastPulseAt <= 8d) {
				event.lastPulseAt = now;
				event.scale = clampedScale;
				return;
			}
		}
		INSTANCE.sonicWaves.addLast(new SonicEvent(origin, now, now, clampedScale));
		trim(INSTANCE.sonicWaves, MAX_SONIC_EVENTS);
	}

	public static void resetSonic() {
		INSTANCE.sonicWaves.clear();
	}

	/**
	 * Both endpoints are offset by (0, 0.9, 0) before storing; localView selects the screen-wide
	 * streak path in TeleportEvent.frame.
	 */
	public static void triggerTeleport(class_243 origin, class_243 destination, boolean localView) {
		INSTANCE.teleports.addLast(new TeleportEvent(origin.method_1031(0d, 0.9d, 0d),
				destination.method_1031(0d, 0.9d, 0d), localView, frameTime()));
		trim(INSTANCE.teleports, MAX_TELEPORT_EVENTS);
	}

	public static void resetTeleports() {
		INSTANCE.teleports.clear();
	}

	/**
	 * Stores the Translucent state read by renderPostEffects; intensity, pulse and energy are
	 * clamped to 0..1.
	 */
	public static void setTranslucent(boolean active, float ticks, float intensity,
			float pulse, float energyFraction) {
		INSTANCE.translucentActive = active;
		INSTANCE.translucentTicks = ticks;
		INSTANCE.translucentIntensity = class_3532.method_15363(intensity, 0f, 1f);
		INSTANCE.translucentPulseValue = class_3532.method_15363(pulse, 0f, 1f);
		INSTANCE.translucentEnergyValue = class_3532.method_15363(energyFraction, 0f, 1f);
	}

	public static boolean isTranslucentAvailable() {
		return INSTANCE.availableNow();
	}

	/**
	 * Same as isTranslucentAvailable but also requires method_30278 on the main target to be
	 * non-negative, the test renderPostEffects uses for DepthAvailable; availableNow may build the
	 * processor as a side effect.
	 */
	public static boolean isTranslucentDepthScanAvailable() {
		class_310 client = class_310.method_1551();
		return INSTANCE.availableNow()
				&& client.method_1522().method_30278() >= 0;
	}

	/**
	 * Replaces the scan list on each call; null or empty input leaves it empty.
	 */
	public static void setTranslucentScans(List<TranslucentScanPulse> scans) {
		INSTANCE.translucentScans.clear();
		if (scans == null || scans.isEmpty()) {
			return;
		}
		// Only the newest pulses fit into the shader slots
		int first = Math.max(0, scans.size() - TRANSLUCENT_SCAN_SLOTS);
		for (int index = first; index < scans.size(); index++) {
			TranslucentScanPulse scan = scans.get(index);
			// Filtering happens after the newest-four window is chosen, so an invalid entry in
			// that window leaves a slot unused rather than letting an older pulse in; radius is
			// floored at 0 and intensity clamped to 0..1.
			if (scan != null && scan.center != null && scan.intensity > 0f) {
				INSTANCE.translucentScans.add(new TranslucentScanPulse(scan.center,
						Math.max(0f, scan.radius), class_3532.method_15363(scan.intensity, 0f, 1f)));
			}
		}
	}

	/**
	 * renderPostEffects converts the centre with depthViewPosition and uploads each pulse to both
	 * the composite and scan-mask passes.
	 */
	@Environment(EnvType.CLIENT)
	public record TranslucentScanPulse(class_243 center, float radius, float intensity) {
	}

	public static void setThirdImpact(float intensity) {
		INSTANCE.thirdImpactIntensity = class_3532.method_15363(intensity, 0f, 1f);
	}

	/**
	 * On upload, strength and flash are zeroed when screen distortion is off or strength is at
	 * most 0.001, but age and seed are still passed through.
	 */
	public static void setLobotomy(float strength, float ageTicks, float seed, float flash) {
		INSTANCE.lobotomyStrength = class_3532.method_15363(strength, 0f, 1f);
		INSTANCE.lobotomyAge = Math.max(0f, ageTicks);
		INSTANCE.lobotomySeed = seed;
		INSTANCE.lobotomyFlash = class_3532.method_15363(flash, 0f, 1f);
	}

	/**
	 * Sets the final record flag, so the flash is evaluated by naqibFrame with occlusion sampling
	 * instead of the generic expanding path.
	 */
	public static void triggerBoundedFlash(class_243 center, float radius, int expansionTicks, int colorRgb, float intensity) {
		INSTANCE.flashes.addLast(new FlashEvent(center, Math.max(0.1f, radius), Math.max(1, expansionTicks),
				colorRgb & 0xFFFFFF, class_3532.method_15363(intensity, 0f, 1f), frameTime(), false, true));
		trim(INSTANCE.flashes, MAX_FLASH_EVENTS);
	}

	/**
	 * Same as triggerBoundedFlash except that intensity may reach 1.75 instead of 1.
	 */
	public static void triggerNaqibFlash(class_243 center, float radius, int expansionTicks, int colorRgb, float intensity) {
		INSTANCE.flashes.addLast(new FlashEvent(center, Math.max(0.1f, radius), Math.max(1, expansionTicks),
				colorRgb & 0xFFFFFF, class_3532.method_15363(intensity, 0f, 1.75f), frameTime(), false, true));
		trim(INSTANCE.flashes, MAX_FLASH_EVENTS);
	}

	/**
	 * Only the first eight entries are examined, and those with a null centre or direction or a
	 * non-positive intensity are skipped, so fewer than eight may be kept even when more were
	 * supplied.
	 */
	public static void setReentrySources(List<ReentrySource> sources) {
		INSTANCE.reentrySources.clear();
		if (sources == null) {
			return;
		}
		for (int index = 0; index < Math.min(REENTRY_SLOTS, sources.size()); index++) {
			ReentrySource source = sources.get(index);
			if (source != null && source.center != null && source.direction != null && source.intensity > 0f) {
				INSTANCE.reentrySources.add(source);
			}
		}
	}

	/**
	 * Local sources become a screen-wide streak along direction; others are projected from centre
	 * with a depth derived from radius.
	 */
	@Environment(EnvType.CLIENT)
	public record ReentrySource(class_243 center, class_243 direction, float radius, float intensity, boolean local) {
	}

	/**
	 * Returns a layer mapper that redirects draws into this frame's afterimage target, or null
	 * when the compositor is unavailable or the target cannot be prepared.
	 */
	public static SandevistanAfterimageTarget prepareAfterimages() {
		return INSTANCE.prepareAfterimagesInternal();
	}

	/**
	 * The registered flag keeps the hooks from being installed twice.
	 */
	private void registerInternal() {
		if (registered) {
			return;
		}
		registered = true;
		// Stores the model-view matrix multiplied by the matrix-stack matrix, and the projection
		// matrix, for naqibFrame, then resets per-frame state.
		WorldRenderEvents.BEFORE_ENTITIES.register(context -> {
			flashViewMatrix.set(RenderSystem.getModelViewMatrix())
					.mul(context.matrixStack().method_23760().method_23761());
			flashProjectionMatrix.set(context.projectionMatrix());
			prepareFrame();
		});
		WorldRenderEvents.END.register(context -> render(context.tickDelta()));
		// On resource reload the processor is closed so that the next availableNow rebuilds it
		// from the reloaded shader files.
		ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(
				new SimpleSynchronousResourceReloadListener() {
					@Override
					public class_2960 getFabricId() {
						return TheBoysMod.id("world_vfx_compositor");
					}

					@Override
					public void method_14491(class_3300 manager) {
						closeProcessor();
					}
				});
		ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetAll());
	}

	/**
	 * Order matters: the shader-pack check may close the processor before the resize check, and
	 * afterimage state must be reset before any layer requests this frame.
	 */
	private void prepareFrame() {
		refreshShaderPackState();
		afterimagesCaptured = false;
		afterimageTarget = null;
		resizeProcessorIfNeeded();
	}

	/**
	 * The target is looked up and prepared only on the first request each frame; later requests
	 * reuse it until prepareFrame or resetFrameTargets clears the flag.
	 */
	private SandevistanAfterimageTarget prepareAfterimagesInternal() {
		if (!availableNow()) {
			return null;
		}
		try {
			if (!afterimagesCaptured || afterimageTarget == null) {
				afterimageTarget = processor.method_1264("afterimages");
				if (afterimageTarget == null) {
					return null;
				}
				afterimageTarget.method_1236(0f, 0f, 0f, 0f);
				afterimageTarget.method_1230(class_310.field_1703);
				afterimagesCaptured = true;
			}
			// The mapper is mapAfterimageLayer bound to this instance; errors while preparing go
			// through markFailure, which closes the processor and starts the retry backoff.
			return this::mapAfterimageLayer;
		} catch (LinkageError | RuntimeException exception) {
			markFailure(exception);
			return null;
		}
	}

	/**
	 * The bloom and fire helpers finish their world work every frame, but the post-effect run is
	 * skipped here while a shader pack is in use because finishShaderPackFrame performs it
	 * instead.
	 */
	private void render(float partialTick) {
		NaqibBloom.finishWorld(partialTick);
		GoldenBoyFire.finishWorld(partialTick);
		if (ShaderPackCompatibility.isShaderPackInUse()) {
			return;
		}
		renderPostEffects(partialTick);
	}

	/**
	 * When the shader-pack state flips, the processor is closed and the backoff cleared so it is
	 * rebuilt at once under the new state.
	 */
	private void refreshShaderPackState() {
		boolean active = ShaderPackCompatibility.isShaderPackInUse();
		if (shaderPackStateKnown && shaderPackActive != active) {
			closeProcessor();
			failureCount = 0;
			retryAtTick = 0d;
		}
		shaderPackStateKnown = true;
		shaderPackActive = active;
	}

	public static void finishShaderPackFrame(float partialTick) {
		if (ShaderPackCompatibility.isShaderPackInUse()) {
			INSTANCE.renderPostEffects(partialTick);
		}
	}

	/**
	 * Prunes expired events, decides whether anything needs drawing, uploads every uniform group
	 * and runs the processor; the finally block always rebinds the main target and clears
	 * afterimage state, even on failure.
	 */
	private void renderPostEffects(float partialTick) {
		class_310 client = class_310.method_1551();
		// With no world or player there is nothing to place in view, so only the per-frame
		// afterimage state is reset.
		if (client.field_1687 == null || client.field_1724 == null) {
			resetFrameTargets();
			return;
		}
		double now = client.field_1687.method_8510() + partialTick;
		prune(now);

		boolean distortionEnabled = VisualEffectsConfig.get().screenDistortion;
		boolean localSandevistan = distortionEnabled
				&& SandevistanClient.isLocalInsideSandevistanField();
		// Pulse example: 3.5 ticks after activation SandevistanPulse is 1 - 3.5 / 7 = 0.5, and it
		// reaches 0 at seven ticks.
		if (localSandevistan && !localSandevistanLastFrame) {
			sandevistanActivatedAt = now;
		}
		localSandevistanLastFrame = localSandevistan;
		boolean lobotomyActive = distortionEnabled && lobotomyStrength > 0.001f;
		// Screen distortion gates Sandevistan, lobotomy, sonic and teleport effects, while
		// flashes, re-entry, Translucent, Third Impact and captured afterimages keep the processor
		// running regardless.
		boolean active = localSandevistan || afterimagesCaptured || translucentActive
				|| lobotomyActive || thirdImpactIntensity > 0.001f
				|| !flashes.isEmpty() || !reentrySources.isEmpty()
				|| distortionEnabled && (!sonicWaves.isEmpty() || !teleports.isEmpty());
		// availableNow is evaluated only when something is active, so the processor is never built
		// while idle.
		if (!active || !availableNow()) {
			resetFrameTargets();
			return;
		}

		try {
			worldTime.method_1251((float) now);
			// Speed from the field_1352 and field_1350 velocity components, times five and
			// clamped: 0.1 gives 0.5, and 0.2 or more saturates SandevistanMovement at 1.
			double horizontalSpeed = Math.sqrt(client.field_1724.method_18798().field_1352 * client.field_1724.method_18798().field_1352
					+ client.field_1724.method_18798().field_1350 * client.field_1724.method_18798().field_1350);
			sandevistanStrength.method_1251(localSandevistan ? 1f : 0f);
			sandevistanMovement.method_1251((float) class_3532.method_15350(horizontalSpeed * 5d, 0d, 1d));
			sandevistanPulse.method_1251(localSandevistan
					? class_3532.method_15363(1f - (float) (now - sandevistanActivatedAt) / 7f, 0f, 1f)
					: 0f);
			timeDilationStyle.method_1251(localSandevistan ? SandevistanClient.localPreset().networkId() : 0f);
			translucentStrength.method_1251(translucentActive ? translucentIntensity : 0f);
			translucentPulse.method_1251(translucentActive ? translucentPulseValue : 0f);
			translucentEnergy.method_1251(translucentEnergyValue);
			thirdImpactStrength.method_1251(thirdImpactIntensity);
			afterimageStrength.method_1251(afterimagesCaptured ? 1f : 0f);
			// DepthAvailable is 1 when method_30278 on the main target is non-negative, else 0;
			// the scan pulses below also need it.
			float hasDepth = client.method_1522().method_30278() >= 0 ? 1f : 0f;
			depthAvailable.method_1251(hasDepth);
			// Camera data shared by both passes: tangent of half the configured angle, width over
			// height (height floored at 1), a fixed near value of 0.05 and a far value of at least
			// 1.05.
			float tangent = (float) Math.tan(Math.toRadians(client.field_1690.method_41808().method_41753()) * 0.5d);
			float aspect = (float) client.method_22683().method_4489()
					/ Math.max(1, client.method_22683().method_4506());
			float farPlane = Math.max(1.05f, client.field_1773.method_32796());
			cameraData.method_35657(tangent, aspect, 0.05f, farPlane);
			lobotomyData.method_35657(lobotomyActive ? lobotomyStrength : 0f, lobotomyAge, lobotomySeed,
					lobotomyActive ? lobotomyFlash : 0f);
			uploadReentry(client, distortionEnabled);
			// Scans need Translucent active, at least one pulse and depth; otherwise all four
			// slots get zero position and intensity while keeping the fixed 0.30 and 12
			// parameters.
			boolean scanActive = translucentActive && !translucentScans.isEmpty() && hasDepth > 0.5f;
			scanMaskStrength.method_1251(translucentActive ? translucentIntensity : 0f);
			scanMaskDepthAvailable.method_1251(hasDepth);
			scanMaskCameraData.method_35657(tangent, aspect, 0.05f, farPlane);
			for (int index = 0; index < TRANSLUCENT_SCAN_SLOTS; index++) {
				if (scanActive && index < translucentScans.size()) {
					TranslucentScanPulse scan = translucentScans.get(index);
					ViewPosition scanView = depthViewPosition(client, scan.center());
					translucentScan[index].method_35657(scanView.x, scanView.y, scanView.z, scan.radius());
					translucentScanParams[index].method_35657(scan.intensity(), 0.30f, 12f, 1f);
					scanMaskScan[index].method_35657(scanView.x, scanView.y, scanView.z, scan.radius());
					scanMaskScanParams[index].method_35657(scan.intensity(), 0.30f, 12f, 1f);
				} else {
					translucentScan[index].method_35657(0f, 0f, 0f, 0f);
					translucentScanParams[index].method_35657(0f, 0.30f, 12f, 0f);
					scanMaskScan[index].method_35657(0f, 0f, 0f, 0f);
					scanMaskScanParams[index].method_35657(0f, 0.30f, 12f, 0f);
				}
			}
			uploadFlashes(client, now);
			if (distortionEnabled) {
				uploadSonic(client, now);
				uploadTeleports(client, now);
			} else {
				clearSonicUniforms();
				clearTeleportUniforms();
			}
			// A successful run resets the consecutive failure count, so the next failure starts at
			// the shortest backoff.
			processor.method_1258(partialTick);
			failureCount = 0;
		} catch (LinkageError | RuntimeException exception) {
			markFailure(exception);
		} finally {
			restoreMainTarget();
			resetFrameTargets();
		}
	}

	/**
	 * Neutral sonic slot: screen centre with zero age and intensity.
	 */
	private void clearSonicUniforms() {
		for (class_284 uniform : sonicData) {
			uniform.method_35657(0.5f, 0.5f, 0f, 0f);
		}
	}

	/**
	 * Neutral teleport slots: zero-length streak at screen centre, zero strength and width 0.05.
	 */
	private void clearTeleportUniforms() {
		for (int index = 0; index < teleportParams.length; index++) {
			teleportStartEnd[index].method_35657(0.5f, 0.5f, 0.5f, 0.5f);
			teleportParams[index].method_35657(0f, 0.05f, 0f, 0f);
		}
	}

	/**
	 * Fills all eight re-entry slots; unused or unprojectable slots get zero intensity, and each
	 * intensity is the source's times the aerodynamic VFX multiplier, clamped to 0..1.
	 */
	private void uploadReentry(class_310 client, boolean distortionEnabled) {
		float quality = VisualEffectsConfig.get().aerodynamicVfxMultiplier();
		reentrySettings.method_35657(distortionEnabled ? 1f : 0f, quality, 0f, 0f);
		for (int index = 0; index < REENTRY_SLOTS; index++) {
			if (index >= reentrySources.size()) {
				reentryData[index].method_35657(0.5f, 0.5f, 0f, 0f);
				reentryVector[index].method_35657(0f, -1f, 1f, 0f);
				continue;
			}
			ReentrySource source = reentrySources.get(index);
			float intensity = class_3532.method_15363(source.intensity * quality, 0f, 1f);
			// A direction with squared length below 1e-8 is replaced by a fixed unit axis instead
			// of being normalized.
			class_243 direction = source.direction.method_1027() < 1.0E-8d
					? new class_243(0d, 0d, 1d) : source.direction.method_1029();
			if (source.local) {
				// Local sources streak across the whole screen along the movement direction
				ViewPosition viewDirection = viewPosition(client,
						client.field_1773.method_19418().method_19326().method_1019(direction));
				// Y is negated to match project, where screen y grows as view y falls; a direction
				// straight along the view axis leaves no screen component, so straight down is
				// used.
				class_243 screenDirection = new class_243(viewDirection.x, -viewDirection.y, 0d);
				if (screenDirection.method_1027() < 1.0E-8d) {
					screenDirection = new class_243(0d, -1d, 0d);
				}
				screenDirection = screenDirection.method_1029();
				reentryData[index].method_35657(0.5f, 0.5f, 0.70f, intensity);
				reentryVector[index].method_35657((float) screenDirection.field_1352,
						(float) screenDirection.field_1351, 0f, 1f);
				continue;
			}
			// The ahead point lies max(1, 2 × radius) along the direction, 6 for radius 3, and its
			// projected offset from the centre gives the on-screen streak direction.
			Projection center = project(client, source.center);
			Projection ahead = project(client, source.center.method_1019(direction.method_1021(
					Math.max(1f, source.radius * 2f))));
			if (center == null) {
				reentryData[index].method_35657(0.5f, 0.5f, 0f, 0f);
				reentryVector[index].method_35657(0f, -1f, 1f, 0f);
				continue;
			}
			// If the ahead point cannot be projected or both points land on the same spot, the
			// streak falls back to (0, -1).
			float dx = ahead == null ? 0f : ahead.x - center.x;
			float dy = ahead == null ? -1f : ahead.y - center.y;
			float length = (float) Math.sqrt(dx * dx + dy * dy);
			if (length < 0.00001f) {
				dx = 0f;
				dy = -1f;
			} else {
				dx /= length;
				dy /= length;
			}
			// Depth for the shader test is taken at the source's near surface, centre depth minus
			// radius floored at 0.05, then converted with depthValue.
			float sourceDepth = FlashEvent.depthValue(Math.max(0.05f, center.depth - source.radius),
					client.field_1773.method_32796());
			reentryData[index].method_35657(center.x, center.y,
					center.radius(Math.max(0.20f, source.radius)), intensity);
			reentryVector[index].method_35657(dx, dy, sourceDepth, 0f);
		}
	}

	/**
	 * Scores every flash, drops those scoring 0.0001 or less, and uploads the 32 highest into four
	 * uniform arrays; empty slots stay neutral with zero intensity.
	 */
	private void uploadFlashes(class_310 client, double now) {
		// 125 per frame at 25 per sample allows at most five occlusion samples per frame across
		// all bounded flashes.
		flashRayBudget = 125;
		List<FlashFrame> frames = new ArrayList<>();
		List<FlashEvent> events = new ArrayList<>(flashes);
		// Flashes sampled longest ago get first claim on this frame's raycast budget
		events.sort(Comparator.comparingLong(flash -> {
			FlashOcclusion state = flashOcclusion.get(flash);
			return state == null ? 0L : state.lastSample;
		}));
		for (FlashEvent event : events) {
			FlashFrame frame = event.frame(client, now);
			if (frame.score > 0.0001f) {
				frames.add(frame);
			}
		}
		// Highest score first; the 100-plus bonuses from the retinal and wash terms put flashes
		// the viewer is caught in ahead of any merely visible flash.
		frames.sort((first, second) -> Float.compare(second.score, first.score));
		for (int index = 0; index < FLASH_SLOTS; index++) {
			if (index >= frames.size()) {
				flashData[index].method_35657(0.5f, 0.5f, 0f, 0f);
				flashMeta[index].method_35657(0f, 0f, 0f, 0f);
				flashView[index].method_35657(0f, 0f, 0f, 0f);
				flashColor[index].method_1249(1f, 0.72f, 0.08f);
				continue;
			}
			FlashFrame frame = frames.get(index);
			flashData[index].method_35657(frame.x, frame.y, frame.screenRadius, frame.localIntensity);
			flashMeta[index].method_35657(frame.retinalIntensity, frame.depth, frame.kind, frame.worldIntensity);
			flashView[index].method_35657(frame.viewX, frame.viewY, frame.viewZ, frame.worldRadius);
			flashColor[index].method_1249(frame.red, frame.green, frame.blue);
		}
	}

	/**
	 * Keeps waves above 0.001 intensity and uploads the four strongest; empty slots get centre
	 * position, zero intensity and scale 1.
	 */
	private void uploadSonic(class_310 client, double now) {
		List<SonicFrame> frames = new ArrayList<>();
		for (SonicEvent event : sonicWaves) {
			SonicFrame frame = event.frame(client, now);
			if (frame.intensity > 0.001f) {
				frames.add(frame);
			}
		}
		frames.sort((first, second) -> Float.compare(second.intensity, first.intensity));
		for (int index = 0; index < SONIC_SLOTS; index++) {
			if (index >= frames.size()) {
				sonicData[index].method_35657(0.5f, 0.5f, 0f, 0f);
				sonicScale[index].method_1251(1f);
			} else {
				SonicFrame frame = frames.get(index);
				sonicData[index].method_35657(frame.x, frame.y, frame.ageSeconds, frame.intensity);
				sonicScale[index].method_1251(frame.scale);
			}
		}
	}

	/**
	 * A non-local teleport whose endpoints cannot both be projected yields null and is skipped
	 * this frame; the two strongest are uploaded.
	 */
	private void uploadTeleports(class_310 client, double now) {
		List<TeleportFrame> frames = new ArrayList<>();
		for (TeleportEvent event : teleports) {
			TeleportFrame frame = event.frame(client, now);
			if (frame != null && frame.strength > 0.001f) {
				frames.add(frame);
			}
		}
		frames.sort((first, second) -> Float.compare(second.strength, first.strength));
		for (int index = 0; index < TELEPORT_SLOTS; index++) {
			if (index >= frames.size()) {
				teleportStartEnd[index].method_35657(0.5f, 0.5f, 0.5f, 0.5f);
				teleportParams[index].method_35657(0f, 0.05f, 0f, 0f);
			} else {
				TeleportFrame frame = frames.get(index);
				teleportStartEnd[index].method_35657(frame.startX, frame.startY, frame.endX, frame.endY);
				teleportParams[index].method_35657(frame.strength, frame.width, frame.timeSeconds,
						frame.local ? 1f : 0f);
			}
		}
	}

	private void prune(double now) {
		flashes.removeIf(event -> event.expired(now));
		// Occlusion entries whose flash is no longer queued are dropped with it.
		flashOcclusion.keySet().removeIf(event -> !flashes.contains(event));
		sonicWaves.removeIf(event -> event.expired(now));
		teleports.removeIf(event -> event.expired(now));
	}

	/**
	 * During backoff the processor is neither built nor resized; otherwise ensureProcessor builds
	 * it on demand.
	 */
	private boolean availableNow() {
		return frameTime() >= retryAtTick && ensureProcessor();
	}

	/**
	 * Backoff example: the first failure waits 20 ticks, the third 60, and the tenth and later
	 * 200; only the first failure of a streak is logged.
	 */
	private void markFailure(Throwable failure) {
		failureCount++;
		// Back off longer after each consecutive failure, capped at 200 ticks
		retryAtTick = frameTime() + Math.min(200d, 20d * failureCount);
		closeProcessor();
		resetFrameTargets();
		if (failureCount == 1) {
			TheBoysMod.LOGGER.error("Compound V world VFX compositor failed; retrying after backoff", failure);
		}
	}

	private void resetFrameTargets() {
		afterimagesCaptured = false;
		afterimageTarget = null;
	}

	/**
	 * Clears events, stored states and backoff; shaderPackStateKnown is reset so the next frame
	 * records the pack state without closing the processor.
	 */
	private void resetAll() {
		flashes.clear();
		flashOcclusion.clear();
		sonicWaves.clear();
		teleports.clear();
		reentrySources.clear();
		translucentActive = false;
		translucentScans.clear();
		thirdImpactIntensity = 0f;
		lobotomyStrength = 0f;
		lobotomyAge = 0f;
		lobotomySeed = 0f;
		lobotomyFlash = 0f;
		localSandevistanLastFrame = false;
		failureCount = 0;
		retryAtTick = 0d;
		shaderPackStateKnown = false;
		resetFrameTargets();
	}

	/**
	 * Returns true when a processor exists, after a resize check; otherwise builds one, only on
	 * the render thread. Every pass, target and uniform is required: any missing one throws, and
	 * markFailure closes the partly built processor.
	 */
	private boolean ensureProcessor() {
		if (processor != null) {
			resizeProcessorIfNeeded();
			return true;
		}
		if (!RenderSystem.isOnRenderThread()) {
			return false;
		}
		class_310 client = class_310.method_1551();
		try {
			processor = new class_279(client.method_1531(),
					client.method_1478(), client.method_1522(), EFFECT_ID);
			// Passes are found by name through the accessor; the scan-mask pass carries its own
			// copies of the Translucent, depth and camera uniforms.
			compositePass = ((PostEffectProcessorAccessor) processor).compoundv$getPasses().stream()
					.filter(pass -> COMPOSITE_PASS.equals(pass.method_35777()))
					.findFirst()
					.orElseThrow(() -> new IllegalStateException("Missing world VFX composite pass"));
			scanMaskPass = ((PostEffectProcessorAccessor) processor).compoundv$getPasses().stream()
					.filter(pass -> "compoundv/translucent_scan_mask".equals(pass.method_35777()))
					.findFirst()
					.orElseThrow(() -> new IllegalStateException("Missing Translucent scan-mask pass"));
			scanMaskTarget = processor.method_1264("translucent_scan_mask");
			if (scanMaskTarget == null) {
				throw new IllegalStateException("Missing Translucent scan-mask target");
			}
			worldTime = requiredUniform("WorldTime");
			sandevistanStrength = requiredUniform("SandevistanStrength");
			sandevistanMovement = requiredUniform("SandevistanMovement");
			sandevistanPulse = requiredUniform("SandevistanPulse");
			timeDilationStyle = requiredUniform("TimeDilationStyle");
			translucentStrength = requiredUniform("TranslucentStrength");
			translucentPulse = requiredUniform("TranslucentPulse");
			translucentEnergy = requiredUniform("TranslucentEnergy");
			translucentScan = uniforms("TranslucentScan", TRANSLUCENT_SCAN_SLOTS);
			translucentScanParams = uniforms("TranslucentScanParams", TRANSLUCENT_SCAN_SLOTS);
			scanMaskStrength = requiredUniform(scanMaskPass, "TranslucentStrength");
			scanMaskDepthAvailable = requiredUniform(scanMaskPass, "DepthAvailable");
			scanMaskCameraData = requiredUniform(scanMaskPass, "CameraData");
			scanMaskScan = uniforms(scanMaskPass, "TranslucentScan", TRANSLUCENT_SCAN_SLOTS);
			scanMaskScanParams = uniforms(scanMaskPass, "TranslucentScanParams", TRANSLUCENT_SCAN_SLOTS);
			thirdImpactStrength = requiredUniform("ThirdImpactStrength");
			afterimageStrength = requiredUniform("AfterimageStrength");
			depthAvailable = requiredUniform("DepthAvailable");
			cameraData = requiredUniform("CameraData");
			lobotomyData = requiredUniform("LobotomyData");
			flashData = uniforms("FlashData", FLASH_SLOTS);
			flashMeta = uniforms("FlashMeta", FLASH_SLOTS);
			flashView = uniforms("FlashView", FLASH_SLOTS);
			flashColor = uniforms("FlashColor", FLASH_SLOTS);
			sonicData = uniforms("SonicData", SONIC_SLOTS);
			sonicScale = uniforms("SonicScale", SONIC_SLOTS);
			teleportStartEnd = uniforms("TeleportStartEnd", TELEPORT_SLOTS);
			teleportParams = uniforms("TeleportParams", TELEPORT_SLOTS);
			reentrySettings = requiredUniform("ReentrySettings");
			reentryData = uniforms("ReentryData", REENTRY_SLOTS);
			reentryVector = uniforms("ReentryVector", REENTRY_SLOTS);
			// Zero sizes force resizeProcessorIfNeeded to size the new processor to the current
			// window.
			targetWidth = 0;
			targetHeight = 0;
			resizeProcessorIfNeeded();
			return true;
		} catch (Exception exception) {
			markFailure(exception);
			return false;
		}
	}

	/**
	 * Resizes only when the window size differs from the last applied one, and then drops the
	 * cached afterimage layers.
	 */
	private void resizeProcessorIfNeeded() {
		if (processor == null) {
			return;
		}
		class_310 client = class_310.method_1551();
		int width = client.method_22683().method_4489();
		int height = client.method_22683().method_4506();
		if (width == targetWidth && height == targetHeight) {
			return;
		}
		processor.method_1259(width, height);
		targetWidth = width;
		targetHeight = height;
		afterimageLayers.clear();
	}

	private class_284 requiredUniform(String name) {
		return requiredUniform(compositePass, name);
	}

	/**
	 * Throws instead of returning null, so construction fails at the first missing uniform.
	 */
	private class_284 requiredUniform(class_283 pass, String name) {
		class_284 uniform = pass.method_1295().method_1271(name);
		if (uniform == null) {
			throw new IllegalStateException("Missing world VFX uniform " + name);
		}
		return uniform;
	}

	private class_284[] uniforms(String prefix, int count) {
		return uniforms(compositePass, prefix, count);
	}

	/**
	 * Indexed uniforms are named prefix plus index, FlashData0 through FlashData31 for 32 slots.
	 */
	private class_284[] uniforms(class_283 pass, String prefix, int count) {
		class_284[] result = new class_284[count];
		for (int index = 0; index < count; index++) {
			result[index] = requiredUniform(pass, prefix + index);
		}
		return result;
	}

	// Wraps a render layer so that its draws land in the afterimage target
	private class_1921 mapAfterimageLayer(class_1921 layer) {
		// Each original layer is wrapped once and cached under a name built from its identity
		// hash; the wrapper copies the original's parameters and adds afterimage-target calls
		// around the original's own setup and clear steps, ending with restoreMainTarget.
		return afterimageLayers.computeIfAbsent(layer, original -> new class_1921("compoundv_afterimage_"
				+ Integer.toHexString(System.identityHashCode(original)), original.method_23031(),
				original.method_23033(), original.method_22722(), original.method_23037(), original.method_43332(),
				() -> {
					original.method_23516();
					// The target field is read when the layer runs rather than when it was
					// wrapped, so a cached wrapper follows whichever target the current frame
					// prepared and skips the target calls once it is null.
					if (afterimageTarget != null) {
						afterimageTarget.method_1235(false);
					}
				}, () -> {
					if (afterimageTarget != null) {
						afterimageTarget.method_1240();
					}
					original.method_23518();
					restoreMainTarget();
				}) {
		});
	}

	/**
	 * Calls method_1235(true) on the client's main target and sets the viewport to the full
	 * window; used after each wrapped afterimage draw and after each post-effect run.
	 */
	private void restoreMainTarget() {
		class_310 client = class_310.method_1551();
		client.method_1522().method_1235(true);
		RenderSystem.viewport(0, 0, client.method_22683().method_4489(), client.method_22683().method_4506());
	}

	/**
	 * References are cleared before close is called, so even if close throws the compositor
	 * already treats the processor as gone and will rebuild it.
	 */
	private void closeProcessor() {
		class_279 closing = processor;
		processor = null;
		compositePass = null;
		scanMaskPass = null;
		scanMaskTarget = null;
		afterimageTarget = null;
		afterimageLayers.clear();
		targetWidth = 0;
		targetHeight = 0;
		if (closing != null) {
			closing.close();
		}
	}

	/**
	 * World time plus the client's partial value, or 0 without a world; event stamps and the retry
	 * time both use this clock.
	 */
	private static double frameTime() {
		class_310 client = class_310.method_1551();
		return client.field_1687 == null ? 0d : client.field_1687.method_8510() + client.method_1488();
	}

	// Drops the oldest events once the queue exceeds the limit
	private static <T> void trim(Deque<T> events, int limit) {
		while (events.size() > limit) {
			events.removeFirst();
		}
	}

	/**
	 * Camera-relative position rotated by the inverse camera rotation, with z negated so that
	 * project can read depth as -z.
	 */
	private static ViewPosition viewPosition(class_310 client, class_243 worldPosition) {
		class_4184 camera = client.field_1773.method_19418();
		class_243 relative = worldPosition.method_1020(camera.method_19326());
		Vector3f view = new Vector3f((float) relative.field_1352, (float) relative.field_1351, (float) relative.field_1350);
		new Quaternionf(camera.method_23767()).conjugate().transform(view);
		return new ViewPosition(view.x, view.y, -view.z);
	}

	/**
	 * Same rotation as viewPosition but with all three axes negated; this is the form uploaded to
	 * the Translucent scan uniforms.
	 */
	private static ViewPosition depthViewPosition(class_310 client, class_243 worldPosition) {
		class_4184 camera = client.field_1773.method_19418();
		class_243 relative = worldPosition.method_1020(camera.method_19326());
		Vector3f view = new Vector3f((float) relative.field_1352, (float) relative.field_1351, (float) relative.field_1350);
		new Quaternionf(camera.method_23767()).conjugate().transform(view);
		return new ViewPosition(-view.x, -view.y, -view.z);
	}

	private static Projection project(class_310 client, class_243 worldPosition) {
		return project(client, viewPosition(client, worldPosition));
	}

	/**
	 * Depth here is the rotated z without negation and x is mirrored compared with project,
	 * pairing with the raw view coordinates; depth of 0.05 or less returns null.
	 */
	private static Projection projectFlash(class_310 client, class_243 worldPosition) {
		class_4184 camera = client.field_1773.method_19418();
		class_243 relative = worldPosition.method_1020(camera.method_19326());
		Vector3f view = new Vector3f((float) relative.field_1352, (float) relative.field_1351, (float) relative.field_1350);
		new Quaternionf(camera.method_23767()).conjugate().transform(view);
		float depth = view.z;
		if (depth <= 0.05f) {
			return null;
		}
		float tangent = (float) Math.tan(Math.toRadians(client.field_1690.method_41808().method_41753()) * 0.5d);
		float aspect = (float) client.method_22683().method_4489() / Math.max(1, client.method_22683().method_4506());
		// Example with tangent 0.7, aspect 1.6 and depth 10: a view x of 5.6 gives 0.5 - 5.6 /
		// 11.2 × 0.5 = 0.25.
		float x = 0.5f - view.x / Math.max(0.001f, depth * tangent * aspect) * 0.5f;
		float y = 0.5f + view.y / Math.max(0.001f, depth * tangent) * 0.5f;
		return new Projection(x, y, depth, tangent, aspect);
	}

	/**
	 * Projects to 0..1 screen coordinates, returning null for depth 0.05 or less, that is, behind
	 * or almost at the camera.
	 */
	private static Projection project(class_310 client, ViewPosition view) {
		float depth = -view.z;
		if (depth <= 0.05f) {
			return null;
		}
		float tangent = (float) Math.tan(Math.toRadians(client.field_1690.method_41808().method_41753()) * 0.5d);
		float aspect = (float) client.method_22683().method_4489() / Math.max(1, client.method_22683().method_4506());
		float x = 0.5f + view.x / Math.max(0.001f, depth * tangent * aspect) * 0.5f;
		float y = 0.5f - view.y / Math.max(0.001f, depth * tangent) * 0.5f;
		return new Projection(x, y, depth, tangent, aspect);
	}

	@Environment(EnvType.CLIENT)
	private record ViewPosition(float x, float y, float z) {
	}

	@Environment(EnvType.CLIENT)
	private record Projection(float x, float y, float depth, float tangent, float aspect) {
		/**
		 * Radius 2 at depth 10 with tangent 0.7 gives 2 / 7 × 0.5 ≈ 0.143; the result is clamped
		 * to 0.002..1.8.
		 */
		float radius(float worldRadius) {
			return class_3532.method_15363(worldRadius / Math.max(0.001f, depth * tangent) * 0.5f, 0.002f, 1.8f);
		}
	}

	/**
	 * The naqib flag routes evaluation to naqibFrame, point selects the short point path, and the
	 * rest use the expanding-flash path.
	 */
	@Environment(EnvType.CLIENT)
	private record FlashEvent(class_243 center, float radius, int expansionTicks, int color,
			float intensity, double startedAt, boolean point, boolean naqib) {
		FlashEvent(class_243 center, float radius, int expansionTicks, int color,
				float intensity, double startedAt, boolean point) {
			this(center, radius, expansionTicks, color, intensity, startedAt, point, false);
		}

		/**
		 * Major flashes, non-point with radius at least 8 or expansion at least 10 ticks, hold
		 * longer and fade more slowly.
		 */
		private boolean major() {
			return !point && (radius >= 8f || expansionTicks >= 10);
		}

		private float holdTicks() {
			return major() ? 10f : 3f;
		}

		private float fadeTicks() {
			return major() ? 52f : 20f;
		}

		/**
		 * Lifetimes: radius 10 with 20 expansion ticks is major and expires after 20 + 10 + 52 =
		 * 82 ticks, radius 4 with 6 ticks lasts 6 + 3 + 20 = 29, and point flashes 29; a start
		 * more than 0.01 ahead of now also counts as expired.
		 */
		boolean expired(double now) {
			double age = now - startedAt;
			return age < -0.01d || age > (point ? 29d : expansionTicks + holdTicks() + fadeTicks());
		}

		FlashFrame frame(class_310 client, double now) {
			if (naqib) {
				return INSTANCE.naqibFrame(this, client, now);
			}
			double age = Math.max(0d, now - startedAt);
			double distance = client.field_1773.method_19418().method_19326().method_1022(center);
			ViewPosition view = viewPosition(client, center);
			Projection projection = projectFlash(client, center);
			float red = ((color >> 16) & 0xFF) / 255f;
			float green = ((color >> 8) & 0xFF) / 255f;
			float blue = (color & 0xFF) / 255f;

			if (point) {
				if (distance > 128d) {
					return FlashFrame.NONE;
				}
				// Full within 0.8 ticks, then exponential decay with time constant 7.2; distance
				// fade is 1 up to 16 and falls linearly to 0 at 128, beyond which the frame is
				// dropped.
				float attack = Math.min(1f, (float) age / 0.8f);
				float decay = (float) Math.exp(-age / 7.2d);
				float distanceFade = class_3532.method_15363(1f - (float) Math.max(0d, distance - 16d) / 112f,
						0f, 1f);
				float worldIntensity = attack * decay * intensity;
				float local = projection == null ? 0f : worldIntensity * distanceFade;
				float screenRadius = projection == null ? 0f : projection.radius(radius);
				float worldRadius = Math.max(4f, radius * 4f);
				// Score is the on-screen intensity or, when larger, the world intensity reduced by
				// distance in units of worldRadius, which is at least 4.
				float score = Math.max(local,
						worldIntensity / (1f + (float) distance / worldRadius));
				return new FlashFrame(projection == null ? 0.5f : projection.x,
						projection == null ? 0.5f : projection.y, screenRadius, local,
						projection == null ? 0f : local
								* class_3532.method_15363(screenRadius * 0.70f, 0f, 0.28f),
						projection == null ? 1f :
								depthValue(Math.max(0.05f, projection.depth - radius),
										client.field_1773.method_32796()), view.x, view.y, view.z,
						worldRadius, worldIntensity, red, green, blue, 1f, score);
			}

			// Ease-out growth: at half the expansion time the radius is 1 - 0.5² = 0.75 of full.
			float progress = class_3532.method_15363((float) age / expansionTicks, 0f, 1f);
			float currentRadius = radius * (1f - (1f - progress) * (1f - progress));
			float decayStart = expansionTicks + holdTicks();
			float fadeProgress = class_3532.method_15363(((float) age - decayStart) / fadeTicks(), 0f, 1f);
			// After expansion plus hold, brightness falls as (1 - fade progress) to the power 1.18
			// for major flashes and 1.45 otherwise.
			float lifeFade = age <= decayStart ? 1f
					: (float) Math.pow(1f - fadeProgress, major() ? 1.18f : 1.45f);
			// Angular fade is 0.5 at a distance of max(24, 4 × radius); horizon fade is 1 until
			// 82% of the visibility limit, which is at least 512, and reaches 0 at the limit.
			float distanceScale = Math.max(24f, radius * 4f);
			float angularFade = 1f / (1f + (float) Math.pow(distance / distanceScale, 1.15d));
			float visibilityLimit = Math.max(512f, client.field_1773.method_32796() * 1.35f);
			float horizonFade = class_3532.method_15363(1f - ((float) distance - visibilityLimit * 0.82f)
					/ (visibilityLimit * 0.18f), 0f, 1f);
			float distanceFade = angularFade * horizonFade;
			float local = projection == null ? 0f : lifeFade * distanceFade * intensity;
			float minimumScreenRadius = major() ? 0.008f : 0.003f;
			float screenRadius = projection == null ? 0f : Math.max(minimumScreenRadius,
					projection.radius(Math.max(0.15f, currentRadius)));
			float worldRadius = Math.max(5f, currentRadius * 2.2f + radius * 0.45f);
			float worldIntensity = lifeFade * intensity;
			// Viewers inside the blast get a retinal flash once the expanding front reaches them
			double arrival = distance / Math.max(0.1d, radius) * expansionTicks;
			double sinceArrival = age - arrival;
			// Example: at distance 5 inside a radius-10 flash with 20 expansion ticks the front
			// arrives at tick 10; retinal ramps from 0 at tick 8 towards 0.28, is full at arrival,
			// then decays with time constant 7. It applies only within radius + 1.5.
			float retinal = distance <= radius + 1.50d && sinceArrival >= -2d
					? (sinceArrival < 0d ? (float) (1d + sinceArrival / 2d) * 0.28f
							: (float) Math.exp(-sinceArrival / 7d)) * intensity
					: 0f;
			// One ray from the camera to the centre; a hit of type field_1332 nearer than the
			// centre, by more than 0.25 in squared distance, cuts the on-screen intensity to 12%.
			if (projection != null && client.field_1687 != null) {
				class_3965 hit = client.field_1687.method_17742(new class_3959(
						client.field_1773.method_19418().method_19326(), center,
						class_3959.class_3960.field_17558, class_3959.class_242.field_1348, client.field_1724));
				if (hit.method_17783() == class_239.class_240.field_1332 && hit.method_17784()
						.method_1025(client.field_1773.method_19418().method_19326()) + 0.25d
						< center.method_1025(client.field_1773.method_19418().method_19326())) {
					local *= 0.12f;
				}
			}
			// Scoring favours flashes the viewer is caught in (100 plus retinal), then on-screen
			// ones (+2, plus 1.35 / (1 + distance / 48)), then the strongest intensity term.
			boolean onScreen = projection != null && projection.x >= -0.20f
					&& projection.x <= 1.20f && projection.y >= -0.20f && projection.y <= 1.20f;
			float visiblePriority = onScreen ? 2f : 0f;
			float nearbyPriority = onScreen ? 1.35f / (1f + (float) distance / 48f) : 0f;
			float participantPriority = retinal > 0.001f ? 100f + retinal : 0f;
			float score = participantPriority + visiblePriority + Math.max(local,
					Math.max(retinal, worldIntensity / (1f + (float) distance / worldRadius)))
					+ nearbyPriority;
			return new FlashFrame(projection == null ? 0.5f : projection.x,
					projection == null ? 0.5f : projection.y, screenRadius, local,
					retinal,
					projection == null ? 1f :
							depthValue(Math.max(0.05f, projection.depth - currentRadius * 0.65f),
									client.field_1773.method_32796()), view.x, view.y,
					view.z, worldRadius, worldIntensity, red, green, blue, 0f, score);
		}

		// Converts an eye-space depth into a normalized depth-buffer value
		private static float depthValue(float eyeDepth, float farPlane) {
			// Perspective depth mapping with near 0.05: eye depth 0.05 maps to 0 and eye depth
			// equal to far maps to 1; far is kept at least 1.05 and eye depth floored at near to
			// avoid dividing by zero.
			float nearPlane = 0.05f;
			float far = Math.max(nearPlane + 1f, farPlane);
			return class_3532.method_15363(far / (far - nearPlane)
					- (far * nearPlane) / ((far - nearPlane) * Math.max(nearPlane, eyeDepth)),
					0f, 1f);
		}
	}

	@Environment(EnvType.CLIENT)
	private record FlashFrame(float x, float y, float screenRadius, float localIntensity,
			float retinalIntensity, float depth, float viewX, float viewY, float viewZ,
			float worldRadius, float worldIntensity,
			float red, float green, float blue, float kind, float score) {
		/**
		 * Zero-score placeholder, so uploadFlashes discards it.
		 */
		private static final FlashFrame NONE = new FlashFrame(0.5f, 0.5f, 0f, 0f, 0f, 0f,
				0f, 0f, 0f, 0f, 0f, 1f, 1f, 1f, 0f, 0f);
	}

	/**
	 * Distance falloff comes from NaqibFlashMath, projection uses the matrices stored at
	 * BEFORE_ENTITIES, and occlusion visibility scales both the on-screen and wash terms; kind is
	 * 2.
	 */
	private FlashFrame naqibFrame(FlashEvent event, class_310 client, double now) {
		class_243 camera = client.field_1773.method_19418().method_19326();
		class_243 relative = event.center.method_1020(camera);
		double distance = relative.method_1033();
		double age = Math.max(0d, now - event.startedAt);
		float falloff = NaqibFlashMath.distanceFade(distance, event.radius);
		if (falloff <= 0.0001f) {
			return FlashFrame.NONE;
		}
		float growth = class_3532.method_15363((float) age / event.expansionTicks, 0f, 1f);
		float radius = Math.max(0.20f, event.radius * (1f - (1f - growth) * (1f - growth)));
		NaqibFlashMath.Projection projected = NaqibFlashMath.project(flashViewMatrix, flashProjectionMatrix,
				(float) relative.field_1352, (float) relative.field_1351, (float) relative.field_1350, radius);
		// Life stays 1 for three ticks, then decays with time constant 18 for radius 20 or more
		// and 8 otherwise; at age 11 with radius 10 it is e^-1 ≈ 0.37.
		float life = (float) Math.exp(-Math.max(0d, age - 3d)
				/ (event.radius >= 20f ? 18d : 8d));
		float visibility = flashVisibility(event, client, radius);
		float local = projected == null ? 0f
				: life * falloff * visibility * event.intensity;
		// Wash squares how far inside the radius the camera is, so at half the radius it is 0.25
		// of the life-scaled intensity; any wash above 0.001 adds 100 to the score.
		float close = class_3532.method_15363(1f - (float) distance / Math.max(1f, event.radius),
				0f, 1f);
		float wash = close * close * life * visibility * event.intensity;
		return new FlashFrame(projected == null ? 0.5f : projected.u(),
				projected == null ? 0.5f : projected.v(),
				projected == null ? 0f : projected.radius(), local, wash,
				projected == null ? 1f : projected.depth(), 0f, 0f, 0f, radius, 0f,
				((event.color >> 16) & 0xFF) / 255f, ((event.color >> 8) & 0xFF) / 255f,
				(event.color & 0xFF) / 255f, 2f,
				Math.max(local, wash) + (wash > 0.001f ? 100f : 0f));
	}

	// Smoothed fraction of the flash area not hidden by blocks; rays are rate-limited per flash and per frame
	private float flashVisibility(FlashEvent event, class_310 client, float radius) {
		if (client.field_1687 == null) {
			return 0f;
		}
		// State is created on first use; lastFrame gives the smoothing step in seconds, capped at
		// 0.1 so a stall cannot jump the value, and the first call uses a zero step.
		FlashOcclusion state = flashOcclusion.computeIfAbsent(event,
				ignored -> new FlashOcclusion());
		long now = System.nanoTime();
		double seconds = state.lastFrame == 0L ? 0d
				: Math.min(0.1d, (now - state.lastFrame) * 1.0E-9d);
		state.lastFrame = now;
		// A new sample needs 50 ms since this flash's last one and 25 units of the frame budget;
		// otherwise the previous target is kept and only smoothing advances.
		if (now - state.lastSample >= 50_000_000L && flashRayBudget >= 25) {
			flashRayBudget -= 25;
			state.lastSample = now;
			class_243 camera = client.field_1773.method_19418().method_19326();
			class_243 direction = event.center.method_1020(camera).method_1029();
			// Builds a right and up basis perpendicular to the view direction, switching the
			// helper axis when the direction is nearly vertical so the cross product does not
			// collapse.
			class_243 right = direction.method_1036(Math.abs(direction.field_1351) > 0.98d
					? new class_243(1d, 0d, 0d) : new class_243(0d, 1d, 0d)).method_1029();
			class_243 up = right.method_1036(direction).method_1029();
			// Sample spread is 0.45 of the current radius but never more than half the camera
			// distance.
			double sampleRadius = Math.min(radius * 0.45d, camera.method_1022(event.center) * 0.50d);
			state.target = NaqibFlashMath.areaVisibility((x, y) -> {
				class_243 target = event.center
						.method_1019(right.method_1021(x * sampleRadius / 2d))
						.method_1019(up.method_1021(y * sampleRadius / 2d));
				class_3965 hit = client.field_1687.method_17742(new class_3959(camera, target,
						class_3959.class_3960.field_23142, class_3959.class_242.field_1348, client.field_1724));
				// A sample point counts as visible when the ray hits nothing of type field_1332 or
				// hits no nearer than the point itself, within 0.01 in squared distance.
				return hit.method_17783() != class_239.class_240.field_1332
						|| hit.method_17784().method_1025(camera) >= target.method_1025(camera) - 0.01d;
			});
			// The first sample sets the value directly, so a new flash does not fade in from zero.
			if (!state.initialized) {
				state.value = state.target;
				state.initialized = true;
			}
		}
		state.value = NaqibFlashMath.smoothVisibility(state.value, state.target, seconds);
		return state.value;
	}

	/**
	 * lastSample is also the sort key that gives the longest-unsampled flashes first claim on the
	 * ray budget.
	 */
	@Environment(EnvType.CLIENT)
	private static final class FlashOcclusion {
		long lastFrame;
		long lastSample;
		float value;
		float target;
		boolean initialized;
	}

	/**
	 * startedAt fixes the ripple age, while lastPulseAt and scale are refreshed by merged
	 * triggers.
	 */
	@Environment(EnvType.CLIENT)
	private static final class SonicEvent {
		private final class_243 origin;
		private final double startedAt;
		private double lastPulseAt;
		private float scale;

		private SonicEvent(class_243 origin, double startedAt, double lastPulseAt, float scale) {
			this.origin = origin;
			this.startedAt = startedAt;
			this.lastPulseAt = lastPulseAt;
			this.scale = scale;
		}

		/**
		 * Expires 17 ticks after the last pulse, where the release fade reaches zero.
		 */
		private boolean expired(double now) {
			return now < startedAt - 0.01d || now - lastPulseAt > 17d;
		}

		/**
		 * Scale 1 gives full strength within 40 and fades linearly to nothing at 72; within 2 the
		 * wave is centred on screen without projecting, and farther origins that cannot be
		 * projected are dropped.
		 */
		private SonicFrame frame(class_310 client, double now) {
			double distance = client.field_1773.method_19418().method_19326().method_1022(origin);
			double coreDistance = 40d * scale;
			double fadeDistance = 32d * scale;
			if (distance > coreDistance + fadeDistance) {
				return SonicFrame.NONE;
			}
			Projection projection = distance < 2d ? null
					: project(client, origin);
			if (distance >= 2d && projection == null) {
				return SonicFrame.NONE;
			}
			// Release is full for 5 ticks after a pulse, then falls linearly over 12, 0.5 at 11
			// ticks.
			float release = now - lastPulseAt <= 5d ? 1f
					: class_3532.method_15363(1f - (float) (now - lastPulseAt - 5d) / 12f, 0f, 1f);
			float distanceFade = class_3532.method_15363(1f - (float) Math.max(0d, distance - coreDistance)
					/ (float) fadeDistance, 0f, 1f);
			return new SonicFrame(projection == null ? 0.5f : projection.x,
					projection == null ? 0.5f : projection.y,
					(float) (now - startedAt) / 20f,
					release * distanceFade, scale);
		}
	}

	@Environment(EnvType.CLIENT)
	private record SonicFrame(float x, float y, float ageSeconds, float intensity, float scale) {
		private static final SonicFrame NONE = new SonicFrame(0.5f, 0.5f, 0f, 0f, 1f);
	}

	@Environment(EnvType.CLIENT)
	private record TeleportEvent(class_243 origin, class_243 destination, boolean local, double startedAt) {
		boolean expired(double now) {
			double age = now - startedAt;
			return age < -0.01d || age > 9.2d;
		}

		TeleportFrame frame(class_310 client, double now) {
			float progress = class_3532.method_15363((float) (now - startedAt) / 9.2f, 0f, 1f);
			// Strength rises over the first ninth of the 9.2-tick life, then falls with (1 -
			// progress)²: 0.79 at progress 1/9 and 0.25 halfway.
			float strength = Math.min(1f, progress * 9f) * (1f - progress) * (1f - progress);
			if (local) {
				// For the teleporting player, the streak crosses the screen along the travel direction
				class_4184 camera = client.field_1773.method_19418();
				class_243 vector = destination.method_1020(origin);
				Vector3f view = new Vector3f((float) vector.field_1352, (float) vector.field_1351, (float) vector.field_1350);
				new Quaternionf(camera.method_23767()).conjugate().transform(view);
				// The travel vector is rotated into view space and x divided by the aspect; a
				// screen length under 0.08, travel mostly along the view axis, collapses the
				// streak to the centre.
				float dx = view.x / Math.max(0.1f,
						(float) client.method_22683().method_4489() / Math.max(1, client.method_22683().method_4506()));
				float dy = -view.y;
				float length = (float) Math.sqrt(dx * dx + dy * dy);
				if (length < 0.08f) {
					return new TeleportFrame(0.5f, 0.5f, 0.5f, 0.5f, strength, 0.06f,
							(float) (now - startedAt) / 20f, true);
				}
				dx /= length;
				dy /= length;
				// Endpoints sit 0.62 either side of the centre along the direction, so the streak
				// runs past both edges; the width comes from method_16439 of progress with 0.072
				// and 0.038.
				return new TeleportFrame(0.5f - dx * 0.62f, 0.5f - dy * 0.62f,
						0.5f + dx * 0.62f, 0.5f + dy * 0.62f, strength,
						class_3532.method_16439(progress, 0.072f, 0.038f), (float) (now - startedAt) / 20f, true);
			}
			// Remote teleports need both endpoints in front of the camera; projected points are
			// clamped to -0.2..1.2 so off-screen endpoints still give a direction.
			Projection start = project(client, origin);
			Projection end = project(client, destination);
			if (start == null || end == null) {
				return null;
			}
			return new TeleportFrame(class_3532.method_15363(start.x, -0.20f, 1.20f),
					class_3532.method_15363(start.y, -0.20f, 1.20f), class_3532.method_15363(end.x, -0.20f, 1.20f),
					class_3532.method_15363(end.y, -0.20f, 1.20f), strength,
					class_3532.method_16439(progress, 0.072f, 0.038f), (float) (now - startedAt) / 20f, false);
		}
	}

	@Environment(EnvType.CLIENT)
	private record TeleportFrame(float startX, float startY, float endX, float endY,
			float strength, float width, float timeSeconds, boolean local) {
	}
}
