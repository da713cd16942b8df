/*
 * Hooks a flight power can override to tune and react to flight. Every method has a default, so an
 * implementation overrides only what differs. Player-side hooks take a class_3222 with its
 * FlightState, while the class_1309 overloads at the end take a FlightRuntime. The entity height,
 * speed and acceleration overloads fall back to the parameterless values. The three slam methods
 * chain into one another by default, ending in performLandingSlam.
 */
package lorvalin.compoundv.flight;

import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_3222;

/**
 * Optional per-power flight behavior hooks for players and mobs.
 */
public interface FlightProfile {
	default double getHoverHeight() { return 2.0D; }

	default double getHoverDamping() { return 0.05D; }

	default double getMaximumFlightSpeed() { return 1.0D; }

	default double getFlightUpwardAcceleration() { return 0.1D; }

	default boolean startsSuperflightFromHover(class_3222 player, FlightState state) {
		return false;
	}

	default boolean maintainsSuperflightWithoutInput(class_3222 player, FlightState state) {
		return false;
	}

	default boolean locksSuperflightUntilImpact(class_3222 player, FlightState state) {
		return false;
	}

	default boolean usesControlledTierFlight() {
		return false;
	}

	/**
	 * Players start flight only when a profile overrides this, while the entity overload further
	 * down defaults to true.
	 */
	default boolean canStartFlight(class_3222 player, FlightState state) { return false; }

	/**
	 * Defaults to true, the same answer as the entity overload, so a profile that tracks no energy
	 * never reports a shortfall for any phase.
	 */
	default boolean spendFlightEnergy(class_3222 player, FlightState state,
			FlightPhase phase) { return true; }

	default void stopFlightForNoEnergy(class_3222 player, FlightState state,
			long currentTick) {}

	default void playFlightWhoosh(class_3222 player) {}

	default void emitFlightShockwave(class_3222 player, FlightState state,
			class_243 direction) {}

	default void broadcastFlightMode(class_3222 player, FlightState state,
			FlightVisualMode mode, long currentTick) {}

	default void resetFlightBroadcast(class_3222 player, FlightState state) {}

	default boolean performLandingSlam(class_3222 player, class_243 center,
			float scale, boolean groundRingVisual, boolean spendSlamEnergy) { return false; }

	/**
	 * By default passes straight to performEntityImpactSlam, which in turn calls
	 * performLandingSlam with the ground ring visual off, so overriding performLandingSlam alone
	 * covers all three; the chain ends there and returns false unless overridden.
	 */
	default boolean performLandingShockwave(class_3222 player,
			class_243 center, float visualScale, float centerDamage,
			boolean spendSlamEnergy) {
		return performEntityImpactSlam(player, center, visualScale, centerDamage, spendSlamEnergy);
	}

	default boolean performEntityImpactSlam(class_3222 player,
			class_243 center, float visualScale, float centerDamage,
			boolean spendSlamEnergy) {
		return performLandingSlam(player, center, visualScale, false, spendSlamEnergy);
	}

	default void onFlightImpact(class_3222 player,
			class_3222 targetPlayer) {}

	default double getHoverVertical(double current) { return current; }

	default double getRisingVertical(double current) { return current; }

	default double getLandingSlamRadius(float scale) { return 0.0D; }

	default void broadcastFlightShockwave(class_3222 player,
			class_243 origin, class_243 normal, double radius) {}

	default void broadcastLandingSlam(class_3222 player,
			class_243 origin, double radius) {}

	default void sendScreenShake(class_3222 player, float intensity, int durationTicks) {}

	default void onFlightTick(class_3222 player, FlightState state,
			FlightVisualMode mode) {}

	default boolean canStartFlight(class_1309 entity, FlightRuntime runtime) { return true; }

	/**
	 * Entity hover height, maximum speed and upward acceleration default to the player-side values
	 * above, 2.0, 1.0 and 0.1, so one override of the parameterless method feeds both.
	 */
	default double getHoverHeight(class_1309 entity, FlightRuntime runtime) { return getHoverHeight(); }

	default double getMaximumFlightSpeed(class_1309 entity, FlightRuntime runtime) { return getMaximumFlightSpeed(); }

	default double getFlightUpwardAcceleration(class_1309 entity, FlightRuntime runtime) { return getFlightUpwardAcceleration(); }

	default boolean spendFlightEnergy(class_1309 entity, FlightRuntime runtime,
			FlightPhase phase) { return true; }

	default void onFlightTick(class_1309 entity, FlightRuntime runtime,
			FlightPhase phase) {}
}
