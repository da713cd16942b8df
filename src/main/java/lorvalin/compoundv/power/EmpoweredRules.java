/*
 * Splits a Compound V dose into the part that fits under a cap of 100 and the overflow, and
 * derives the empowered ticks from that overflow.
 */
package lorvalin.compoundv.power;

/** Pure Compound V math, independent from Minecraft bootstrap classes. */
public final class EmpoweredRules {
    private EmpoweredRules() {}

    /**
     * Both inputs are clamped to 0..100, and non-finite values become 0. With 80 held and 30
     * delivered, 20 is absorbed and 10 overflows, giving 200 ticks, or 100 if temporary.
     */
    public static Dose calculate(double currentV, double delivered, boolean temporary) {
        double before = clamp(currentV);
        double dose = clamp(delivered);
        double absorbed = Math.min(dose, 100.0D - before);
        double overflow = Math.max(0.0D, dose - absorbed);
        int ticks = (int)Math.ceil(overflow * (temporary ? 10.0D : 20.0D));
        return new Dose(absorbed, overflow, ticks);
    }

    private static double clamp(double value) {
        return Double.isFinite(value) ? Math.max(0.0D, Math.min(100.0D, value)) : 0.0D;
    }

    public record Dose(double absorbed, double overflow, int empoweredTicks) {}
}
