/*
 * Grants and revokes the strength power through QueenMaeveAbilityManager, and revoke also stops
 * SuperStrengthManager. Each server tick reapplies two effects whose amplifiers come from
 * SuperStrengthConfig, then ticks SuperStrengthManager.
 */
package lorvalin.compoundv.power.type;

import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.strength.QueenMaeveAbilityManager;
import lorvalin.compoundv.strength.SuperStrengthConfig;
import lorvalin.compoundv.strength.SuperStrengthManager;

import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class SuperStrengthPower implements Power {
    private final class_2960 id;

    public SuperStrengthPower(class_2960 id) {
        this.id = id;
    }

    public class_2960 getId() {
        return this.id;
    }

    public String getTranslationKey() {
        return "power.compoundv.queen_maeve";
    }

    public void onGranted(class_3222 player) {
        QueenMaeveAbilityManager.onGranted(player);
    }

    public void onRevoked(class_3222 player) {
        QueenMaeveAbilityManager.onRevoked(player);
        SuperStrengthManager.stop(player);
    }

    public void serverTick(class_3222 player) {
        // The config is read fresh on every tick, so an amplifier change takes effect on the next
        // tick. Each effect has duration 8 and is renewed on every call, so it lapses soon after
        // ticking stops.
        SuperStrengthConfig config = SuperStrengthConfig.current();
        player.method_6092(new class_1293(class_1294.field_5904, 8, config.speedEffectAmplifier, true, false, false));
        player.method_6092(new class_1293(class_1294.field_5913, 8, config.jumpBoostAmplifier, true, false, false));
        SuperStrengthManager.tick(player);
    }
}
