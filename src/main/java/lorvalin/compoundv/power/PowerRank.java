package lorvalin.compoundv.power;

/**
 * Acquisition rank of a power, strongest first. PowerGrantWeights pairs its weights with values()
 * in this order, and ModItemGroups sorts powers by ordinal, so the order is part of the contract.
 */
public enum PowerRank {
    S_PLUS,
    S,
    A,
    B,
    C,
    F
}
