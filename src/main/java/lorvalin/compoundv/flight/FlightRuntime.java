/*
 * Holds one flying entity's phase machine and timers. transition changes phase and restarts the
 * phase counter, tick advances both counters once per call, and reset returns every field to its
 * starting values. Lockout and fall grace are stored as absolute game times and compared against
 * the time the caller passes in.
 */
package lorvalin.compoundv.flight;

/** Phase data for a flying entity. */
public class FlightRuntime {
	private FlightPhase phase = FlightPhase.GROUNDED;
	private FlightPhase previousPhase = FlightPhase.GROUNDED;
	private int phaseTicks;
	private int age;
	private boolean nativeLocomotion;
	private boolean poweredFlight;
	private boolean controlledLanding;
	private long groundLockoutUntil;
	private long fallDamageGraceUntil;

	public FlightPhase phase() { return phase; }

	public FlightPhase previousPhase() { return previousPhase; }

	public int phaseTicks() { return phaseTicks; }

	public int age() { return age; }

	public boolean nativeLocomotion() { return nativeLocomotion; }

	public boolean poweredFlight() { return poweredFlight; }

	public boolean controlledLanding() { return controlledLanding; }

	public long groundLockoutUntil() { return groundLockoutUntil; }

	public long fallDamageGraceUntil() { return fallDamageGraceUntil; }

	public boolean isAirborne() {
		return switch (phase) {
			case TAKEOFF, PREP_HOVER, ATTACK_HOVER, ATTACK_RUN, DIVE, REBOUND, IDLE_HOVER -> true;
			default -> false;
		};
	}

	/**
	 * True only while in GROUND_LOCKOUT and strictly before the stored time; at a gameTime equal
	 * to groundLockoutUntil the lock has already ended.
	 */
	public boolean isGroundLocked(long gameTime) {
		return phase == FlightPhase.GROUND_LOCKOUT && gameTime < groundLockoutUntil;
	}

	/**
	 * Inclusive bound: with fallDamageGraceUntil at 100, time 100 still has grace and 101 does
	 * not; after reset only times at or below 0 qualify.
	 */
	public boolean hasFallDamageGrace(long gameTime) {
		return gameTime <= fallDamageGraceUntil;
	}

	public void transition(FlightPhase next) {
		// A null or unchanged phase is ignored, so re-entering the current phase keeps phaseTicks
		// and previousPhase as they were.
		if (next == null || next == phase) return;
		previousPhase = phase;
		phase = next;
		phaseTicks = 0;
	}

	public int tick() {
		age++;
		// Returns the count after incrementing, so the first tick after a transition returns 1.
		return ++phaseTicks;
	}

	public void setNativeLocomotion(boolean nativeLocomotion) {
		this.nativeLocomotion = nativeLocomotion;
	}

	public void setPoweredFlight(boolean poweredFlight) {
		this.poweredFlight = poweredFlight;
	}

	public void setControlledLanding(boolean controlledLanding) {
		this.controlledLanding = controlledLanding;
	}

	public void setGroundLockoutUntil(long groundLockoutUntil) {
		// Negative times are clamped to 0.
		this.groundLockoutUntil = Math.max(0L, groundLockoutUntil);
	}

	/** Extends the fall damage grace window; never shortens it. */
	public void grantFallDamageGrace(long until) {
		fallDamageGraceUntil = Math.max(fallDamageGraceUntil, until);
	}

	public void reset() {
		phase = FlightPhase.GROUNDED;
		previousPhase = FlightPhase.GROUNDED;
		phaseTicks = 0;
		age = 0;
		nativeLocomotion = false;
		poweredFlight = false;
		controlledLanding = false;
		groundLockoutUntil = 0L;
		fallDamageGraceUntil = 0L;
	}
}
