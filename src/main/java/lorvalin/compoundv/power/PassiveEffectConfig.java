package lorvalin.compoundv.power;

/**
 * Shared level range for passive Compound V effects.
 */
public final class PassiveEffectConfig {
	/**
	 * Inclusive upper bound. level() replaces anything above it with the fallback.
	 */
	public static final int MAX_LEVEL = 10;

	private PassiveEffectConfig() {
	}

	/** Returns {@code value} if it lies within 0..MAX_LEVEL, otherwise {@code fallback}. */
	public static int level(int value, int fallback) {
		return value >= 0 && value <= MAX_LEVEL ? value : fallback;
	}
}
