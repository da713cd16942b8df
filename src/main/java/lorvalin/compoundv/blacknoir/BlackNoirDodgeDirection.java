/*
 * Four dodge directions; fromId maps an ordinal back, returning null when out of range.
 */
package lorvalin.compoundv.blacknoir;

public enum BlackNoirDodgeDirection { FORWARD, BACKWARD, LEFT, RIGHT; public static BlackNoirDodgeDirection fromId(int id) { var values = values(); return id >= 0 && id < values.length ? values[id] : null; } }
