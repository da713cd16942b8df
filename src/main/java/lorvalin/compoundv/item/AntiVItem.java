/*
 * Bottle item that, when a server player uses it, strips all powers and lowers toxicity, but only
 * if the player has some V; mobs cannot be given it.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.VSystemManager;

import net.minecraft.class_1309;
import net.minecraft.class_174;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

/** Liquid Anti-V bottle that removes powers and reduces toxicity. */
public class AntiVItem extends PowerBottleItem {
    public AntiVItem(class_1792.class_1793 properties) {
        super(properties, "item.compoundv.anti_v.description");
    }

    @Override
    protected boolean supportsMobAdministration() {
        return false;
    }

    @Override
    protected void apply(class_1937 world, class_1309 user, class_1799 stack, double effectiveness, boolean selfUse) {
        // Non-player users fall through with no effect.
        if (user instanceof class_3222 serverPlayer) {
            class_174.field_1198.method_8821(serverPlayer, stack);

            // Players with zero V get only the no-power message, so their toxicity is not reduced.
            boolean hasV = VSystemManager.getVAmount(PowerManager.getData(serverPlayer)) > 0.0D;
            if (hasV) {
                PowerManager.revokeAll(serverPlayer);
                // An effectiveness of 1.0 or more uses the syringe reduction; anything lower, such
                // as 0.5, uses the bottle's antiVToxicityReduction.
                double toxicityReduction = effectiveness >= 1.0D
                        ? VSystemConfig.current().antiVSyringeToxicityReduction
                        : VSystemConfig.current().antiVToxicityReduction;
                VSystemManager.removeToxicity(serverPlayer, toxicityReduction);
                // The true flag shows the translated message on the action bar rather than in
                // chat.
                serverPlayer.method_7353(class_2561.method_43471("message.compoundv.power_removed"), true);
            } else {
                serverPlayer.method_7353(class_2561.method_43471("message.compoundv.no_power_to_remove"), true);
            }
        }
    }
}
