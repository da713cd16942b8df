/*
 * Pure threshold logic for sea reputation in half-points: clamping to -200..200, choosing which
 * notification a change triggers, deciding when bad omen starts or ends, and formatting values for
 * display. Every method clamps its inputs first, so callers may pass unclamped sums.
 */
package lorvalin.compoundv.deep;

import java.util.UUID;

public final class SeaReputationRules {
	public static final UUID BAD_OMEN_SOURCE = UUID.fromString("cc5cf560-e6d8-45df-b5a6-78127194c1d4");

	public static final int MIN_HALF_POINTS = -200;
	public static final int MAX_HALF_POINTS = 200;
	public static final int NOT_FOND_HALF_POINTS = -60;
	public static final int HATES_HALF_POINTS = -134;
	public static final int BAD_OMEN_REMOVAL_HALF_POINTS = -60;

	private SeaReputationRules() {
	}

	public static int clamp(int halfPoints) {
		return Math.max(MIN_HALF_POINTS, Math.min(MAX_HALF_POINTS, halfPoints));
	}

	/**
	 * Drops are checked deepest first: falling from -50 to -140 crosses both -60 and -134 but
	 * returns HATES. Rises check reaching 200 (FOND), then crossing zero (CHILL), then climbing
	 * back to -60; -70 to 10 yields CHILL, while -70 to -50 yields NOT_FOND.
	 */
	public static Notification notificationFor(int previousHalfPoints, int currentHalfPoints) {
		previousHalfPoints = clamp(previousHalfPoints);
		currentHalfPoints = clamp(currentHalfPoints);
		if (currentHalfPoints == previousHalfPoints) {
			return null;
		}
		if (currentHalfPoints < previousHalfPoints) {
			if (previousHalfPoints > HATES_HALF_POINTS && currentHalfPoints <= HATES_HALF_POINTS) {
				return Notification.HATES;
			}
			if (previousHalfPoints > NOT_FOND_HALF_POINTS && currentHalfPoints <= NOT_FOND_HALF_POINTS) {
				return Notification.NOT_FOND;
			}
			return null;
		}
		if (previousHalfPoints < MAX_HALF_POINTS && currentHalfPoints >= MAX_HALF_POINTS) {
			return Notification.FOND;
		}
		if (previousHalfPoints < 0 && currentHalfPoints >= 0) {
			return Notification.CHILL;
		}
		if (previousHalfPoints < NOT_FOND_HALF_POINTS && currentHalfPoints >= NOT_FOND_HALF_POINTS) {
			return Notification.NOT_FOND;
		}
		return null;
	}

	public static boolean appliesBadOmen(int previousHalfPoints, int currentHalfPoints) {
		return clamp(previousHalfPoints) > HATES_HALF_POINTS
			&& clamp(currentHalfPoints) <= HATES_HALF_POINTS;
	}

	public static boolean removesBadOmen(int previousHalfPoints, int currentHalfPoints) {
		return clamp(previousHalfPoints) < BAD_OMEN_REMOVAL_HALF_POINTS
			&& clamp(currentHalfPoints) >= BAD_OMEN_REMOVAL_HALF_POINTS;
	}

	public static boolean isFond(int halfPoints) {
		return clamp(halfPoints) == MAX_HALF_POINTS;
	}

	/**
	 * Half-points become points with at most one decimal: -3 gives absolute 3, 3 / 2 is 1, the odd
	 * low bit adds .5, and the result is -1.5. Working on the absolute value keeps -1 as -0.5
	 * rather than losing its sign, since -1 / 2 is 0.
	 */
	public static String format(int halfPoints) {
		int clamped = clamp(halfPoints);
		int absolute = Math.abs(clamped);
		String value = Integer.toString(absolute / 2);
		if ((absolute & 1) != 0) {
			value += ".5";
		}
		return clamped < 0 ? "-" + value : value;
	}

	public enum Notification {
		NOT_FOND,
		HATES,
		CHILL,
		FOND
	}
}
