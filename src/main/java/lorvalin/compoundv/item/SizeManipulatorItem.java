/*
 * Handles the size manipulator. Sneak-using it resets the size of the user or of a target through
 * TermiteManager, and scaling goes through static helpers that SizeManipulatorNetworking calls.
 * Sizes are whole percents from 10 to 1000 in steps of 10. requestScale turns a percent into a
 * scale factor for EntitySizeManager and messages the player only when the change is accepted.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.size.EntitySizeProfile;
import lorvalin.compoundv.termite.TermiteConfig;
import lorvalin.compoundv.termite.TermiteManager;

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

public final class SizeManipulatorItem extends class_1792 {
    public static final int MIN_PERCENT = 10;
    public static final int MAX_PERCENT = 1_000;
    public static final int STEP_PERCENT = 10;

    public SizeManipulatorItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // Without sneaking the use passes and nothing changes.
        if (!user.method_5715()) {
            return class_1271.method_22430(stack);
        }
        if (user instanceof class_3222 serverPlayer) {
            TermiteManager.reset(serverPlayer);
            serverPlayer.method_7353(class_2561.method_43471("message.compoundv.size_manipulator.reset_self"), true);
        }
        return class_1271.method_29237(stack, world.method_8608());
    }

    @Override
    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 target, class_1268 hand) {
        if (!user.method_5715()) {
            return super.method_7847(stack, user, target, hand);
        }
        // The reset runs only on the server, and a target that is another player is told who reset
        // them.
        if (!target.method_37908().method_8608()) {
            TermiteManager.reset(target);
            user.method_7353(class_2561.method_43469("message.compoundv.size_manipulator.reset_target", target.method_5476()), true);
            if (target instanceof class_3222 targetPlayer && targetPlayer != user) {
                targetPlayer.method_7353(class_2561.method_43469("message.compoundv.size_manipulator.reset_by", user.method_5476()), true);
            }
        }
        return class_1269.method_29236(target.method_37908().method_8608());
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        TooltipUtil.addWrappedDescription(tooltip, "item.compoundv.size_manipulator.description");
    }

    public static void requestScale(class_3222 player, int percent) {
        // Invalid percents are ignored without a message. A valid 150 becomes a target scale of
        // 1.5, reached over the configured transition ticks under the MANIPULATOR profile.
        if (!isValidPercent(percent)) {
            return;
        }

        float target = percent / 100.0F;
        EntitySizeManager.ChangeResult result = EntitySizeManager.requestScale(
                player,
                target,
                TermiteConfig.current().transitionTicks,
                EntitySizeProfile.MANIPULATOR
        );
        if (result == EntitySizeManager.ChangeResult.ACCEPTED) {
            player.method_7353(class_2561.method_43469("message.compoundv.size_manipulator.size", percent), true);
        }
    }

    public static boolean isValidPercent(int percent) {
        // For example 10, 500 and 1000 pass, while 5, 1010 and 115 fail.
        return percent >= MIN_PERCENT && percent <= MAX_PERCENT && percent % STEP_PERCENT == 0;
    }

    public static int nextPercent(int currentPercent, boolean shrinking) {
        // The current percent is snapped to the nearest step before stepping, so an off-grid size
        // rejoins the grid: 137 rounds to 140, and shrinking gives 130. The result is clamped, so
        // shrinking at 10 stays at 10.
        int nearestStep = Math.round(currentPercent / (float) STEP_PERCENT) * STEP_PERCENT;
        int next = nearestStep + (shrinking ? -STEP_PERCENT : STEP_PERCENT);
        return Math.max(MIN_PERCENT, Math.min(MAX_PERCENT, next));
    }
}
