/*
 * A syringe that replaces all of a player's powers with SIXSEVEN at full permanent V. Using it on
 * oneself, or sneak-using it on another player, only starts an injection through
 * SyringeInjectionManager on the server, and compoundv$inject does the work later. It has no NBT
 * payload, so every stack of it is usable.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.VSystemManager;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class SixSevenSyringeItem extends class_1792 implements InjectableItem {
    public SixSevenSyringeItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // No contents are checked here. On the server a refusal from beginSelf fails the use.
        if (!world.method_8608() && user instanceof class_3222 player && !SyringeInjectionManager.beginSelf(player, hand)) {
            return class_1271.method_22431(stack);
        }
        return class_1271.method_29237(stack, world.method_8608());
    }

    @Override
    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 target, class_1268 hand) {
        if (!user.method_5715()) {
            return class_1269.field_5811;
        }
        // Only players can be targeted. Sneak-using it on anything else is refused and ends the use there.
        if (!(target instanceof class_1657)) {
            return class_1269.field_21466;
        }
        // The client reports success. The server returns success when beginOther accepts and the
        // other result when it refuses.
        if (user.method_37908().method_8608()) {
            return class_1269.field_5812;
        }
        return user instanceof class_3222 player && SyringeInjectionManager.beginOther(player, target, hand)
                ? class_1269.field_5812
                : class_1269.field_5814;
    }

    @Override
    public boolean compoundv$inject(class_3222 user, class_1309 target, class_1799 stack) {
        // Only server players can receive it; any other target returns false.
        if (!(target instanceof class_3222 player)) {
            return false;
        }

        // Powers are revoked first so the grant starts from none. If the grant then fails, the
        // player is left without powers and false is returned.
        PowerManager.revokeAll(player);
        if (!PowerManager.grant(player, ModPowers.SIXSEVEN)) {
            return false;
        }
        VSystemManager.setPermanentV(player, 100.0D);
        // The full compoundVToxicity is added, matching a dose of 100.
        VSystemManager.addToxicity(player, VSystemConfig.current().compoundVToxicity);
        player.method_7353(class_2561.method_43469("message.compoundv.power_manifested", class_2561.method_43471(ModPowers.SIXSEVEN.getTranslationKey())), true);
        return true;
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        TooltipUtil.addWrappedDescription(tooltip, "item.compoundv.tiki_tiki_composto_v1.description");
        // The stats are shown as for a permanent PowerSyringeItem dose of SIXSEVEN at 100.
        VItemTooltip.addPowerSyringeStats(tooltip, new PowerSyringeItem.Contents(ModPowers.SIXSEVEN, 100.0D, false));
    }
}
