/*
 * Defines the shifter channel ids and moves data both ways. Client requests are decoded in their
 * handlers and handed to ShifterManager on the server thread. Server state (the whole library, the
 * active disguise timer, and appearance transitions for players and mobs) is serialized for one
 * player or for everyone tracking an entity. Every appearance packet is built by one private
 * encoder, so the player and mob paths share one wire layout.
 */
package lorvalin.compoundv.shifter;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.PowerManager;

import java.util.LinkedHashSet;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.PlayerLookup;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1308;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/** Synchronizes the shifter library, disguise timers and appearance transitions. */
public final class ShifterNetworking {
    /**
     * Only the five request ids get receivers here; the sync and open ids are only sent from this
     * class.
     */
    public static final class_2960 LIBRARY_REQUEST = TheBoysMod.id("shifter_library_request");
    public static final class_2960 LIBRARY_SYNC = TheBoysMod.id("shifter_library_sync");
    public static final class_2960 OPEN_LIBRARY = TheBoysMod.id("shifter_open_library");
    public static final class_2960 MORPH_REQUEST = TheBoysMod.id("shifter_morph_request");
    public static final class_2960 CLEAR_REQUEST = TheBoysMod.id("shifter_clear_request");
    public static final class_2960 DELETE_REQUEST = TheBoysMod.id("shifter_delete_request");
    public static final class_2960 REORDER_REQUEST = TheBoysMod.id("shifter_reorder_request");
    public static final class_2960 APPEARANCE_SYNC = TheBoysMod.id("shifter_appearance_sync");
    public static final class_2960 TIMER_SYNC = TheBoysMod.id("shifter_timer_sync");

    private ShifterNetworking() {
    }

    /** Binds the network interface to the server logic. */
    public static void registerServerReceivers() {
        // Payload fields are read inside each handler, before server.execute, so the deferred task
        // captures plain values rather than the buffer; the ShifterManager call itself runs on the
        // server thread.
        ServerPlayNetworking.registerGlobalReceiver(LIBRARY_REQUEST,
                (server, player, handler, buffer, response) -> server.execute(() -> ShifterManager.openLibrary(player)));
        ServerPlayNetworking.registerGlobalReceiver(MORPH_REQUEST, (server, player, handler, buffer, response) -> {
            UUID entryId = buffer.method_10790();
            server.execute(() -> ShifterManager.requestMorph(player, entryId));
        });
        ServerPlayNetworking.registerGlobalReceiver(CLEAR_REQUEST,
                (server, player, handler, buffer, response) -> server.execute(() -> ShifterManager.requestClear(player)));
        ServerPlayNetworking.registerGlobalReceiver(DELETE_REQUEST, (server, player, handler, buffer, response) -> {
            UUID entryId = buffer.method_10790();
            server.execute(() -> ShifterManager.delete(player, entryId));
        });
        ServerPlayNetworking.registerGlobalReceiver(REORDER_REQUEST, (server, player, handler, buffer, response) -> {
            UUID entryId = buffer.method_10790();
            // Direction is one signed byte, so a client can send anything from -128 to 127; it is
            // passed on unchanged.
            int direction = buffer.readByte();
            server.execute(() -> ShifterManager.reorder(player, entryId, direction));
        });
    }

    /** Replaces the complete transmitted library. */
    public static void syncLibrary(class_3222 player) {
        class_2540 buffer = PacketByteBufs.create();
        // The whole shifter data is written as one NBT payload, so the client replaces its copy
        // instead of applying changes.
        buffer.method_10794(PowerManager.getData(player).getShifterData().writeNbt());
        ServerPlayNetworking.send(player, LIBRARY_SYNC, buffer);
    }

    /** Synchronizes the library and then tells the client to open its screen. */
    public static void openLibrary(class_3222 player) {
        // The sync goes out before the open packet so the screen opens with current data.
        syncLibrary(player);
        ServerPlayNetworking.send(player, OPEN_LIBRARY, PacketByteBufs.empty());
    }

