/*
 * Runs the super-speed power. Energy is seeded on grant and refilled or resent on copy. Each
 * server tick refreshes effects and one attack-speed modifier before handing off to
 * SuperSpeedManager, and revoke clears abilities and removes that modifier. Energy is kept in
 * PowerManager's per-player data, and each change made here is sent to the client together with
 * the configured maximum.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.speed.ATrainAbilityManager;
import lorvalin.compoundv.speed.SandevistanManager;
import lorvalin.compoundv.speed.SuperSpeedConfig;
import lorvalin.compoundv.speed.SuperSpeedManager;
import lorvalin.compoundv.speed.SuperSpeedNetworking;

import java.util.UUID;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1297;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1657;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_3610;
import net.minecraft.class_3611;
import net.minecraft.class_4174;
import net.minecraft.class_5134;
import net.minecraft.class_6862;

public final class SuperSpeedPower implements Power {
    /**
     * A fixed UUID lets the modifier be found and replaced each tick and removed on revoke, so the
     * player carries at most one copy.
     */
    private static final UUID ATTACK_SPEED_MODIFIER_ID = UUID.fromString("6f4ad02b-3b0c-4b09-8d21-67b72d8576d4");
    private final class_2960 id;

    public SuperSpeedPower(class_2960 id) {
        this.id = id;
    }

    public class_2960 getId() {
        return this.id;
    }

    public String getTranslationKey() {
        return "power.compoundv.a_train";
    }

    public void onGranted(class_3222 player) {
        // NaN as the default marks that nothing is stored. A finite saved value is kept but capped
        // at the configured maximum; otherwise the bar starts full. With a maximum of 100: stored
        // 40 gives 40, stored 150 gives 100, nothing stored gives 100.
        double retained = PowerManager.getData(player).getSuperSpeedEnergy(Double.NaN);
        setInitialEnergy(player, Double.isFinite(retained) ? Math.min(retained, SuperSpeedConfig.current().maximumEnergy) : SuperSpeedConfig.current().maximumEnergy);
    }

    public void onCopied(class_3222 player, boolean alive) {
        // A copy with alive false refills energy to the maximum. With alive true the stored value
        // is only resent to the client, reading 0.0 if none is stored.
        if (!alive) {
            setInitialEnergy(player, SuperSpeedConfig.current().maximumEnergy);
        } else {
            SuperSpeedNetworking.sendEnergy(player, (float)PowerManager.getData(player).getSuperSpeedEnergy(0.0), (float)SuperSpeedConfig.current().maximumEnergy);
        }
    }

    public void onRevoked(class_3222 player) {
        ATrainAbilityManager.clear(player, true);
        SuperSpeedManager.onRevoked(player);
        // Removes the modifier added in updateAttackSpeed. A null attribute instance is skipped.
        class_1324 attackSpeed = player.method_5996(class_5134.field_23723);
        if (attackSpeed != null) {
            attackSpeed.method_6200(ATTACK_SPEED_MODIFIER_ID);
        }
    }

    public void serverTick(class_3222 player) {
        boolean sandevistan = SandevistanManager.isActive(player);
        // Duration 8 is renewed on every call, so the effect never runs out while the power ticks
        // and lapses soon after ticking stops. A second effect at amplifier 2 is added only while
        // SandevistanManager reports active.
        player.method_6092(new class_1293(class_1294.field_5917, 8, 1, true, false, false));
        if (sandevistan) {
            player.method_6092(new class_1293(class_1294.field_5904, 8, 2, true, false, false));
        }

        updateAttackSpeed(player, 1.0);
        SuperSpeedManager.serverTick(player);
    }

    /**
     * Stores the energy and sends it with the current maximum in one step, so the client shows the
     * value just saved.
     */
    private static void setInitialEnergy(class_3222 player, double energy) {
        PowerManager.getData(player).setSuperSpeedEnergy(energy);
        SuperSpeedNetworking.sendEnergy(player, (float)energy, (float)SuperSpeedConfig.current().maximumEnergy);
    }

    private static void updateAttackSpeed(class_3222 player, double multiplierAmount) {
        class_1324 attackSpeed = player.method_5996(class_5134.field_23723);
        if (attackSpeed != null) {
            class_1322 current = attackSpeed.method_6199(ATTACK_SPEED_MODIFIER_ID);
            // The modifier is rebuilt only when it is missing or holds another amount. Since 1.0
            // is passed on every tick, only the first call after grant changes anything. The old
            // modifier is removed first because both use the same UUID.
            if (current == null || current.method_6186() != multiplierAmount) {
                if (current != null) {
                    attackSpeed.method_6200(ATTACK_SPEED_MODIFIER_ID);
                }

                attackSpeed.method_26835(new class_1322(ATTACK_SPEED_MODIFIER_ID, "A-Train weapon cooldown", multiplierAmount, class_1322.class_1323.field_6331));
            }
        }
    }

    /**
     * Each static method from here on forwards its arguments unchanged to SuperSpeedManager.
     */
    public static void playFlightWhoosh(class_3222 player) {
        SuperSpeedManager.playFlightWhoosh(player);
    }

    public static void startForcedSupersprint(class_3222 player, int ticks) {
        SuperSpeedManager.startForcedSupersprint(player, ticks);
    }

    public static void stopForcedSupersprint(class_3222 player) {
        SuperSpeedManager.stopForcedSupersprint(player);
    }

    public static boolean canSolidifyWaterFor(class_1297 entity, class_3610 fluidAbove, class_3610 waterState) {
        return SuperSpeedManager.canSolidifyWaterFor(entity, fluidAbove, waterState);
    }

    public static boolean canIgnoreSolidWaterFallDamage(class_1657 player) {
        return SuperSpeedManager.canIgnoreSolidWaterFallDamage(player);
    }

    public static boolean canIgnoreWaterDrag(class_1657 player, class_6862<class_3611> fluidTag) {
        return SuperSpeedManager.canIgnoreWaterDrag(player, fluidTag);
    }

    public static boolean isMeleeInvulnerable(class_1657 player) {
        return SuperSpeedManager.isMeleeInvulnerable(player);
    }

    public static void addCaloriesFromFood(class_3222 player, class_4174 foodComponent) {
        SuperSpeedManager.addCaloriesFromFood(player, foodComponent);
    }

    public static boolean canStoreMoreCalories(class_1657 player) {
        return SuperSpeedManager.canStoreMoreCalories(player);
    }
}
