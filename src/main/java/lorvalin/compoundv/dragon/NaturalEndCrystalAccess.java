package lorvalin.compoundv.dragon;

/**
 * Lets a crystal be cast to read and set its natural-pillar flag.
 */
public interface NaturalEndCrystalAccess {
    boolean compoundv$isNaturalPillarCrystal();

    void compoundv$setNaturalPillarCrystal(boolean value);
}
