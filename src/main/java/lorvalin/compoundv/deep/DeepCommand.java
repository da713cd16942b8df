package lorvalin.compoundv.deep;

/**
 * The orders The Deep's command wheel sends. They travel by ordinal, so the order is part of the
 * packet format.
 */
public enum DeepCommand {
    RALLY,
    FIGHT,
    DISMISS
}
