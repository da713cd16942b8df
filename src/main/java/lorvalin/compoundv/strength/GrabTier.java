/*
 * Three grab strengths, each with fixed numbers for throwing, impact and block grabbing.
 * Constructor arguments follow the field order, so a new tier must list its seven values in that
 * order.
 */
package lorvalin.compoundv.strength;

/**
 * LEVEL_1 does not track its projectile and has zero impact values and zero capacity, so it cannot
 * grab blocks; LEVEL_3 throws four times as hard as the other two.
 */
public enum GrabTier {
    LEVEL_1(0.50D, false, 0.0D, 0.0D, 0.0D, 0.0F, 0.0D),
    LEVEL_2(0.50D, true, 1.0D, 1.0D, 1.0D, 10.0F, 5.0D),
    LEVEL_3(2.00D, true, 1.5D, 1.35D, 1.5D, 20.0F, 50.0D);

    private final double throwForceMultiplier;
    private final boolean tracksProjectile;
    private final double impactRadiusMultiplier;
    private final double impactKnockbackMultiplier;
    private final double impactVisualMultiplier;
    private final float collisionDamage;
    private final double blockHardnessCapacity;

    GrabTier(double throwForceMultiplier, boolean tracksProjectile,
             double impactRadiusMultiplier, double impactKnockbackMultiplier, double impactVisualMultiplier,
             float collisionDamage, double blockHardnessCapacity) {
        this.throwForceMultiplier = throwForceMultiplier;
        this.tracksProjectile = tracksProjectile;
        this.impactRadiusMultiplier = impactRadiusMultiplier;
        this.impactKnockbackMultiplier = impactKnockbackMultiplier;
        this.impactVisualMultiplier = impactVisualMultiplier;
        this.collisionDamage = collisionDamage;
        this.blockHardnessCapacity = blockHardnessCapacity;
    }

    public double throwForceMultiplier() { return throwForceMultiplier; }
    public boolean tracksProjectile() { return tracksProjectile; }
    public double impactRadiusMultiplier() { return impactRadiusMultiplier; }
    public double impactKnockbackMultiplier() { return impactKnockbackMultiplier; }
    public double impactVisualMultiplier() { return impactVisualMultiplier; }
    public float collisionDamage() { return collisionDamage; }
    public double blockHardnessCapacity() { return blockHardnessCapacity; }
    /**
     * Block grabbing depends only on a positive hardness capacity, so LEVEL_2 (5.0) and LEVEL_3
     * (50.0) qualify and LEVEL_1 does not.
     */
    public boolean canGrabBlocks() { return blockHardnessCapacity > 0.0D; }
}
