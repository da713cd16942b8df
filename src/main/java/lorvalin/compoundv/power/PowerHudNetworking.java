/*
 * Builds and sends the server-to-client packets for the power HUD. There are three: a bare reset
 * signal, a full snapshot of the player's power state and a short immunoblocker notice. The
 * snapshot covers active power, V amount, toxicity, thresholds, immunoblocker and empowerment
 * data. It is written field by field in a fixed order, so the reader must consume the same types
 * in the same order. Each snapshot send also triggers passive and customization snapshots for the
 * same player.
 */
package lorvalin.compoundv.power;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.config.VSystemConfig;
import lorvalin.compoundv.customization.CompoundCustomizationNetworking;
import lorvalin.compoundv.passive.PassiveNetworking;
import lorvalin.compoundv.passive.PassiveRegistry;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Sends server-side power state to the client HUD.
 */
public final class PowerHudNetworking
{
    public static final class_2960 RESET_BARS_PACKET =
            TheBoysMod.id("reset_power_bars");

    public static final class_2960 ACTIVE_POWER_PACKET =
            TheBoysMod.id("active_power");

    public static final class_2960 IMMUNOBLOCKER_NOTICE_PACKET =
            TheBoysMod.id("immunoblocker_notice");

    /**
     * Notice type codes, written as the first value of the immunoblocker notice packet.
     */
    public static final int IMMUNOBLOCKER_APPLIED_NOTICE = 0;
    public static final int IMMUNOBLOCKER_EXPIRED_NOTICE = 1;

    private PowerHudNetworking()
    {
    }

    public static void sendResetBars(class_3222 player)
    {
        // The reset packet carries no payload; only its id matters.
        ServerPlayNetworking.send(player, RESET_BARS_PACKET, PacketByteBufs.empty());
    }

    public static void sendActivePower(class_3222 player)
    {
        class_2540 buffer = PacketByteBufs.create();

        Power activePower = PowerManager.getActivePower(player);

        // A presence flag comes before the id. The id is written only when a power is active, so
        // the reader must branch on the flag.
        buffer.writeBoolean(activePower != null);

        if (activePower != null)
        {
            buffer.method_10812(activePower.getId());
        }

        PlayerPowerData data = PowerManager.getData(player);

        buffer.method_10804(data.getTemporaryPowerTicks());

        // Toxicity section, in order: V amount from VSystemManager, total toxicity, the permanent
        // value stored in the data, then displayed temporary toxicity and its remaining ticks.
        buffer.writeDouble(VSystemManager.getVAmount(data));
        buffer.writeDouble(VSystemManager.getTotalToxicity(player));
        // Internal permanent V-Toxicity.
        buffer.writeDouble(data.getVToxicity());
        buffer.writeDouble(VSystemManager.getDisplayedTemporaryToxicity(player));
        buffer.method_10804(VSystemManager.getTemporaryToxicityTicksRemaining(player));

        VSystemConfig vSystem = VSystemConfig.current();
        GeneralConfig general = GeneralConfig.current();

        // Thresholds and the two enable flags are read from config on every send, so config
        // changes reach the client with the next snapshot.
        buffer.writeDouble(vSystem.weakenedEffectsThreshold);
        buffer.writeDouble(vSystem.disabledEffectsThreshold);
        buffer.writeDouble(vSystem.abilityPenaltyThreshold);
        buffer.writeDouble(vSystem.severePenaltyThreshold);
        buffer.writeDouble(vSystem.lethalToxicityThreshold);
        buffer.writeBoolean(general.enableVAmountSystem);
        buffer.writeBoolean(general.enableVToxicitySystem);

        ImmunoblockerState immunoblocker = data.getImmunoblockerState();
        buffer.writeDouble(immunoblocker.getStoredToxicity());
        buffer.writeDouble(immunoblocker.getStoredPermanentToxicity());
        buffer.writeDouble(immunoblocker.getStoredTemporaryToxicity());
        buffer.method_10804(immunoblocker.getProtectionTicks());
        // True only when protection is inactive but stored toxicity remains. Both values are read
        // from the same ImmunoblockerState instance.
        buffer.writeBoolean(!immunoblocker.isProtectionActive()
                && immunoblocker.hasStoredToxicity());

        buffer.writeDouble(data.getVAmount());
        buffer.method_10804(data.getTemporaryVSupplementTicks());
        buffer.writeBoolean(data.isPermanentlyEmpowered());
        buffer.method_10804(data.getEmpoweredTicks());
        buffer.method_10804(data.getPassiveTier(PassiveRegistry.EMPOWERED.id()));

        // These are three separate packets. The active power packet goes first, followed by the
        // passive snapshot and then the customization snapshot.
        ServerPlayNetworking.send(player, ACTIVE_POWER_PACKET, buffer);
        PassiveNetworking.sendSnapshot(player);
        CompoundCustomizationNetworking.sendSnapshot(player);
    }

    public static void sendImmunoblockerNotice(
            class_3222 player,
            int noticeType,
            double storedToxicity
    )
    {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(noticeType);
        // Negative stored toxicity is sent as 0.0, so -2.5 becomes 0.0. The notice type is written
        // as given, with no check against the two constants.
        buffer.writeDouble(Math.max(0.0, storedToxicity));

        ServerPlayNetworking.send(player, IMMUNOBLOCKER_NOTICE_PACKET, buffer);
    }
}
