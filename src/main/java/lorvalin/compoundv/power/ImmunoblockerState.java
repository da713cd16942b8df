/*
 * Tracks toxicity that an Immunoblocker dose removes and hands it back later. applyDose moves
 * toxicity into storage and starts or extends a protection timer. tick, called once per game tick,
 * counts the protection down and then releases stored toxicity in chunks of at most 1.0, once
 * every return interval. Permanent toxicity is always removed and returned before temporary.
 * decayStoredTemporary drains temporary storage on its own, writeNbt and readNbt persist every
 * field, and each path resets all fields once storage is empty.
 */
package lorvalin.compoundv.power;

import net.minecraft.class_2487;

/**
 * Config-free Immunoblocker state: holds removed toxicity and returns it once protection runs out.
 */
public final class ImmunoblockerState {
	/**
	 * Keys shared by writeNbt and readNbt; renaming one means values saved under the old name are
	 * no longer found.
	 */
	private static final String STORED_PERMANENT_KEY = "StoredPermanent";
	private static final String STORED_TEMPORARY_KEY = "StoredTemporary";
	private static final String PROTECTION_TICKS_KEY = "ProtectionTicks";
	private static final String RETURN_INTERVAL_KEY = "ReturnIntervalTicks";
	private static final String RETURN_COUNTDOWN_KEY = "ReturnCountdownTicks";
	private static final String ACTIVE_GRADE_KEY = "ActiveGrade";
	private static final String CONSECUTIVE_DOSES_KEY = "ConsecutiveDoses";

	/**
	 * Each grade pairs a protection length with a return interval, both in ticks;
	 * baseProtectionSeconds divides by 20, so STANDARD gives 600 and MILITARY 180.
	 */
	public enum Grade {
		NONE(0, 0),
		STANDARD(12000, 100),
		MILITARY(3600, 20);

		private final int baseProtectionTicks;
		private final int returnIntervalTicks;

		Grade(int baseProtectionTicks, int returnIntervalTicks) {
			this.baseProtectionTicks = baseProtectionTicks;
			this.returnIntervalTicks = returnIntervalTicks;
		}

		public int baseProtectionSeconds() {
			return this.baseProtectionTicks / 20;
		}

		/**
		 * Rate if each return releases the full 1.0 cap: STANDARD gives 20/100 = 0.2, MILITARY
		 * 20/20 = 1.0.
		 */
		public double reboundPerSecond() {
			return 20.0 / Math.max(1, this.returnIntervalTicks);
		}
	}

	public record Dose(double permanent, double temporary) {
		public double total() {
			return this.permanent + this.temporary;
		}
	}

	public record ReturnDose(double permanent, double temporary) {
		private static final ReturnDose NONE = new ReturnDose(0.0, 0.0);

		public double total() {
			return this.permanent + this.temporary;
		}
	}

	private double storedPermanent;
	private double storedTemporary;
	private int protectionTicks;
	private int returnIntervalTicks;
	private int returnCountdownTicks;
	private Grade activeGrade = Grade.NONE;
	private int consecutiveDoses;

	public boolean isProtectionActive() {
		return this.protectionTicks > 0;
	}

	public boolean hasStoredToxicity() {
		// The 1e-9 threshold treats leftover floating-point residue as empty storage.
		return this.storedPermanent > 1.0E-9 || this.storedTemporary > 1.0E-9;
	}

	public boolean needsTick() {
		return this.isProtectionActive() || this.hasStoredToxicity();
	}

	public double getStoredToxicity() {
		return this.storedPermanent + this.storedTemporary;
	}

	public double getStoredPermanentToxicity() {
		return this.storedPermanent;
	}

	public double getStoredTemporaryToxicity() {
		return this.storedTemporary;
	}

	public int getProtectionTicks() {
		return this.protectionTicks;
	}

	public boolean isReturning() {
		return !this.isProtectionActive() && this.hasStoredToxicity();
	}

