package lorvalin.compoundv.blacknoir;

/** BLACK NOIR variation state. */
public enum BlackNoirMode { COMBAT, QUIET }
