/*
 * Injects an immunoblocker of one fixed grade into a player or a mob. Using the item in the air
 * asks SyringeInjectionManager to begin a self-injection. Sneak-using it on a player or mob asks
 * the manager to begin injecting that target. Both requests happen only on the server. The
 * InjectableItem hook compoundv$inject does the dose itself: it applies the grade, gives injected
 * players a physical reaction and damage, and sends HUD notices. The tooltip shows the grade's
 * figures.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.PhysicalBloodEffects;
import lorvalin.compoundv.power.ImmunoblockerManager;
import lorvalin.compoundv.power.PowerHudNetworking;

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
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class ImmunoblockerItem extends class_1792 implements InjectableItem {
    /**
     * This is fixed per registered item and supplies both what ImmunoblockerManager.apply uses and
     * the removal, protection and rebound figures in the tooltip.
     */
    private final ImmunoblockerManager.Grade grade;
    private final String descriptionKey;

    public ImmunoblockerItem(class_1792.class_1793 settings, ImmunoblockerManager.Grade grade, String descriptionKey) {
        super(settings);
        this.grade = grade;
        this.descriptionKey = descriptionKey;
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // Only the server begins an injection; the client falls through to a success that swings
        // the hand, while the server's result is consume.
        if (!world.method_8608() && user instanceof class_3222 serverPlayer) {
            if (!SyringeInjectionManager.beginSelf(serverPlayer, hand)) {
                // When the manager refuses to begin, the result is fail and the stack is left
                // untouched.
                return class_1271.method_22431(stack);
            }
        }
        return class_1271.method_29237(stack, world.method_8608());
    }

    @Override
    public class_1269 method_7847(class_1799 stack, class_1657 user, class_1309 target, class_1268 hand) {
        // Without sneaking, the interaction passes, so a plain use on an entity injects nothing.
        if (!user.method_5715()) {
            return class_1269.field_5811;
        }
        // Only players and mobs can be injected; any other living target is refused and ends the use there.
        if (!(target instanceof class_1657) && !(target instanceof class_1308)) {
            return class_1269.field_21466;
        }
        // The client reports success at once; the real decision is made on the server below.
        if (user.method_37908().method_8608()) {
            return class_1269.field_5812;
        }
        // On the server, the result is success only if a server player is using the item and
        // beginOther accepts; otherwise it is fail.
        return user instanceof class_3222 serverPlayer && SyringeInjectionManager.beginOther(serverPlayer, target, hand)
                ? class_1269.field_5812
                : class_1269.field_5814;
    }

    @Override
    public boolean compoundv$inject(class_3222 user, class_1309 target, class_1799 stack) {
        // The grade is applied through the overload matching the target type; any other target
        // leaves application null.
        ImmunoblockerManager.Application application = target instanceof class_3222 player
                ? ImmunoblockerManager.apply(player, grade)
                : target instanceof class_1308 mob ? ImmunoblockerManager.apply(mob, grade) : null;
        // When nothing is applied, the method returns false with no effects and no notices.
        if (application == null) {
            return false;
        }
        if (target instanceof class_3222 injectedPlayer) {
            // Only injected players get the mouth jet (96, 0.45) and a sound played at eye height.
            PhysicalBloodEffects.mouthJet(injectedPlayer.method_51469(), injectedPlayer, 96, 0.45F);
            injectedPlayer.method_51469().method_43128(null, injectedPlayer.method_23317(), injectedPlayer.method_23320(),
                    injectedPlayer.method_23321(), class_3417.field_15111, class_3419.field_15248, 0.9F, 0.85F);
            // Damage scales with the amount of toxicity purged
            float reactionDamage = (float) (application.removedToxicity() * 0.05D);
            // With the 0.05 factor, purging 200 toxicity deals 10.0 damage; purging none deals
            // nothing, and a dead player takes no hit.
            if (reactionDamage > 0.0F && injectedPlayer.method_5805()) {
                // The hurt-invulnerability countdown is cleared so this damage is not ignored
                // right after another hit.
                injectedPlayer.field_6008 = 0;
                injectedPlayer.method_5643(ModDamageTypes.source(injectedPlayer.method_51469(), ModDamageTypes.V_TOXICITY_FATAL),
                        reactionDamage);
            }
        }
        // The injector always receives a notice; a different target player receives a second one,
        // so a self-injection sends exactly one.
        PowerHudNetworking.sendImmunoblockerNotice(user, 0, application.removedToxicity());
        if (target instanceof class_3222 targetPlayer && targetPlayer != user) {
            PowerHudNetworking.sendImmunoblockerNotice(targetPlayer, 0, application.removedToxicity());
        }
        return true;
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        TooltipUtil.addWrappedDescription(tooltip, descriptionKey);
        VItemTooltip.addImmunoblockerStats(tooltip, grade.removal(), grade.protectionSeconds(), grade.reboundPerSecond());
    }
}
