/*
 * Four flight visual modes passed to the FlightProfile broadcast and tick hooks.
 */
package lorvalin.compoundv.flight;

public enum FlightVisualMode {
	HOVER,
	SPRINT,
	SLAM,
	RISING
}
