/*
 * Builds the stat rows that item tooltips show for V bottles, power syringes and immunoblockers.
 * Each entry point first adds an empty separator component and then appends labelled rows to the
 * caller's list in a fixed order. A row is made from statLabel, which gives a coloured translated
 * key followed by ": ", and statValue, which gives plain text. Toxicity figures are read from
 * VSystemConfig.current() each time a tooltip is built, so they follow the active config. Numbers
 * pass through format, so whole values print without decimals.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.config.VSystemConfig;

import java.util.List;
import java.util.Locale;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_5250;

final class VItemTooltip {
    private static final String V_SYMBOL = "✦";
    private static final String TOXICITY_SYMBOL = "❣";

    private VItemTooltip() {}

    static void addBottleStats(List<class_2561> tooltip, PowerBottleItem item, boolean fromSyringe) {
        tooltip.add(class_2561.method_43473());
        // AntiV is handled first and returns early, so it never reaches the random-power branches
        // below.
        if (item instanceof AntiVItem) {
            addPower(tooltip, class_2561.method_43471("item.compoundv.tooltip.power.removes"));
            addAmount(tooltip, -100.0, false);
            double cost = fromSyringe
                ? VSystemConfig.current().antiVSyringeToxicityReduction
                : VSystemConfig.current().antiVToxicityReduction;
            // The config reduction is negated and shown as a permanent value, and the temporary
            // part is zero, so addToxicity prints only one segment.
            addToxicity(tooltip, -cost, 0.0);
            return;
        }

        addPower(tooltip, class_2561.method_43471("item.compoundv.tooltip.power.random"));
        boolean temporary = item instanceof CompoundV24Item;
        // Syringe doses show 100% and bottles show 50%. Only CompoundV24 marks the amount as
        // temporary.
        addAmount(tooltip, fromSyringe ? 100.0 : 50.0, temporary);
        // The first matching instanceof decides the toxicity shown. V24 toxicity is split evenly:
        // a config value of 30 shows as 15% permanent and 15% temporary.
        if (item instanceof CompoundV24Item) {
            double v24Toxicity = VSystemConfig.current().v24Toxicity;
            addToxicity(tooltip, v24Toxicity / 2.0, v24Toxicity / 2.0);
        } else if (item instanceof RuinedVSampleItem) {
            addToxicity(tooltip, VSystemConfig.current().ruinedVToxicity, 0.0);
        } else if (item instanceof CompoundVItem) {
            addToxicity(tooltip, VSystemConfig.current().compoundVToxicity, 0.0);
        } else {
            // Any other bottle type shows 0% permanent toxicity and no temporary segment.
            addToxicity(tooltip, 0.0, 0.0);
        }
    }

    static void addPowerSyringeStats(List<class_2561> tooltip, PowerSyringeItem.Contents contents) {
        tooltip.add(class_2561.method_43473());
        addPower(tooltip, class_2561.method_43471(contents.power().getTranslationKey()));
        addAmount(tooltip, contents.amount(), contents.temporary());
        // Toxicity scales with the syringe's amount. For example, amount 50 with compoundVToxicity
        // 20 gives a share of 0.5 and shows 10% permanent.
        double share = contents.amount() / 100.0;
        if (contents.temporary()) {
            double v24Toxicity = VSystemConfig.current().v24Toxicity * share;
            addToxicity(tooltip, v24Toxicity / 2.0, v24Toxicity / 2.0);
        } else {
            addToxicity(tooltip, VSystemConfig.current().compoundVToxicity * share, 0.0);
        }
    }

    static void addImmunoblockerStats(List<class_2561> tooltip, double reductionPercent, int reductionSeconds,
                                      double reboundPercentPerSecond) {
        tooltip.add(class_2561.method_43473());
        tooltip.add(statLabel("item.compoundv.tooltip.suppressed", class_124.field_1076)
            .method_10852(statValue(reductionPercent + "%")));
        // formatTime turns whole minutes into minutes, so 300 seconds shows as "5m".
        tooltip.add(statLabel("item.compoundv.tooltip.suppression_time", class_124.field_1060)
            .method_10852(statValue(formatTime(reductionSeconds))));
        tooltip.add(statLabel("item.compoundv.tooltip.rebound_rate", class_124.field_1061)
            .method_10852(statValue(format(reboundPercentPerSecond) + "% "))
            .method_10852(class_2561.method_43471("item.compoundv.tooltip.per_second").method_27692(class_124.field_1080)));
        // The injection damage figure is fixed text and does not come from any parameter.
        tooltip.add(statLabel("item.compoundv.tooltip.injection_damage", class_124.field_1079)
            .method_10852(statValue("0.25 "))
            .method_10852(class_2561.method_43471("item.compoundv.tooltip.hearts_per_suppressed").method_27692(class_124.field_1080)));
        tooltip.add(class_2561.method_43473());
        tooltip.add(class_2561.method_43471("item.compoundv.tooltip.immunoblocker_redose_note").method_27692(class_124.field_1063));
        tooltip.add(class_2561.method_43471("item.compoundv.tooltip.immunoblocker_temporary_note").method_27692(class_124.field_1063));
    }

    private static void addPower(List<class_2561> tooltip, class_2561 power) {
        tooltip.add(statLabel("item.compoundv.tooltip.power", class_124.field_1065)
            .method_10852(power.method_27661().method_27692(class_124.field_1054)));
    }

    private static void addAmount(List<class_2561> tooltip, double amount, boolean temporary) {
        // The symbol and the permanent or temporary word share one colour, which depends on the
        // temporary flag.
        class_124 suffixColor = temporary ? class_124.field_1075 : class_124.field_1062;
        tooltip.add(statLabel("item.compoundv.tooltip.v_amount", class_124.field_1075)
            .method_10852(statValue(format(amount) + "% "))
            .method_10852(class_2561.method_43470(V_SYMBOL + " ").method_27692(suffixColor))
            .method_10852(class_2561.method_43471(temporary
                ? "item.compoundv.tooltip.temporary" : "item.compoundv.tooltip.permanent").method_27692(suffixColor)));
    }

    private static void addToxicity(List<class_2561> tooltip, double permanent, double temporary) {
        var toxicity = statLabel("item.compoundv.tooltip.v_toxicity", class_124.field_1061)
            .method_10852(statValue(format(permanent) + "% "))
            .method_10852(class_2561.method_43470(TOXICITY_SYMBOL + " ").method_27692(class_124.field_1079))
            .method_10852(class_2561.method_43471("item.compoundv.tooltip.permanent").method_27692(class_124.field_1079));
        // The temporary segment is added only when its magnitude exceeds 1e-6, so items that pass
        // 0.0 keep the row to the permanent part.
        if (Math.abs(temporary) > 1.0E-6) {
            toxicity.method_10852(class_2561.method_43470(" | ").method_27692(class_124.field_1080))
                .method_10852(statValue(format(temporary) + "% "))
                .method_10852(class_2561.method_43470(TOXICITY_SYMBOL + " ").method_27692(class_124.field_1061))
                .method_10852(class_2561.method_43471("item.compoundv.tooltip.temporary").method_27692(class_124.field_1061));
        }
        tooltip.add(toxicity);
    }

    private static class_5250 statLabel(String key, class_124 color) {
        return class_2561.method_43471(key).method_27692(color).method_10852(class_2561.method_43470(": ").method_27692(class_124.field_1080));
    }

    private static class_5250 statValue(String value) {
        return class_2561.method_43470(value).method_27692(class_124.field_1068);
    }

    /**
     * Values within 1e-6 of a whole number print with no decimals, and other values print with
     * one: 50.0 gives "50" and 12.34 gives "12.3". Locale.ROOT keeps "." as the decimal separator.
     */
    private static String format(double value) {
        return Math.abs(value - Math.rint(value)) < 1.0E-6
            ? String.format(Locale.ROOT, "%.0f", value)
            : String.format(Locale.ROOT, "%.1f", value);
    }

    /**
     * For example, 120 gives "2m", 90 gives "90s" and 0 gives "0m".
     */
    private static String formatTime(int seconds) {
        return seconds % 60 == 0 ? (seconds / 60) + "m" : seconds + "s";
    }
}
