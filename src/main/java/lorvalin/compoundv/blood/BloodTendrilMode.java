/*
 * Tendril states; ordinals are synced and saved, and fromOrdinal falls back to IDLE.
 */
package lorvalin.compoundv.blood;

public enum BloodTendrilMode { IDLE, LASHING, SEEKING, LATCHED, RETURNING, RETRACTING, SPAWNING, POINTING; public static BloodTendrilMode fromOrdinal(int ordinal) { BloodTendrilMode[] values = values(); return ordinal >= 0 && ordinal < values.length ? values[ordinal] : IDLE; } }
