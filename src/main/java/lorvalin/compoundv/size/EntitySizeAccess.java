/*
 * Exposes the per-entity size state so size code can read it from any entity.
 */
package lorvalin.compoundv.size;

public interface EntitySizeAccess {
	EntitySizeState compoundv$getEntitySizeState();
}
