/*
 * Keeps one process-wide backdrop effect and passes activate, render, deactivate and availability
 * queries to it, catching LinkageError and RuntimeException from every call. register builds the
 * effect through the factory once, and swaps in the no-op fallback if it reports itself
 * unavailable. activate calls register lazily if needed. Any failure calls disableForSession,
 * which sets a flag that nothing in this class clears and puts the fallback in place.
 */
package lorvalin.compoundv.client.controls.backdrop;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

@Environment(EnvType.CLIENT)
public final class CompoundMenuBackdrop {
	private static CompoundMenuBackdropEffect effect = new CompoundMenuFallbackBackdropEffect();
	private static boolean initialized;
	private static boolean active;
	/**
	 * Once true, activate and render skip the effect and isBlurAvailable returns false. Only
	 * disableForSession writes it.
	 */
	private static boolean disabledForSession;

	private CompoundMenuBackdrop() {}

	public static void register() {
		if (initialized) {
			return;
		}
		initialized = true;
		effect = CompoundMenuBackdropEffectFactory.create();
		try {
			effect.initialize();
			if (!effect.isAvailable()) {
				effect = new CompoundMenuFallbackBackdropEffect();
			}
		} catch (LinkageError | RuntimeException ignored) {
			disableForSession();
		}
	}

	public static void activate() {
		ensureInitialized();
		// This is set even when disabled, but render also tests disabledForSession, so nothing
		// draws after a failure.
		active = true;
		if (disabledForSession) {
			return;
		}
		try {
			effect.activate();
		} catch (LinkageError | RuntimeException ignored) {
			disableForSession();
		}
	}

	public static void render(float tickDelta) {
		if (!active || disabledForSession) {
			return;
		}
		try {
			effect.render(tickDelta);
			// The post effect catches its own render failures and only flips isAvailable, so this
			// check turns such a failure into a session-wide disable.
			if (!effect.isAvailable()) {
				disableForSession();
			}
		} catch (LinkageError | RuntimeException ignored) {
			disableForSession();
		}
	}

	public static void deactivate() {
		active = false;
		try {
			effect.deactivate();
		} catch (LinkageError | RuntimeException ignored) {
			disableForSession();
		}
	}

	public static boolean isBlurAvailable() {
		if (!initialized || disabledForSession) {
			return false;
		}
		try {
			return effect.isAvailable();
		} catch (LinkageError | RuntimeException ignored) {
			disableForSession();
			return false;
		}
	}

	private static void ensureInitialized() {
		if (!initialized) {
			register();
		}
	}

	private static void disableForSession() {
		disabledForSession = true;
		active = false;
		effect = new CompoundMenuFallbackBackdropEffect();
	}
}
