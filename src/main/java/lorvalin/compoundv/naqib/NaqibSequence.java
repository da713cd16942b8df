/*
 * Times the ten pulses of one explosion. The owner calls advance once per tick and then
 * consumeDue, which hands out each pulse index once its scheduled tick is reached. Static helpers
 * classify each index and give its strength and visual radius.
 */
package lorvalin.compoundv.naqib;

/** Fixed timing for the ten pulses of the Naqib explosion sequence. */
public final class NaqibSequence {
	public static final int MAIN_TICK = 8;

	private static final int[] TIMES = {0, 2, 4, 8, 11, 14, 18, 23, 29, 36};
	private static final float[] STRENGTHS = {0, 0, 0, 24, 9, 6, 7.5f, 6, 9, 7.5f};
	private int age;
	private int next;

	public int age() {
		return age;
	}

	public boolean anchored() {
		// True once the main pulse, index 3, has been handed out.
		return next > 3;
	}

	public boolean finished() {
		return next == TIMES.length;
	}

	public void advance() {
		age++;
	}

	public int consumeDue() {
		// Returns at most one index per call, so when several pulses are due the caller keeps
		// calling until it gets -1.
		if (finished() || age < TIMES[next])
			return -1;
		return next++;
	}

	public static boolean precursor(int index) {
		return index < 3;
	}

	public static boolean main(int index) {
		return index == 3;
	}

	public static int pulseCount() {
		return TIMES.length;
	}

	public static int time(int index) {
		return TIMES[index];
	}

	public static float strength(int index, float configuredMainStrength) {
		return main(index) ? configuredMainStrength : STRENGTHS[index];
	}

	public static float visualRadius(int index) {
		return main(index) ? 40f : precursor(index) ? 1.5f + index : 12f;
	}
}
