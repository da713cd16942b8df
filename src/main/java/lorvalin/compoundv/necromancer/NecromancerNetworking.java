/*
 * Holds the necromancer channel ids for both directions, registers the server handlers for client
 * input and builds the outgoing packets. Each receiver decodes its whole payload immediately, then
 * hands a task to the server thread that calls NecromancerManager or
 * NecromancerSummonUtilityManager. Outgoing methods either send to one player or loop over the
 * players of the caster's world, building a separate buffer for each packet.
 */
package lorvalin.compoundv.necromancer;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.class_7923;

/**
 * Necromancer packet ids, the server receivers that hand client input to NecromancerManager and
 * NecromancerSummonUtilityManager, and the server-to-client senders. Each writer's field order is
 * the order the client reads.
 */
public final class NecromancerNetworking {
    // Client to server.
    public static final class_2960 SUMMON_PACKET = TheBoysMod.id("necromancer_summon");
    public static final class_2960 SUMMON_SOUL_PACKET = TheBoysMod.id("necromancer_summon_soul");
    public static final class_2960 ORBIFY_SOUL_PACKET = TheBoysMod.id("necromancer_orbify_soul");
    public static final class_2960 DELETE_SOUL_PACKET = TheBoysMod.id("necromancer_delete_soul");
    public static final class_2960 REORDER_SOUL_PACKET = TheBoysMod.id("necromancer_reorder_soul");
    public static final class_2960 RENAME_SOUL_PACKET = TheBoysMod.id("necromancer_rename_soul");
    public static final class_2960 CAPTURE_ECHO_PACKET = TheBoysMod.id("necromancer_capture_echo");
    public static final class_2960 COMMAND_MODE_PACKET = TheBoysMod.id("necromancer_command_mode");
    public static final class_2960 DISMISS_AIMED_PACKET = TheBoysMod.id("necromancer_dismiss_aimed");
    public static final class_2960 DISMISS_ALL_PACKET = TheBoysMod.id("necromancer_dismiss_all");
    public static final class_2960 UTILITY_INPUT_PACKET = TheBoysMod.id("necromancer_utility_input");
    public static final class_2960 UTILITY_DISMOUNT_PACKET = TheBoysMod.id("necromancer_utility_dismount");
    // Server to client.
    public static final class_2960 ECHO_SPAWN_PACKET = TheBoysMod.id("necromancer_echo_spawn");
    public static final class_2960 ECHO_REMOVE_PACKET = TheBoysMod.id("necromancer_echo_remove");
    public static final class_2960 ECHO_CAPTURE_START_PACKET = TheBoysMod.id("necromancer_echo_capture_start");
    public static final class_2960 SOUL_SYNC_PACKET = TheBoysMod.id("necromancer_soul_sync");
    public static final class_2960 ENERGY_PACKET = TheBoysMod.id("necromancer_energy");
    public static final class_2960 BOSS_SUMMON_START_PACKET = TheBoysMod.id("necromancer_boss_summon_start");
    public static final class_2960 BOSS_SUMMON_END_PACKET = TheBoysMod.id("necromancer_boss_summon_end");
    public static final class_2960 SUMMON_VISUAL_PACKET = TheBoysMod.id("necromancer_summon_visual");
    public static final class_2960 ACTION_VISUAL_PACKET = TheBoysMod.id("necromancer_action_visual");
    public static final class_2960 UTILITY_STATE_PACKET = TheBoysMod.id("necromancer_utility_state");
    public static final class_2960 PHANTOM_POSITION_PACKET = TheBoysMod.id("necromancer_phantom_position");

    /**
     * Only static members; never instantiated.
     */
    private NecromancerNetworking() {
    }

