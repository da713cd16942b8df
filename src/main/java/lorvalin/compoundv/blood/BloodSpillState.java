/*
 * Blood spill phases, where fromOrdinal maps any index outside 0 to 3 to AIRBORNE instead of
 * throwing.
 */
package lorvalin.compoundv.blood;

public enum BloodSpillState
{
    AIRBORNE,
    STUCK,
    PLAYER_ATTRACTING,
    ABILITY_ATTRACTING;

    public static BloodSpillState fromOrdinal(int ordinal)
    {
        BloodSpillState[] values = values();
        return ordinal >= 0 && ordinal < values.length ? values[ordinal] : AIRBORNE;
    }
}
