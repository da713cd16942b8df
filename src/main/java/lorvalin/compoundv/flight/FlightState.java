/*
 * Mutable per-player flight bookkeeping handed to the FlightProfile hooks: input flags, the
 * current phase, timers held as absolute ticks, and the vertical ascent sequence. It has no
 * methods, so callers own every update and the order in which they happen.
 */
package lorvalin.compoundv.flight;

import net.minecraft.class_243;

public class FlightState {
	public class_243 controlledMomentum = class_243.field_1353;
	/**
	 * Starts at Long.MIN_VALUE, which is below any real tick number.
	 */
	public long controlledMomentumTick = Long.MIN_VALUE;

	public boolean jump;

	public boolean sneak;

	public boolean sprint;

	public boolean sprintHeld;

	public boolean forward;

	/**
	 * Starts true, so a fresh state counts as being on the ground.
	 */
	public boolean wasOnGround = true;

	public boolean flying;
	public boolean hoverUnlocked;
	public boolean sprintFlight;
	public boolean slamDive;
	public boolean vanillaFlightActive;
	public boolean flightHitboxFlattened;

	/**
	 * Starts at NONE, unlike FlightRuntime, which starts at GROUNDED.
	 */
	public FlightPhase flightPhase = FlightPhase.NONE;

	public int jumpHeldTicks;
	public int sprintTicks;

	public boolean previousJump;
	public boolean currentJumpStartedOnGround;
	public float lastFallDistance;
	public double maximumFlightY;
	public double sprintFlightDistance;
	public double lastFlightImpactSpeed;
	public double lastFlightMaximumSpeed;
	public long fallDamageImmuneUntil;
	public long flightLockoutUntil;
	public long superflightLockedUntil;
	public long blockSlamCooldownUntil;
	public long flightEntityCollisionImmuneUntil;
	public long nextFlightShockwaveTick;
	public boolean superflightStartShockwaveEmitted;
	public boolean superflightThresholdShockwaveEmitted;
	/**
	 * -1 lies outside the ordinals 0 to 3 of FlightVisualMode.
	 */
	public int lastBroadcastFlightMode = -1;
	public long nextFlightBroadcastTick;
	public boolean flightSoundActive;
	public long nextFlightLoopSoundTick;

	// Vertical ascent sequence state.
	public int verticalAscentPhase;
	public int verticalAscentTicks;
	public boolean verticalAscentVanillaFlight;
	public boolean superJumpCustomHover;
	public double verticalAscentTargetY;
	public double verticalAscentLastY;
	public double verticalAscentAnchorX;
	public double verticalAscentAnchorY;
	public double verticalAscentAnchorZ;

	public int verticalAscentHoverLockTicks;
}
