/*
 * Lists the flight phases; declaration order fixes each constant's ordinal().
 */
package lorvalin.compoundv.flight;

public enum FlightPhase { NONE, RISING, HOVER, SPRINT, DIVE, GROUNDED, TAKEOFF, PREP_HOVER, ATTACK_HOVER, ATTACK_RUN, REBOUND, LANDING, GROUND_LOCKOUT, IDLE_HOVER }
