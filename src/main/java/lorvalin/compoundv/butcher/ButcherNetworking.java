/*
 * Defines the channel ids for the butcher ability and connects incoming player input packets to
 * ButcherManager and ButcherSupportManager. Each receiver decodes its payload right away, then
 * queues the actual work on the server thread through server.execute. The three send helpers push
 * tendril counts, support state and rip progress back to a single player. Each receiver checks
 * UncontrolledActivationManager.isInputLocked before acting, so a locked player can still switch
 * things off but cannot start or steer them. The receivers only take effect after
 * registerServerReceivers has run.
 */
package lorvalin.compoundv.butcher;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

public final class ButcherNetworking
{
    /**
     * Six of these ids are handled by registerServerReceivers: active, retract, release, reel,
     * reel distance and support input. Tendril count, support state and rip state are only written
     * by the send helpers below.
     */
    public static final class_2960 ACTIVE_PACKET = TheBoysMod.id("butcher_active");
    public static final class_2960 RETRACT_PACKET = TheBoysMod.id("butcher_retract");
    public static final class_2960 RELEASE_PACKET = TheBoysMod.id("butcher_release");
    public static final class_2960 REEL_PACKET = TheBoysMod.id("butcher_reel");
    public static final class_2960 REEL_DISTANCE_PACKET = TheBoysMod.id("butcher_reel_distance");
    public static final class_2960 TENDRIL_COUNT_PACKET = TheBoysMod.id("butcher_tendril_count");
    public static final class_2960 SUPPORT_INPUT_PACKET = TheBoysMod.id("butcher_support_input");
    public static final class_2960 SUPPORT_STATE_PACKET = TheBoysMod.id("butcher_support_state");
    public static final class_2960 RIP_STATE_PACKET = TheBoysMod.id("butcher_rip_state");

    private ButcherNetworking()
    {
    }

    /**
     * Registers one receiver per incoming id. Payload fields are read in the receiver itself, and
     * only the decoded primitives are captured by the task passed to server.execute. Field order
     * must match whatever writes these packets.
     */
    public static void registerServerReceivers()
    {
        ServerPlayNetworking.registerGlobalReceiver(
            ACTIVE_PACKET,
            (server, player, handler, buffer, responseSender) ->
            {
                boolean active = buffer.readBoolean();
                server.execute(() -> {
                    // Turning the ability off is always accepted, while turning it on is refused
                    // when input is locked. For example, active=false on a locked player still
                    // reaches setActive, but active=true does not.
                    if (!active || !UncontrolledActivationManager.isInputLocked(player))
                    {
                        ButcherManager.setActive(player, active);
                    }
                });
            }
        );
        ServerPlayNetworking.registerGlobalReceiver(
                RETRACT_PACKET,
                (server, player, handler, buffer, responseSender) ->
                        server.execute(() -> {
                            // Retracting needs both unlocked input and the BUTCHER power. The
                            // other receivers here do not check the power.
                            if (!UncontrolledActivationManager.isInputLocked(player)
                                    && PowerAbilityAccess.has(player, ModPowers.BUTCHER))
                            {
                                ButcherManager.retractAll(player);
                            }
                        }));
        ServerPlayNetworking.registerGlobalReceiver(
                RELEASE_PACKET,
                (server, player, handler, buffer, responseSender) ->
                        server.execute(() -> {
                            if (!UncontrolledActivationManager.isInputLocked(player))
                            {
                                ButcherManager.releaseAimedTarget(player);
                            }
                        }));
        ServerPlayNetworking.registerGlobalReceiver(
            REEL_PACKET,
            (server, player, handler, buffer, responseSender) ->
            {
                boolean reeling = buffer.readBoolean();
                server.execute(() -> {
                    // This follows the same asymmetric rule as the active toggle: stopping a reel
                    // is always honoured, and starting one needs unlocked input.
                    if (!reeling || !UncontrolledActivationManager.isInputLocked(player))
                    {
                        ButcherManager.setReeling(player, reeling);
                    }
                });
            }
        );
        ServerPlayNetworking.registerGlobalReceiver(
            REEL_DISTANCE_PACKET,
            (server, player, handler, buffer, responseSender) ->
            {
                double amount = buffer.readDouble();
                server.execute(() -> {
                    if (!UncontrolledActivationManager.isInputLocked(player))
                    {
                        ButcherManager.adjustReelDistance(player, amount);
                    }
                });
            }
        );
        ServerPlayNetworking.registerGlobalReceiver(
                SUPPORT_INPUT_PACKET,
                (server, player, handler, buffer, responseSender) ->
                {
                    // Five fields are read in this order: three booleans, then forward and
                    // sideways as floats.
                    boolean jump = buffer.readBoolean();
                    boolean sneak = buffer.readBoolean();
                    boolean sprint = buffer.readBoolean();
                    float forward = buffer.readFloat();
                    float sideways = buffer.readFloat();
                    server.execute(() -> {
                        // The input is still forwarded while locked, but it is zeroed. This
                        // overwrites any held jump, sneak, sprint or movement with neutral values
                        // instead of leaving the last unlocked input in place.
                        boolean locked = UncontrolledActivationManager.isInputLocked(player);
                        ButcherSupportManager.setInput(player, !locked && jump, !locked && sneak,
                                !locked && sprint, locked ? 0.0f : forward, locked ? 0.0f : sideways);
                    });
                });
    }

    public static void sendTendrilCount(
        class_3222 player,
        int insideCount,
        int maximumCount,
        boolean controllableTendrils
    )
    {
        class_2540 buffer = PacketByteBufs.create();
        // The inside count is clamped to at least 0 and the maximum to at least 1. For example,
        // inputs (-2, 0) are sent as (0, 1), so the receiver never sees a zero maximum.
        buffer.method_10804(Math.max(0, insideCount));
        buffer.method_10804(Math.max(1, maximumCount));
        buffer.writeBoolean(controllableTendrils);
        ServerPlayNetworking.send(player, TENDRIL_COUNT_PACKET, buffer);
    }

    public static void sendSupportState(
            class_3222 player,
            boolean deployed,
            boolean traversing,
            boolean horizontalAllowed,
            boolean verticalAllowed
    )
    {
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeBoolean(deployed);
        buffer.writeBoolean(traversing);
        buffer.writeBoolean(horizontalAllowed);
        buffer.writeBoolean(verticalAllowed);
        ServerPlayNetworking.send(player, SUPPORT_STATE_PACKET, buffer);
    }

    public static void sendRipState(class_3222 player, boolean active, float progress)
    {
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeBoolean(active);
        // Progress is clamped into 0..1 before sending. For example, 1.3 is sent as 1.0 and -0.2
        // as 0.0.
        buffer.writeFloat(Math.max(0.0f, Math.min(1.0f, progress)));
        ServerPlayNetworking.send(player, RIP_STATE_PACKET, buffer);
    }
}
