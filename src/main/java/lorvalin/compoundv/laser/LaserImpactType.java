/*
 * Tags each beam end with the kind of impact it made, including none.
 */
package lorvalin.compoundv.laser;

public enum LaserImpactType {
  NONE,
  BLOCK,
  FLAMMABLE_BLOCK,
  ENTITY,
  CLASH
}