    /**
     * Every field is read on the network thread; only the decoded values reach server.execute.
     * Ability inputs (summons, echo capture, command mode, dismissals) are dropped while the
     * player's input is locked; soul list edits and summon riding input are not. DISMISS_AIMED
     * goes to captureNearbyEchoes, which dismisses an aimed own summon and otherwise collects the
     * echoes around the player.
     */
    public static void registerServerReceivers() {
        // The lock is checked inside the task, on the server thread, so it reflects the player's
        // state when the summon actually runs.
        ServerPlayNetworking.registerGlobalReceiver(SUMMON_PACKET, (server, player, handler, buffer, sender) -> {
            // The enum is read as a VarInt ordinal, so client and server must list
            // NecromancerCategory constants in the same order. An ordinal outside the enum throws
            // while decoding, and no task is scheduled.
            NecromancerCategory category = buffer.method_10818(NecromancerCategory.class);
            server.execute(() -> {
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    NecromancerManager.summonCategory(player, category);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(SUMMON_SOUL_PACKET, (server, player, handler, buffer, sender) -> {
            NecromancerCategory category = buffer.method_10818(NecromancerCategory.class);
            // The category is read before the UUID, matching the order the client writes them; the
            // same pair prefixes every soul packet.
            UUID soulId = buffer.method_10790();
            server.execute(() -> {
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    NecromancerManager.summonSoul(player, category, soulId);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(ORBIFY_SOUL_PACKET, (server, player, handler, buffer, sender) -> {
            NecromancerCategory category = buffer.method_10818(NecromancerCategory.class);
            UUID soulId = buffer.method_10790();
            server.execute(() -> NecromancerManager.orbifySoul(player, category, soulId));
        });
        ServerPlayNetworking.registerGlobalReceiver(DELETE_SOUL_PACKET, (server, player, handler, buffer, sender) -> {
            NecromancerCategory category = buffer.method_10818(NecromancerCategory.class);
            UUID soulId = buffer.method_10790();
            server.execute(() -> NecromancerManager.deleteSoul(player, category, soulId));
        });
        ServerPlayNetworking.registerGlobalReceiver(REORDER_SOUL_PACKET, (server, player, handler, buffer, sender) -> {
            NecromancerCategory category = buffer.method_10818(NecromancerCategory.class);
            UUID soulId = buffer.method_10790();
            // The direction is a plain four-byte int and is passed on as read; this handler gives
            // no meaning to its sign or size.
            int direction = buffer.readInt();
            server.execute(() -> NecromancerManager.reorderSoul(player, category, soulId, direction));
        });
        ServerPlayNetworking.registerGlobalReceiver(RENAME_SOUL_PACKET, (server, player, handler, buffer, sender) -> {
            NecromancerCategory category = buffer.method_10818(NecromancerCategory.class);
            UUID soulId = buffer.method_10790();
            // readString uses the default maximum of 32767 characters; a longer name throws while
            // decoding.
            String name = buffer.method_19772();
            server.execute(() -> NecromancerManager.renameSoul(player, category, soulId, name));
        });
        ServerPlayNetworking.registerGlobalReceiver(CAPTURE_ECHO_PACKET, (server, player, handler, buffer, sender) -> {
            // The echo is named by the same VarInt id the server sends in sendEcho and removeEcho.
            int echoId = buffer.method_10816();
            server.execute(() -> {
                if (!UncontrolledActivationManager.isInputLocked(player)) {
                    NecromancerManager.captureEcho(player, echoId);
                }
            });
        });
        // This packet has no payload, so the buffer is never read. The same holds for both dismiss
        // packets and UTILITY_DISMOUNT.
        ServerPlayNetworking.registerGlobalReceiver(COMMAND_MODE_PACKET, (server, player, handler, buffer, sender) ->
                server.execute(() -> {
                    if (!UncontrolledActivationManager.isInputLocked(player)) {
                        NecromancerManager.handleCommandModeKey(player);
                    }
                }));
        ServerPlayNetworking.registerGlobalReceiver(DISMISS_AIMED_PACKET, (server, player, handler, buffer, sender) ->
                server.execute(() -> {
                    if (!UncontrolledActivationManager.isInputLocked(player)) {
                        NecromancerManager.captureNearbyEchoes(player);
                    }
                }));
        ServerPlayNetworking.registerGlobalReceiver(DISMISS_ALL_PACKET, (server, player, handler, buffer, sender) ->
                server.execute(() -> {
                    if (!UncontrolledActivationManager.isInputLocked(player)) {
                        NecromancerManager.dismissAllSummons(player);
                    }
                }));
        // The fields are read in a fixed order: forward and sideways floats, then the jump, sneak
        // and sprint flags.
        ServerPlayNetworking.registerGlobalReceiver(UTILITY_INPUT_PACKET, (server, player, handler, buffer, sender) -> {
            float forward = buffer.readFloat();
            float sideways = buffer.readFloat();
            boolean jumping = buffer.readBoolean();
            boolean sneaking = buffer.readBoolean();
            boolean sprinting = buffer.readBoolean();
            // The movement values reach updateInput as received; nothing here clamps them.
            server.execute(() -> NecromancerSummonUtilityManager.updateInput(
                    player, forward, sideways, jumping, sneaking, sprinting));
        });
        ServerPlayNetworking.registerGlobalReceiver(UTILITY_DISMOUNT_PACKET, (server, player, handler, buffer, sender) ->
                server.execute(() -> NecromancerSummonUtilityManager.requestDismount(player)));
    }

    public static void sendEcho(class_3222 viewer, int echoId, class_1299<?> type, class_243 position,
                                int lifetimeTicks, int slimeSize) {
        class_2540 buffer = PacketByteBufs.create();
        // The client reads, in order: a VarInt echo id, the entity type identifier, x, y and z as
        // doubles, a VarInt lifetime, and the slime size as a fixed four-byte int.
        buffer.method_10804(echoId);
        // The type is sent as its identifier from the entity type registry, not as a raw numeric
        // id.
        buffer.method_10812(class_7923.field_41177.method_10221(type));
        buffer.writeDouble(position.field_1352);
        buffer.writeDouble(position.field_1351);
        buffer.writeDouble(position.field_1350);
        buffer.method_10804(lifetimeTicks);
        buffer.writeInt(slimeSize);
        ServerPlayNetworking.send(viewer, ECHO_SPAWN_PACKET, buffer);
    }

    public static void removeEcho(class_3222 viewer, int echoId) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(echoId);
        ServerPlayNetworking.send(viewer, ECHO_REMOVE_PACKET, buffer);
    }

    public static void startEchoCapture(class_3222 viewer, int echoId, int shrinkTicks) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(echoId);
        // The echo id comes first, then the shrink duration in ticks, both as VarInts.
        buffer.method_10804(shrinkTicks);
        ServerPlayNetworking.send(viewer, ECHO_CAPTURE_START_PACKET, buffer);
    }

    /**
     * Sends the whole soul map; the client replaces its copy, so a category left out arrives
     * empty. A soul's name is preceded by a presence flag.
     */
    public static void syncSouls(class_3222 player, Map<NecromancerCategory, List<NecromancerSoul>> souls) {
        class_2540 buffer = PacketByteBufs.create();
        // The entry count comes first so the client knows how many categories follow. Each entry
        // carries the category ordinal, its soul count, then for each soul its UUID, type
        // identifier, name flag, optional name and int slime size. Map iteration order sets the
        // category order on the wire.
        buffer.method_10804(souls.size());
        for (Map.Entry<NecromancerCategory, List<NecromancerSoul>> entry : souls.entrySet()) {
            buffer.method_10817(entry.getKey());
            buffer.method_10804(entry.getValue().size());
            for (NecromancerSoul soul : entry.getValue()) {
                buffer.method_10797(soul.getSoulId());
                buffer.method_10812(soul.getEntityType());
                // The flag tells the client whether a string follows, so a soul without a custom
                // name adds only one byte.
                buffer.writeBoolean(soul.getCustomName() != null);
                if (soul.getCustomName() != null) {
                    buffer.method_10814(soul.getCustomName());
                }
                buffer.writeInt(soul.getSlimeSize());
            }
        }
        ServerPlayNetworking.send(player, SOUL_SYNC_PACKET, buffer);
    }

    public static void sendEnergy(class_3222 player, float current, float maximum) {
        class_2540 buffer = PacketByteBufs.create();
        // Current energy is written before the maximum; no relation between the two is enforced
        // here.
        buffer.writeFloat(current);
        buffer.writeFloat(maximum);
        ServerPlayNetworking.send(player, ENERGY_PACKET, buffer);
    }

    /**
     * The boss ritual and action broadcasts go to every player in the caster's world, the caster
     * included, and name the caster by entity id.
     */
    public static void broadcastBossSummonStart(class_3222 player) {
        broadcastEntityId(player, BOSS_SUMMON_START_PACKET);
    }

    public static void broadcastBossSummonEnd(class_3222 player) {
        broadcastEntityId(player, BOSS_SUMMON_END_PACKET);
    }

    /**
     * Sent to one viewer only. The entity UUID and active flag come before the owner flag, and a
     * null owner writes no UUID after it.
     */
    public static void sendSummonVisual(class_3222 viewer, UUID entityUuid, UUID ownerUuid, boolean active) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(entityUuid);
        buffer.writeBoolean(active);
        buffer.writeBoolean(ownerUuid != null);
        if (ownerUuid != null) {
            buffer.method_10797(ownerUuid);
        }
        ServerPlayNetworking.send(viewer, SUMMON_VISUAL_PACKET, buffer);
    }

    public static void broadcastAction(class_3222 player, NecromancerAction action, boolean active) {
        // A new buffer is built for each recipient, so no two packets share one buffer.
        for (class_3222 target : player.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            // The caster is named by its network entity id as a VarInt, followed by the action's
            // ordinal and the active flag.
            buffer.method_10804(player.method_5628());
            buffer.method_10817(action);
            buffer.writeBoolean(active);
            ServerPlayNetworking.send(target, ACTION_VISUAL_PACKET, buffer);
        }
    }

    /**
     * A null summon (mode NONE) tells clients the owner has no utility summon; otherwise its UUID
     * and entity id follow the presence flag.
     */
    public static void broadcastUtilityState(class_3222 player, NecromancerSummonUtilityMode mode, class_1308 summon) {
        for (class_3222 target : player.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            // Unlike the other broadcasts, this one names the owner by UUID rather than by entity
            // id, followed by the mode's ordinal.
            buffer.method_10797(player.method_5667());
            buffer.method_10817(mode);
            buffer.writeBoolean(summon != null);
            if (summon != null) {
                buffer.method_10797(summon.method_5667());
                buffer.method_10804(summon.method_5628());
            }
            ServerPlayNetworking.send(target, UTILITY_STATE_PACKET, buffer);
        }
    }

    public static void broadcastPhantomPosition(class_3222 player, class_1308 phantom, class_243 position,
                                                float yaw, float pitch) {
        for (class_3222 target : player.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            // Caster and phantom entity ids come first as VarInts, then the position as three
            // doubles, then yaw and pitch as floats.
            buffer.method_10804(player.method_5628());
            buffer.method_10804(phantom.method_5628());
            buffer.writeDouble(position.field_1352);
            buffer.writeDouble(position.field_1351);
            buffer.writeDouble(position.field_1350);
            buffer.writeFloat(yaw);
            buffer.writeFloat(pitch);
            ServerPlayNetworking.send(target, PHANTOM_POSITION_PACKET, buffer);
        }
    }

    /**
     * Shared by the boss start and end broadcasts. The payload is only the caster's VarInt entity
     * id, so the channel alone tells the client which event it is.
     */
    private static void broadcastEntityId(class_3222 player, class_2960 channel) {
        for (class_3222 target : player.method_51469().method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(player.method_5628());
            ServerPlayNetworking.send(target, channel, buffer);
        }
    }
}
