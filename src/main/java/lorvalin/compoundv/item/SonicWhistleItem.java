/*
 * Implements a held-use item whose server-side tick handler sends out pulses around its user. On
 * the first tick and every 4 ticks, SonicWhistleNetworking broadcasts a visual pulse. On the first
 * tick and every 20 ticks, each living, powered entity within a size-scaled radius takes damage
 * based on its current health and gets status effects. A target with no power of rank S or S_PLUS
 * is also depowered: its invisibility and intangibility are disrupted, players are silenced and
 * input-locked, and mobs have their abilities interrupted. Ending the use costs the stack one
 * point of durability.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.godolkin.GodolkinDamageRules;
import lorvalin.compoundv.intangibility.IntangibilityManager;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerRank;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.PowerSilenceManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.UncontrolledActivationNetworking;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.translucent.TranslucentManager;

import java.util.List;

import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1839;
import net.minecraft.class_1937;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public class SonicWhistleItem extends class_1792 {
    /**
     * Base radius before size scaling: 25 at effect scale 1, and 50 for a user whose effect scale
     * is 2.
     */
    public static final int RADIUS = 25; // In blocks
    /**
     * 60 ticks, used for silence, input lock, mob ability interruption and every status effect, so
     * each pulse outlasts the 20-tick gap to the next.
     */
    public static final int DURATION_TICKS = 3 * 20;
    private static final int VISUAL_PULSE_INTERVAL_TICKS = 4;
    /**
     * Together with the usedTicks == 1 check, gameplay pulses land on ticks 1, 20, 40, 60 and so
     * on.
     */
    private static final int GAMEPLAY_PULSE_INTERVAL_TICKS = 20;
    /**
     * Fraction of the target's current health passed to GodolkinDamageRules; the 10% is of
     * remaining health, so repeated pulses hit for less each time.
     */
    private static final double CURRENT_HEALTH_DAMAGE_FRACTION = 0.10D;

    public SonicWhistleItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public int method_7881(class_1799 stack) {
        // Very long use time, so the item stays in use until released; both method_7852 and
        // method_7840 derive usedTicks from this value.
        return 72_000;
    }

    @Override
    public class_1839 method_7853(class_1799 stack) {
        return class_1839.field_8953;
    }

    @Override
    public int method_7837() {
        return 15;
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        TooltipUtil.addWrappedDescription(tooltip, "item.compoundv.sonic_whistle.description");
    }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {

        class_1799 stack = user.method_5998(hand);
        // Starts continuous use in this hand, which is what drives the per-tick method_7852 and
        // the release handler method_7840.
        user.method_6019(hand);

        return class_1271.method_22428(stack);
    }

    @Override
    public void method_7852(class_1937 world, class_1309 user, class_1799 stack, int remainingUseTicks) {
        // Elapsed ticks: 72000 minus the remaining count, so the first tick after use starts gives
        // 1.
        int usedTicks = this.method_7881(stack) - remainingUseTicks;
        // Gameplay runs only on a server world; the usedTicks check skips the tick on which use
        // has not yet advanced.
        if (usedTicks <= 0 || world.field_9236 || !(world instanceof class_3218 serverWorld)) return;

        // The size-based scale widens the radius and is sent with the visual pulse so clients can
        // size the effect to match.
        float effectScale = EntitySizeManager.itemEffectScale(user);
        double radius = RADIUS * effectScale;
        // Visual pulses fall on ticks 1, 4, 8, 12 and so on, five times as often as gameplay
        // pulses.
        if (usedTicks == 1 || usedTicks % VISUAL_PULSE_INTERVAL_TICKS == 0) {
            SonicWhistleNetworking.broadcastPulse(serverWorld, user.method_19538(), effectScale);
        }

        if (usedTicks == 1 || usedTicks % GAMEPLAY_PULSE_INTERVAL_TICKS == 0) {
            // A cube with sides twice the radius, centred on the user, bounds the sphere; the
            // filter below trims it to a true sphere by comparing squared distances, which needs
            // no square root.
            class_238 searchBox = class_238.method_30048(user.method_19538(), radius * 2D, radius * 2D, radius * 2D);
            double radiusSquared = radius * radius;

            for (class_1309 target : serverWorld.method_8390(
                    class_1309.class,
                    searchBox,
                    entity -> entity.method_5805() && entity.method_5858(user) <= radiusSquared
            )) {
                // Unpowered entities get no damage and no effects at all.
                if (!isPowered(target)) continue;

                boolean canDepower = canWhistleDepower(target);
                if (canDepower) {
                    TranslucentManager.disruptInvisibility(target);
                    IntangibilityManager.disruptIntangibility(target);
                }

                float damage = GodolkinDamageRules.damageForCurrentHealth(
                        target.method_6032(),
                        CURRENT_HEALTH_DAMAGE_FRACTION
                );
                // Damage is applied only when the computed amount is positive.
                if (damage > 0.0F) {
                    // The velocity is saved before the hit and restored after it, so the damage
                    // causes no knockback; setting the modified flag makes the restored velocity
                    // reach clients.
                    class_243 velocityBeforeDamage = target.method_18798();
                    target.method_5643(ModDamageTypes.source(serverWorld, ModDamageTypes.GODOLKIN_VIRUS, user), damage);
                    target.method_18799(velocityBeforeDamage);
                    target.field_6037 = true;
                }

                // Players are checked first and get silence (except the user) plus an input lock;
                // non-player mobs get ability interruption instead.
                if (canDepower && target instanceof class_3222 targetPlayer) {
                    if (target != user) {
                        PowerSilenceManager.silence(targetPlayer, DURATION_TICKS);
                    }
                    UncontrolledActivationManager.interruptInput(
                            targetPlayer,
                            DURATION_TICKS,
                            UncontrolledActivationNetworking.LockReason.SONIC_WHISTLE
                    );
                } else if (canDepower && target instanceof class_1308 mob) {
                    MobPowerManager.interruptAbilities(mob, DURATION_TICKS);
                }

                // Depowerable targets get two effects at amplifier 4; resistant targets still get
                // the first effect, but only at amplifier 1.
                if (canDepower) {
                    target.method_6092(new class_1293(class_1294.field_5909, DURATION_TICKS, 4));
                    target.method_6092(new class_1293(class_1294.field_5911, DURATION_TICKS, 4));
                } else {
                    target.method_6092(new class_1293(class_1294.field_5909, DURATION_TICKS, 1));
                }
            }
        }
    }

    @Override
    public void method_7840(class_1799 stack, class_1937 world, class_1309 user, int remainingUseTicks) {
        // Durability is charged only on the server and only when a player is the user.
        if (world.field_9236 || !(user instanceof class_1657 player)) return;

        int usedTicks = this.method_7881(stack) - remainingUseTicks;
        // A release on the same tick use began costs no durability.
        if (usedTicks <= 0) return;

        // The callback sends the break status for the player's active hand if this point breaks
        // the stack.
        stack.method_7956(1, player, playerEntity -> playerEntity.method_20236(player.method_6058()));
    }

    /**
     * A player counts as powered with any power at all, a mob only with a non-null effective
     * power; any other living entity never counts.
     */
    private static boolean isPowered(class_1309 entity) {
        if (entity instanceof class_3222 player) {
            return !PowerManager.getData(player).getPowers().isEmpty();
        }
        return entity instanceof class_1308 mob && MobPowerManager.getEffectivePower(mob) != null;
    }

    /**
     * A player resists if any single power is rank S or S_PLUS, and a player with no powers
     * returns true. A mob resists only through its effective power. Any other entity returns
     * false.
     */
    static boolean canWhistleDepower(class_1309 entity) {
        if (entity instanceof class_3222 player) {
            for (class_2960 id : PowerManager.getData(player).getPowers()) {
                Power power = PowerRegistry.get(id);
                if (isWhistleResistant(power)) {
                    return false;
                }
            }
            return true;
        }
        if (entity instanceof class_1308 mob) {
            return !isWhistleResistant(MobPowerManager.getEffectivePower(mob));
        }
        return false;
    }

    private static boolean isWhistleResistant(Power power) {
        // A null power, from an unknown registry id or a mob without power, never grants
        // resistance.
        if (power == null) return false;
        PowerRank rank = PowerRegistry.rankOf(power);
        return rank == PowerRank.S || rank == PowerRank.S_PLUS;
    }
}
