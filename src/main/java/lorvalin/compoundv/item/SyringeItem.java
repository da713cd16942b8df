/*
 * Syringe item whose use starts a timed session in SyringeInjectionManager instead of acting at
 * once. method_7836 begins a self session on the server, and method_7847 begins a session on a
 * player or mob when method_5715 holds and other targets are allowed. At the apply tick the
 * manager calls compoundv$inject, which hands the effect to the PowerBottleItem contents.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.power.mob.MobPowerManager;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class SyringeItem extends class_1792 implements InjectableItem {
    private final PowerBottleItem contents;
    private final boolean allowOtherTargets;
    private final String descriptionKey;

    public SyringeItem(class_1792.class_1793 settings, PowerBottleItem contents, boolean allowOtherTargets,
            String descriptionKey) {
        super(settings);
        this.contents = contents;
        this.allowOtherTargets = allowOtherTargets;
        this.descriptionKey = descriptionKey;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // On the server a refused beginSelf returns method_22431. Otherwise the stack comes back
        // through method_29237, with its flag true only on the client.
        if (!world.method_8608() && user instanceof class_3222 player
                && !SyringeInjectionManager.beginSelf(player, hand)) {
            return class_1271.method_22431(stack);
        }
        return class_1271.method_29237(stack, world.method_8608());
    }

    @Override
    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 target, class_1268 hand) {
        // Without method_5715 the call passes through. Other targets are limited to players and
        // mobs. A refused target ends the use there, so the held item's own use doesn't follow.
        if (!user.method_5715())
            return class_1269.field_5811;
        if (!allowOtherTargets)
            return class_1269.field_21466;
        if (!(target instanceof class_1657) && !(target instanceof class_1308)) {
            return class_1269.field_21466;
        }
        // The client reports success without starting anything, since sessions exist only on the
        // server.
        if (user.method_37908().method_8608())
            return class_1269.field_5812;
        // A refusal by beginOther (combat, range or an existing session) returns field_5814.
        return user instanceof class_3222 player
                && SyringeInjectionManager.beginOther(player, target, hand) ? class_1269.field_5812
                        : class_1269.field_5814;
    }

    @Override
    public boolean compoundv$inject(class_3222 user, class_1309 target, class_1799 stack) {
        // Players always accept, and onInject is told whether this is a self-injection. Mobs need
        // contents that support them and no existing mob power. Any other entity refuses, and the
        // manager then gives back the full syringe.
        if (target instanceof class_1657 player) {
            contents.onInject(player.method_37908(), player, stack, player == user);
            return true;
        }
        if (target instanceof class_1308 mob) {
            return contents.supportsMobAdministration() && !MobPowerManager.hasAny(mob)
                    && contents.administerToMob(user, mob, stack);
        }
        return false;
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        TooltipUtil.addWrappedDescription(tooltip, descriptionKey);
        VItemTooltip.addBottleStats(tooltip, contents, true);
    }
}
