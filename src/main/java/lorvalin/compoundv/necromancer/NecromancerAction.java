/*
 * Lists the three necromancer actions: summoning mobs, dismissing them and consuming an orb.
 */
package lorvalin.compoundv.necromancer;

public enum NecromancerAction {
	SUMMON_MOBS,
	DISMISS,
	CONSUME_ORB
}
