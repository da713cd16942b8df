/*
 * Shard stages, persisted by ordinal in tracked data and NBT, so reordering the constants changes
 * how stored values are read.
 */
package lorvalin.compoundv.blood;

public enum BloodShardLifecycle
{
    FORMING_TAP,
    FORMING_HELD,
    HELD,
    FLYING,
    EMBEDDED
}
