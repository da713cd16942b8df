/*
 * Tracks one charged ability through its phases. start begins CHARGING and tick fills the charge
 * up to duration. release either moves a full charge to PREDETONATING or cancels into FADING,
 * which lasts FADE_TICKS ticks, then SMOKING for SMOKE_TICKS ticks, then IDLE. Energy paid while
 * charging accumulates separately until takeRefund drains it.
 */
package lorvalin.compoundv.naqib;

public final class NaqibCharge {
    public static final int FADE_TICKS = 10;
    public static final int SMOKE_TICKS = 40;

    public enum Phase { IDLE, CHARGING, FADING, SMOKING, PREDETONATING }

    private Phase phase = Phase.IDLE;
    private int charge;
    private int duration = 100;
    private int phaseAge;
    private double reservedEnergy;

    public Phase phase() { return phase; }
    public int chargeTicks() { return charge; }
    public int duration() { return duration; }
    public int phaseAge() { return phaseAge; }
    public boolean charging() { return phase == Phase.CHARGING; }
    /**
     * The charge is capped at duration by tick, so ">=" is reached exactly when the bar is full;
     * outside CHARGING this is always false.
     */
    public boolean ready() { return charging() && charge >= duration; }
    /**
     * For example, charge 50 of duration 100 gives 0.5; duration is at least 1, so this never
     * divides by zero.
     */
    public float progress() { return (float) charge / (float) duration; }

    public void start(int ticks) {
        // start(0) or a negative value becomes a one-tick charge.
        duration = Math.max(1, ticks);
        phase = Phase.CHARGING;
        phaseAge = 0;
        charge = 0;
    }

    public void tick() {
        switch (phase) {
            case CHARGING -> charge = Math.min(duration, charge + 1);
            case FADING -> {
                phaseAge++;
                if (phaseAge >= FADE_TICKS) {
                    phase = Phase.SMOKING;
                    phaseAge = 0;
                }
            }
            case SMOKING -> {
                phaseAge++;
                if (phaseAge >= SMOKE_TICKS) {
                    clear();
                }
            }
            // Only the age advances here; only clear() or start() leaves PREDETONATING.
            case PREDETONATING -> phaseAge++;
            case IDLE -> {
            }
        }
    }

    public boolean release() {
        if (ready()) {
            phase = Phase.PREDETONATING;
            phaseAge = 0;
            // A successful release drops the reserved energy, so a later takeRefund returns 0; a
            // failed release keeps it for refunding.
            reservedEnergy = 0.0;
            return true;
        }
        cancel();
        return false;
    }

    public void cancel() {
        // Outside CHARGING nothing changes, so a running fade or smoke timer is not restarted.
        if (!charging()) return;
        phase = Phase.FADING;
        phaseAge = 0;
    }

    public void clear() {
        phase = Phase.IDLE;
        phaseAge = 0;
        charge = 0;
    }

    /** Records energy paid while charging so it can be refunded later. */
    void reserveEnergy(double paid) {
        // Zero, negative, NaN or infinite payments are ignored, as are payments made outside
        // CHARGING.
        if (!charging() || !Double.isFinite(paid) || paid <= 0.0) return;
        reservedEnergy += paid;
    }

    /**
     * Drains the reserve, so a second call returns 0 until more energy is reserved.
     */
    double takeRefund() {
        var paid = reservedEnergy;
        reservedEnergy = 0.0;
        return paid;
    }
}