    /** Reports the currently active disguise and its remaining ticks. */
    public static void syncTimer(class_3222 player, ShifterDisguise active) {
        class_2540 buffer = PacketByteBufs.create();
        // The presence flag tells the client whether an entry id and tick count follow; with no
        // disguise the packet is a single false.
        buffer.writeBoolean(active != null);
        if (active != null) {
            buffer.method_10797(active.entryId());
            buffer.method_10804(active.remainingTicks());
        }
        ServerPlayNetworking.send(player, TIMER_SYNC, buffer);
    }

    /** Sends the owner's appearance to the owner and every player tracking them. */
    public static void broadcastAppearance(
            class_3222 owner,
            ShifterManager.Transition transition
    ) {
        ShifterDisguise active = PowerManager.getData(owner).getShifterData().active();
        // The set drops a duplicate if the tracking result already contains the owner, so the
        // owner gets exactly one packet.
        LinkedHashSet<class_3222> viewers = new LinkedHashSet<>(PlayerLookup.tracking(owner));
        viewers.add(owner);
        for (class_3222 viewer : viewers) {
            sendAppearance(viewer, owner, active, transition);
        }
    }

    public static void sendAppearance(
            class_3222 viewer,
            class_3222 owner,
            ShifterDisguise active,
            ShifterManager.Transition transition
    ) {
        // The target is looked up in the owner's own library by the transition's target id; with
        // no transition or no target id it stays null.
        ShifterDisguise target = transition != null && transition.targetId() != null
                ? PowerManager.getData(owner).getShifterData().find(transition.targetId())
                : null;
        // Clamping at zero means an expired transition sends 0 rather than a negative count.
        int remainingTicks = transition == null
                ? 0
                : Math.max(0, transition.remainingTicks(owner.method_51469().method_8510()));
        // A transition always gets the fixed duration 60; without one the duration is 0, which
        // leaves the transition block out of the packet.
        sendAppearance(
                viewer,
                owner.method_5667(),
                active,
                target,
                remainingTicks,
                transition == null ? 0 : 60
        );
    }

    /**
     * Mobs send only to tracking players. Here the transition block depends on whether a target is
     * given, not on remainingTicks, so a null target with ticks left sends no transition.
     */
    public static void broadcastMobAppearance(
            class_1308 owner,
            ShifterDisguise active,
            ShifterDisguise target,
            int remainingTicks
    ) {
        for (class_3222 viewer : PlayerLookup.tracking(owner)) {
            sendAppearance(viewer, owner.method_5667(), active, target, remainingTicks,
                    target == null ? 0 : 60);
        }
    }

    /**
     * Same encoding as the broadcast, but for a single viewer.
     */
    public static void sendMobAppearance(
            class_3222 viewer,
            class_1308 owner,
            ShifterDisguise active,
            ShifterDisguise target,
            int remainingTicks
    ) {
        sendAppearance(viewer, owner.method_5667(), active, target, remainingTicks,
                target == null ? 0 : 60);
    }

    /**
     * Layout: owner id, active flag [+ active NBT], transition flag [+ target flag [+ target NBT],
     * remaining ticks, duration]. Example: active set, target null, 40 ticks left, duration 60
     * gives id, true, NBT, true, false, 40, 60.
     */
    private static void sendAppearance(
            class_3222 viewer,
            UUID ownerId,
            ShifterDisguise active,
            ShifterDisguise target,
            int remainingTicks,
            int duration
    ) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(ownerId);
        buffer.writeBoolean(active != null);
        if (active != null) {
            buffer.method_10794(active.writeNbt());
        }
        buffer.writeBoolean(duration > 0);
        if (duration > 0) {
            buffer.writeBoolean(target != null);
            if (target != null) {
                buffer.method_10794(target.writeNbt());
            }
            // Clamped again because the mob paths pass remainingTicks through unchecked.
            buffer.method_10804(Math.max(0, remainingTicks));
            buffer.method_10804(duration);
        }
        ServerPlayNetworking.send(viewer, APPEARANCE_SYNC, buffer);
    }
}
