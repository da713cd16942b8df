/*
 * Gives access to the MobPowerData held by an implementing object.
 */
package lorvalin.compoundv.power.mob;

public interface MobPowerHolder { MobPowerData compoundv$getMobPowerData(); }