	/**
	 * Removal fills permanent first, then temporary from what is left of nominalRemoval: permanent
	 * 3, temporary 5 and nominal 4 remove 3 and 1. Negative inputs count as 0, and a null or NONE
	 * grade removes nothing.
	 */
	public Dose applyDose(double permanent, double temporary, double nominalRemoval, Grade doseGrade) {
		if (doseGrade == null || doseGrade == Grade.NONE) {
			return new Dose(0.0, 0.0);
		}

		double acceptedNominal = Math.max(0.0, nominalRemoval);
		double removedPermanent = Math.min(Math.max(0.0, permanent), acceptedNominal);
		double remaining = acceptedNominal - removedPermanent;
		double removedTemporary = Math.min(Math.max(0.0, temporary), remaining);

		this.storedPermanent = clampStored(this.storedPermanent + removedPermanent);
		this.storedTemporary = clampStored(this.storedTemporary + removedTemporary);
		// Nothing ended up stored, for example with a zero nominal, so no protection starts.
		if (!this.hasStoredToxicity()) {
			this.clear();
			return new Dose(removedPermanent, removedTemporary);
		}

		if (!this.isProtectionActive()) {
			this.activeGrade = doseGrade;
			this.consecutiveDoses = 0;
			this.protectionTicks = doseGrade.baseProtectionTicks;
		} else if (this.activeGrade == Grade.STANDARD && doseGrade == Grade.MILITARY) {
			this.activeGrade = Grade.MILITARY;
			this.consecutiveDoses = 0;
			this.protectionTicks = Grade.MILITARY.baseProtectionTicks;
		} else {
			// The nth repeat dose adds base >> n, so STANDARD doses add 6000, then 3000. A
			// STANDARD dose during MILITARY protection shifts once more, adding 3600 >> 2 = 900 on
			// the first repeat. The cap of 30 keeps the exponent at 31 or below.
			this.consecutiveDoses = Math.min(30, this.consecutiveDoses + 1);
			Grade timingGrade = this.activeGrade == Grade.MILITARY ? Grade.MILITARY : Grade.STANDARD;
			int exponent = this.consecutiveDoses;
			if (this.activeGrade == Grade.MILITARY && doseGrade == Grade.STANDARD) {
				exponent++;
			}
			int addedTicks = diminishedTicks(timingGrade.baseProtectionTicks, exponent);
			this.protectionTicks = saturatingAdd(this.protectionTicks, addedTicks);
		}

		// Each dose restarts the return countdown, so the first return comes one full interval
		// after protection ends.
		this.returnIntervalTicks = Math.max(1, this.activeGrade.returnIntervalTicks);
		this.returnCountdownTicks = this.returnIntervalTicks;
		return new Dose(removedPermanent, removedTemporary);
	}

	public ReturnDose tick(double availableCapacity) {
		if (!this.hasStoredToxicity()) {
			this.clear();
			return ReturnDose.NONE;
		}

		// Stored toxicity stays put until protection reaches 0, and the tick that reaches 0 still
		// returns nothing.
		if (this.protectionTicks > 0) {
			this.protectionTicks--;
			if (this.protectionTicks == 0) {
				this.activeGrade = Grade.NONE;
				this.consecutiveDoses = 0;
			}
			return ReturnDose.NONE;
		}

		// With interval 100, the countdown falls from 100 to 1 over 99 ticks, and the release
		// happens on the following tick.
		if (this.returnCountdownTicks > 1) {
			this.returnCountdownTicks--;
			return ReturnDose.NONE;
		}
		// The reset comes before the capacity check, so a tick with no capacity still waits a full
		// interval before trying again.
		this.returnCountdownTicks = Math.max(1, this.returnIntervalTicks);

		// Stored 0.3 permanent and 2 temporary with capacity 0.5 return 0.3 permanent and 0.2
		// temporary.
		double budget = Math.min(1.0, Math.max(0.0, availableCapacity));
		if (budget <= 0.0) {
			return ReturnDose.NONE;
		}

		double permanent = Math.min(this.storedPermanent, budget);
		this.storedPermanent -= permanent;
		budget -= permanent;
		double temporary = Math.min(this.storedTemporary, budget);
		this.storedTemporary -= temporary;

		if (!this.hasStoredToxicity()) {
			this.clear();
		}

		return new ReturnDose(permanent, temporary);
	}

	/**
	 * Takes at most budget from temporary storage only and reports how much was removed; it also
	 * works while protection runs.
	 */
	public double decayStoredTemporary(double budget) {
		double decayed = Math.min(this.storedTemporary, Math.max(0.0, budget));
		this.storedTemporary -= decayed;
		if (!this.hasStoredToxicity()) {
			this.clear();
		}
		return decayed;
	}

