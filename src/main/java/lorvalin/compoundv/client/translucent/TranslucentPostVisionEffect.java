/*
 * Drives a vision effect through the world compositor: setActive and tick update local state and
 * push it to WorldVfxCompositor, then pass the same call on to a fallback effect. The compositor
 * gets the shader flag (active and the config toggle), a tick count, the configured intensity, the
 * eased pulse scaled by the configured pulse intensity, and the clamped energy fraction. init
 * registers the compositor only once, however often it is called.
 */
package lorvalin.compoundv.client.translucent;

import lorvalin.compoundv.client.render.WorldVfxCompositor;
import lorvalin.compoundv.translucent.TranslucentConfig;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
final class TranslucentPostVisionEffect implements TranslucentVisionEffect {
	/**
	 * Receives every init, setActive and tick call as well, so it is in step whenever
	 * renderFallbackOverlay hands drawing to it.
	 */
	private final TranslucentFallbackVisionEffect fallback = new TranslucentFallbackVisionEffect();
	private boolean active;
	private boolean initialized;
	/**
	 * Counts tick calls and is passed to the compositor as the effect's time value.
	 */
	private float ticks;
	private float energyFraction = 1.0F;
	private float pulse;

	public void init() {
		// Runs before the guard, so the fallback is initialised on every call, not just the first.
		fallback.init();
		if (initialized) {
			return;
		}
		initialized = true;
		WorldVfxCompositor.register();
	}

	public void setActive(boolean active) {
		this.active = active;
		pushState();
		fallback.setActive(active);
	}

	public void tick(float energyFraction, boolean pulseActive) {
		ticks += 1.0F;
		// Clamped to 0..1, e.g. 1.4 becomes 1.0 and -0.2 becomes 0.
		this.energyFraction = Math.max(0.0F, Math.min(1.0F, energyFraction));
		float target = pulseActive ? 1.0F : 0.0F;
		// Eases at 22% of the gap per tick, a little faster than the fallback's own pulse.
		pulse += (target - pulse) * 0.22F;
		pushState();
		// The raw parameter, not the clamped field, is what the fallback receives.
		fallback.tick(energyFraction, pulseActive);
	}

	public void renderFallbackOverlay(class_332 context) {
		// The fallback draws when the compositor cannot do translucency or the config turns the
		// vision shader off; this check does not look at active.
		if (!WorldVfxCompositor.isTranslucentAvailable() || !TranslucentConfig.current().useVisionShader) {
			fallback.renderFallbackOverlay(context);
		}
	}

	public boolean rendersPostShader() {
		return active && WorldVfxCompositor.isTranslucentAvailable() && TranslucentConfig.current().useVisionShader;
	}

	// Hands the current vision state to the world compositor.
	private void pushState() {
		// Config is read on each push, so a changed setting reaches the compositor at the next
		// setActive or tick.
		WorldVfxCompositor.setTranslucent(active && TranslucentConfig.current().useVisionShader, ticks,
			(float) TranslucentConfig.current().visionShaderIntensity,
			pulse * (float) TranslucentConfig.current().visionPulseIntensity, energyFraction);
	}
}
