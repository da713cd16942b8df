/*
 * Kinds of blood effect; send() writes a constant's ordinal as one byte, so the order of the
 * constants matters.
 */
package lorvalin.compoundv.effect;

public enum PhysicalBloodEffectType {
    MOUTH_JET,
    GORE_BURST,
    TARGET_RUPTURE,
    TENDRIL_SHATTER,
    SHARD_ASSEMBLY,
    SHARD_SHATTER
}
