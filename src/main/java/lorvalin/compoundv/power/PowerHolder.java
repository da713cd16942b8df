package lorvalin.compoundv.power;

/**
 * Provides access to an entity's power data.
 */
public interface PowerHolder
{
    /**
     * The compoundv$ prefix avoids clashes with other members of implementing classes.
     */
    PlayerPowerData compoundv$getPowerData();
}
