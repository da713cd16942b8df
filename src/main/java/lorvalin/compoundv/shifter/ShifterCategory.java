/*
 * Four categories that ShifterClassifier.classify can assign to an entity.
 */
package lorvalin.compoundv.shifter;

public enum ShifterCategory {
    PLAYERS, FRIENDLY, NEUTRAL, HOSTILE
}
