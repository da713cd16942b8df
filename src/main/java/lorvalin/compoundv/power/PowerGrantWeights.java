/*
 * Picks a random power in two stages. First a rank is drawn with integer weights from one of three
 * fixed tables, counting only ranks that have at least one eligible power; then a power within
 * that rank is drawn by double weights. A power is eligible when it is not hidden from
 * acquisition, is enabled, has that rank, passes the caller's filter and gets a positive weight
 * from the optional acquisition history. The public entry points differ only in weight table,
 * filter and whether a history is passed.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Predicate;

import net.minecraft.class_5819;

/**
 * Rolls a power by first choosing a weighted rank among the non-empty ranks,
 * then a power within that rank.
 */
public final class PowerGrantWeights
{
    /**
     * Integer weights per rank in S_PLUS, S, A, B, C, F order. This table sums to 100, but only
     * ranks with candidates count toward the draw total.
     */
    private static final RankWeights COMPOUND_V = new RankWeights(
            5, 15, 25, 25, 20, 10);

    private static final RankWeights COMPOUND_V_24 = new RankWeights(
            1, 15, 24, 20, 20, 20);

    /**
     * B, C and F have zero weight, so they can never be drawn. If S_PLUS, S and A all lack
     * candidates, the total is 0 and the roll yields null.
     */
    private static final RankWeights V_ONE = new RankWeights(
            50, 35, 15, 0, 0, 0);

    private PowerGrantWeights()
    {
    }

    public static Power compoundV(class_5819 random)
    {
        return compoundV(random, power -> true);
    }

    public static Power compoundV(class_5819 random, PowerAcquisitionHistory history)
    {
        return chooseByRank(random, COMPOUND_V, power -> true, history);
    }

    private static Power compoundV(class_5819 random, Predicate<Power> filter)
    {
        return chooseByRank(random, COMPOUND_V, filter);
    }

    public static Power compoundV24(class_5819 random)
    {
        return chooseByRank(random, COMPOUND_V_24, power -> true);
    }

    public static Power compoundV24(class_5819 random, PowerAcquisitionHistory history)
    {
        return chooseByRank(random, COMPOUND_V_24, power -> true, history);
    }

    public static Power vOneSurvivor(class_5819 random)
    {
        return chooseByRank(random, V_ONE, power -> true);
    }

    public static Power vOneSurvivor(class_5819 random, PowerAcquisitionHistory history)
    {
        return chooseByRank(random, V_ONE, power -> true, history);
    }

    public static Power naturalMob(class_5819 random)
    {
        return naturalMob(random, power -> true);
    }

    public static Power naturalMob(class_5819 random, Predicate<Power> contextualFilter)
    {
        // Mob rolls reuse the COMPOUND_V table but keep only powers that MobPowerBehaviorRegistry
        // supports and that also pass the caller's filter.
        return compoundV(random, power -> MobPowerBehaviorRegistry
                .isSupportedAssignment(power) && contextualFilter.test(power));
    }

    private static Power chooseByRank(class_5819 random, RankWeights rankWeights,
            Predicate<Power> filter)
    {
        return chooseByRank(random, rankWeights, filter, null);
    }

    private static Power chooseByRank(class_5819 random, RankWeights rankWeights,
            Predicate<Power> filter, PowerAcquisitionHistory history)
    {
        List<java.util.List<Power>> candidatesByRank = new ArrayList<>();
        int total = 0;

        // For example, with V_ONE and no candidates in S_PLUS, the total becomes 35 + 15 = 50.
        for (PowerRank rank : PowerRank.values())
        {
            int weight = rankWeights.weight(rank);
            if (weight < 0)
            {
                throw new IllegalArgumentException("Power rank weights cannot be negative");
            }

            List<Power> candidates = new ArrayList<>();
            // PowerRegistry is scanned once per rank. The history weight is checked here, so a
            // power that the history weights at zero or less never becomes a candidate.
            for (Power power : PowerRegistry.values())
            {
                if (!power.isHiddenFromAcquisition()
                        && PowerAvailabilityManager.isEnabled(power)
                        && power.getRank() == rank
                        && filter.test(power)
                        && candidateWeight(power, history) > 0.0)
                {
                    candidates.add(power);
                }
            }

            candidatesByRank.add(candidates);
            if (!candidates.isEmpty())
            {
                // Only ranks with at least one candidate contribute weight.
                total += weight;
            }
        }

        if (total <= 0 && history != null)
        {
            // If the acquisition history eliminated every otherwise-valid
            // result, a duplicate is preferable to no power.
            return chooseByRank(random, rankWeights, filter, null);
        }
        // Reached with no history, or after the history-free retry also found nothing, so callers
        // must handle a null result.
        if (total <= 0)
        {
            return null;
        }

        // The selection is walked through the non-empty ranks in PowerRank.values() order,
        // subtracting each rank's weight until it falls below the current one. If the first two
        // non-empty ranks weigh 5 and 15, a selection of 22 goes to 17, then 2, and lands in the
        // third.
        int selection = random.method_43048(total);
        PowerRank[] ranks = PowerRank.values();
        for (int index = 0; index < ranks.length; index++)
        {
            // Empty ranks are skipped here just as they were left out of the total, which keeps
            // the walk consistent with the drawn range.
            if (candidatesByRank.get(index).isEmpty())
            {
                continue;
            }

            int rankWeight = rankWeights.weight(ranks[index]);
            if (selection < rankWeight)
            {
                return chooseWithinRank(random, candidatesByRank.get(index), history);
            }
            selection -= rankWeight;
        }

        throw new IllegalStateException("No power rank was selected");
    }

    static Power chooseWithinRank(class_5819 random, List<Power> candidates,
            PowerAcquisitionHistory history)
    {
        // Weights come from the history, or 1.0 each when there is none. The negated comparison
        // also rejects a NaN total.
        double totalWeight = 0.0;
        for (Power power : candidates)
        {
            totalWeight += candidateWeight(power, history);
        }
        if (!(totalWeight > 0.0))
        {
            throw new IllegalArgumentException("Power rank has no selectable results");
        }

        // Each candidate takes a slice as wide as its weight. With weights 1.0, 0.5, 0.5 and a
        // scaled selection of 1.2, the first step leaves 0.2 and the second leaves -0.3, so the
        // second power is returned.
        double selection = random.method_43058() * totalWeight;
        for (Power power : candidates)
        {
            selection -= candidateWeight(power, history);
            if (selection < 0.0)
            {
                return power;
            }
        }

        // Defensive protection against floating-point edge cases.
        return candidates.get(candidates.size() - 1);
    }

    static double candidateWeight(Power power, PowerAcquisitionHistory history)
    {
        // Without a history every power weighs 1.0, which makes the pick within a rank uniform.
        return history == null ? 1.0 : history.selectionMultiplier(power.getId());
    }

    private record RankWeights(
            int sPlus,
            int s,
            int a,
            int b,
            int c,
            int f)
    {
        /**
         * Exhaustive switch over PowerRank, so any added rank constant needs a weight here.
         */
        private int weight(PowerRank rank)
        {
            return switch (rank)
            {
                case S_PLUS -> sPlus;
                case S -> s;
                case A -> a;
                case B -> b;
                case C -> c;
                case F -> f;
            };
        }
    }
}