	public void copyFrom(ImmunoblockerState other) {
		this.storedPermanent = other.storedPermanent;
		this.storedTemporary = other.storedTemporary;
		this.protectionTicks = other.protectionTicks;
		this.returnIntervalTicks = other.returnIntervalTicks;
		this.returnCountdownTicks = other.returnCountdownTicks;
		this.activeGrade = other.activeGrade;
		this.consecutiveDoses = other.consecutiveDoses;
	}

	public class_2487 writeNbt() {
		class_2487 nbt = new class_2487();
		nbt.method_10549(STORED_PERMANENT_KEY, this.storedPermanent);
		nbt.method_10549(STORED_TEMPORARY_KEY, this.storedTemporary);
		nbt.method_10569(PROTECTION_TICKS_KEY, this.protectionTicks);
		nbt.method_10569(RETURN_INTERVAL_KEY, this.returnIntervalTicks);
		nbt.method_10569(RETURN_COUNTDOWN_KEY, this.returnCountdownTicks);
		// The grade is saved by enum name and parsed back by readGrade.
		nbt.method_10582(ACTIVE_GRADE_KEY, this.activeGrade.name());
		nbt.method_10569(CONSECUTIVE_DOSES_KEY, this.consecutiveDoses);
		return nbt;
	}

	public void readNbt(class_2487 nbt) {
		this.clear();
		if (nbt == null) {
			return;
		}

		// 6 is the NBT double tag type
		this.storedPermanent = nbt.method_10573(STORED_PERMANENT_KEY, 6) ?
				clampStored(nbt.method_10574(STORED_PERMANENT_KEY)) :
				0.0;
		this.storedTemporary = nbt.method_10573(STORED_TEMPORARY_KEY, 6) ?
				clampStored(nbt.method_10574(STORED_TEMPORARY_KEY)) :
				0.0;
		// Negative counts are floored, and interval and countdown get at least 1.
		this.protectionTicks = Math.max(0, nbt.method_10550(PROTECTION_TICKS_KEY));
		this.returnIntervalTicks = Math.max(1, nbt.method_10550(RETURN_INTERVAL_KEY));
		this.returnCountdownTicks = Math.max(1, nbt.method_10550(RETURN_COUNTDOWN_KEY));
		this.activeGrade = readGrade(nbt.method_10558(ACTIVE_GRADE_KEY));
		// A state with protection time but no grade gets one from its interval: 20 or less means
		// MILITARY, anything longer means STANDARD.
		if (this.activeGrade == Grade.NONE && this.protectionTicks > 0) {
			this.activeGrade = this.returnIntervalTicks <= Grade.MILITARY.returnIntervalTicks ?
					Grade.MILITARY :
					Grade.STANDARD;
		}
		this.consecutiveDoses = Math.max(0, Math.min(30, nbt.method_10550(CONSECUTIVE_DOSES_KEY)));
		// A state with nothing to tick is reset fully, which puts interval and countdown back to
		// 0.
		if (!this.needsTick()) {
			this.clear();
		}
	}

	private void clear() {
		this.storedPermanent = 0.0;
		this.storedTemporary = 0.0;
		this.protectionTicks = 0;
		this.returnIntervalTicks = 0;
		this.returnCountdownTicks = 0;
		this.activeGrade = Grade.NONE;
		this.consecutiveDoses = 0;
	}

	/**
	 * Exponents of 31 or more return 0, because Java masks int shift distances to five bits, so
	 * 12000 >> 32 would give 12000 again.
	 */
	private static int diminishedTicks(int baseTicks, int exponent) {
		if (baseTicks <= 0 || exponent >= 31) {
			return 0;
		}
		return baseTicks >> Math.max(0, exponent);
	}

	/**
	 * Adding in long makes stacked protection stop at Integer.MAX_VALUE instead of wrapping
	 * negative.
	 */
	private static int saturatingAdd(int first, int second) {
		long sum = (long) Math.max(0, first) + Math.max(0, second);
		return (int) Math.min(Integer.MAX_VALUE, sum);
	}

	/**
	 * Blank, null or unknown names fall back to NONE instead of throwing.
	 */
	@SuppressWarnings("null")
	private static Grade readGrade(String name) {
		try {
			return name == null || name.isBlank() ? Grade.NONE : Grade.valueOf(name);
		} catch (IllegalArgumentException ignored) {
			return Grade.NONE;
		}
	}

	/**
	 * NaN and infinities become 0, and other values are held to 0..10000.
	 */
	private static double clampStored(double value) {
		return Double.isFinite(value) ? Math.max(0.0, Math.min(10000.0, value)) : 0.0;
	}
}
