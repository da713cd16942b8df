/*
 * Names the four summon categories, each paired with a display name.
 */
package lorvalin.compoundv.necromancer;

public enum NecromancerCategory {
	SWARM("Swarm"),
	BASIC("Basic"),
	HEAVY("Heavy"),
	BOSS("Boss");

	private final String displayName;

	NecromancerCategory(String displayName) {
		this.displayName = displayName;
	}

	public String displayName() {
		return displayName;
	}
}
