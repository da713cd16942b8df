/*
 * Registers the server handlers for the blood abilities' input and cancel packets, and writes
 * ability state, visuals and blood spill data back out to clients. Each input handler reads its
 * held flag from the buffer right away, then uses server.execute to call the ability manager on
 * the server thread. Each outgoing method builds its own buffer; broadcasts build one per player
 * in the given world, while owner-state packets go only to the acting player. The order in which
 * each writer puts its fields is the wire format the receiving side must read back, and the
 * package-private test hooks round-trip a spill through that same format.
 */
package lorvalin.compoundv.blood;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.laser.LaserImpactType;
import lorvalin.compoundv.power.UncontrolledActivationManager;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/**
 * Networking for the blood abilities.
 *
 * <p>Receives client input and cancel packets and sends ability state, visuals
 * and blood spill updates to players.
 */
public final class BloodManipulationNetworking {
    /**
     * Caps both spill records and removal ids per packet, and longer lists are split into chunks
     * of this size; for example, 5000 removal ids go out as packets of 2048, 2048 and 904.
     */
    private static final int MAX_BLOOD_SPILLS_PER_PACKET = 2048;
    /**
     * Seven of these channels get receivers below: input and cancel for tendril, shard and
     * explosion, and input only for piercing. The rest are only sent to clients.
     */
    public static final class_2960 INPUT_PACKET = TheBoysMod.id("blood_tendril_input");
    public static final class_2960 CANCEL_PACKET = TheBoysMod.id("blood_tendril_cancel");
    public static final class_2960 RESERVE_PACKET = TheBoysMod.id("blood_reserve");
    public static final class_2960 TENDRIL_STATE_PACKET = TheBoysMod.id("blood_tendril_state");
    public static final class_2960 TENDRIL_RIP_STATE_PACKET = TheBoysMod.id("blood_tendril_rip_state");
    public static final class_2960 SHARD_INPUT_PACKET = TheBoysMod.id("blood_shard_input");
    public static final class_2960 SHARD_CANCEL_PACKET = TheBoysMod.id("blood_shard_cancel");
    public static final class_2960 SHARD_STATE_PACKET = TheBoysMod.id("blood_shard_state");
    public static final class_2960 EXPLOSION_INPUT_PACKET = TheBoysMod.id("blood_explosion_input");
    public static final class_2960 EXPLOSION_CANCEL_PACKET = TheBoysMod.id("blood_explosion_cancel");
    public static final class_2960 EXPLOSION_OWNER_STATE_PACKET = TheBoysMod.id("blood_explosion_owner_state");
    public static final class_2960 EXPLOSION_VISUAL_PACKET = TheBoysMod.id("blood_explosion_visual");
    public static final class_2960 EXPLOSION_WARNING_PACKET = TheBoysMod.id("blood_explosion_warning");
    public static final class_2960 PIERCING_INPUT_PACKET = TheBoysMod.id("blood_piercing_input");
    public static final class_2960 PIERCING_OWNER_STATE_PACKET = TheBoysMod.id("blood_piercing_owner_state");
    public static final class_2960 PIERCING_VISUAL_PACKET = TheBoysMod.id("blood_piercing_visual");
    public static final class_2960 BLOOD_SPILL_SYNC_PACKET = TheBoysMod.id("blood_spill_sync");
    public static final class_2960 BLOOD_SPILL_REMOVE_PACKET = TheBoysMod.id("blood_spill_remove");

    private BloodManipulationNetworking() {}

    /**
     * Registers all seven receivers. Each input handler reads the boolean before server.execute,
     * so the deferred task captures a plain value rather than touching the buffer later.
     */
    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(INPUT_PACKET, (server, player, handler, buf, responseSender) -> {
            boolean held = buf.readBoolean();
            server.execute(() -> {
                // Presses are ignored while input is locked; releases always pass through.
                if (!held || !UncontrolledActivationManager.isInputLocked(player)) {
                    BloodManipulationManager.setAbilityInput(player, held);
                }
            });
        });
        // Cancel packets carry no payload and are not gated by the input lock, so a cancel still
        // reaches the manager while input is locked.
        ServerPlayNetworking.registerGlobalReceiver(CANCEL_PACKET, (server, player, handler, buf, responseSender) ->
                server.execute(() -> BloodManipulationManager.dissolveForAbilitySwitch(player)));
        // Same lock rule as tendril input: a press during an input lock is dropped, but a release
        // always reaches the shard manager, so a held input can still end.
        ServerPlayNetworking.registerGlobalReceiver(SHARD_INPUT_PACKET, (server, player, handler, buf, responseSender) -> {
            boolean held = buf.readBoolean();
            server.execute(() -> {
                if (!held || !UncontrolledActivationManager.isInputLocked(player)) {
                    BloodShardManager.setAbilityInput(player, held);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(SHARD_CANCEL_PACKET, (server, player, handler, buf, responseSender) ->
                server.execute(() -> BloodShardManager.cancel(player)));
        ServerPlayNetworking.registerGlobalReceiver(EXPLOSION_INPUT_PACKET, (server, player, handler, buf, responseSender) -> {
            boolean held = buf.readBoolean();
            server.execute(() -> {
                if (!held || !UncontrolledActivationManager.isInputLocked(player)) {
                    BloodExplosionManager.setAbilityInput(player, held);
                }
            });
        });
        ServerPlayNetworking.registerGlobalReceiver(EXPLOSION_CANCEL_PACKET, (server, player, handler, buf, responseSender) ->
                server.execute(() -> BloodExplosionManager.cancelActive(player)));
        ServerPlayNetworking.registerGlobalReceiver(PIERCING_INPUT_PACKET, (server, player, handler, buf, responseSender) -> {
            boolean held = buf.readBoolean();
            server.execute(() -> {
                if (!held || !UncontrolledActivationManager.isInputLocked(player)) {
                    BloodPiercingManager.setAbilityInput(player, held);
                }
            });
        });
    }

    /**
     * Writes the stored amount followed by the constant 200.0, so the receiver must read exactly
     * two doubles, in that order.
     */
    public static void sendReserve(class_3222 player, double stored) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeDouble(stored);
        buf.writeDouble(200.0);
        ServerPlayNetworking.send(player, RESERVE_PACKET, buf);
    }

    public static void sendTendrilState(class_3222 player, boolean active) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(active);
        ServerPlayNetworking.send(player, TENDRIL_STATE_PACKET, buf);
    }

    /** Owner-only state for the rip animation; progress is clamped to [0, 1]. */
    public static void sendTendrilRipState(class_3222 player, boolean active, float progress) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(active);
        buf.writeFloat(Math.max(0f, Math.min(1f, progress)));
        ServerPlayNetworking.send(player, TENDRIL_RIP_STATE_PACKET, buf);
    }

    /**
     * The state goes out as its ordinal in a single byte, so reordering the enum constants changes
     * what clients decode. The projectile count is floored at 0, and the shard cap is read from
     * the current config on every send.
     */
    public static void sendShardState(class_3222 player, BloodShardAbilityState state, int projectileCount) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(state.ordinal());
        buf.method_10804(Math.max(0, projectileCount));
        buf.method_10804(BloodManipulationConfig.current().shardCap);
        ServerPlayNetworking.send(player, SHARD_STATE_PACKET, buf);
    }

    /**
     * Owner-only explosion state: a state byte, the target id as a fixed-width int, lock progress
     * clamped to [0, 1], then the two tick counters, each floored at 0.
     */
    public static void sendExplosionOwnerState(class_3222 player, BloodExplosionAbilityState state,
            int targetId, float locked, int tapTicks, int concentrateTicks) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeByte(state.ordinal());
        buf.writeInt(targetId);
        buf.writeFloat(Math.max(0f, Math.min(1f, locked)));
        buf.method_10804(Math.max(0, tapTicks));
        buf.method_10804(Math.max(0, concentrateTicks));
        ServerPlayNetworking.send(player, EXPLOSION_OWNER_STATE_PACKET, buf);
    }

    /**
     * Takes the world and the entity id from the source player and delegates to the world-based
     * overload.
     */
    public static void broadcastExplosionVisual(class_3222 source, int targetId, float locked,
            BloodExplosionAbilityState state) {
        broadcastExplosionVisual(source.method_51469(), source.method_5628(), targetId, locked, state);
    }

    public static void broadcastExplosionVisual(class_3218 world, int sourceId,
            int targetId, float locked, BloodExplosionAbilityState state) {
        // Every player in the world gets the packet, including the source player, and a fresh
        // buffer is built for each one.
        for (class_3222 viewer : world.method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            // The field order differs from the owner-state packet: source id, then target id, lock
            // progress, and the state byte last.
            buf.method_10804(sourceId);
            buf.writeInt(targetId);
            buf.writeFloat(Math.max(0f, Math.min(1f, locked)));
            buf.writeByte(state.ordinal());
            ServerPlayNetworking.send(viewer, EXPLOSION_VISUAL_PACKET, buf);
        }
    }

    public static void sendExplosionWarning(class_3218 world, int sourceId,
            int targetId, float intensity, boolean active) {
        // Sent only when the entity looked up by targetId in this world is a player; a non-player
        // target or an unknown id sends nothing. Here active is written before intensity.
        if (world.method_8469(targetId) instanceof class_3222 player) {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10804(sourceId);
            buf.writeBoolean(active);
            buf.writeFloat(Math.max(0f, Math.min(1f, intensity)));
            ServerPlayNetworking.send(player, EXPLOSION_WARNING_PACKET, buf);
        }
    }

    /**
     * Also writes the configured piercing mouse multiplier, so every owner-state update carries
     * the server's current value.
     */
    public static void sendPiercingOwnerState(class_3222 player, BloodPiercingAbilityState state,
            float compression, boolean awaitingRelease) {
        class_2540 buffer = PacketByteBufs.create();
        BloodManipulationConfig c = BloodManipulationConfig.current();
        buffer.writeByte(state.ordinal());
        buffer.writeFloat(Math.max(0f, Math.min(1f, compression)));
        buffer.writeDouble(c.piercingBloodMouseMultiplier);
        buffer.writeBoolean(awaitingRelease);
        ServerPlayNetworking.send(player, PIERCING_OWNER_STATE_PACKET, buffer);
    }

    /**
     * Every overload ends in the class_1309 version that takes both a path and reserveFeed.
     * Overloads without a path send start and end as a two-point path, and overloads without
     * reserveFeed send false.
     */
    public static void broadcastPiercingVisual(class_3222 player, BloodPiercingAbilityState state,
            float compression, class_243 start, class_243 end, long seed, LaserImpactType impact) {
        broadcastPiercingVisual(player, state, compression, start, end, List.of(start, end), seed, impact, false);
    }

    public static void broadcastPiercingVisual(class_3222 player, BloodPiercingAbilityState state,
            float compression, class_243 start, class_243 end, long seed, LaserImpactType impact,
            boolean reserveFeed) {
        broadcastPiercingVisual(player, state, compression, start, end, List.of(start, end), seed, impact, reserveFeed);
    }

    public static void broadcastPiercingVisual(class_3222 player, BloodPiercingAbilityState state,
            float compression, class_243 start, class_243 end, List<class_243> path, long seed, LaserImpactType impact) {
        broadcastPiercingVisual(player, state, compression, start, end, path, seed, impact, false);
    }

    public static void broadcastPiercingVisual(class_3222 player, BloodPiercingAbilityState state,
            float compression, class_243 start, class_243 end, List<class_243> path, long seed, LaserImpactType impact,
            boolean reserveFeed) {
        // The cast selects the class_1309 overload; without it, this call would resolve to this
        // same method and recurse without end.
        broadcastPiercingVisual((class_1309) player, state, compression, start, end, path, seed, impact,
                reserveFeed);
    }

    public static void broadcastPiercingVisual(class_1309 source, BloodPiercingAbilityState state,
            float compression, class_243 start, class_243 end, long seed, LaserImpactType impact) {
        broadcastPiercingVisual(source, state, compression, start, end, List.of(start, end), seed, impact, false);
    }

    public static void broadcastPiercingVisual(class_1309 source, BloodPiercingAbilityState state,
            float compression, class_243 start, class_243 end, long seed, LaserImpactType impact, boolean reserveFeed) {
        broadcastPiercingVisual(source, state, compression, start, end, List.of(start, end), seed, impact, reserveFeed);
    }

    public static void broadcastPiercingVisual(class_1309 source, BloodPiercingAbilityState state,
            float compression, class_243 start, class_243 end, List<class_243> path, long seed, LaserImpactType impact,
            boolean reserveFeed) {
        // Returns without sending when the source is not in a server world, since only a server
        // world is asked for players here.
        if (!(source.method_37908() instanceof class_3218 world)) return;
        for (class_3222 viewer : world.method_18456()) {
            class_2540 buf = PacketByteBufs.create();
            buf.method_10804(source.method_5628());
            buf.writeByte(state.ordinal());
            buf.writeFloat(Math.max(0f, Math.min(1f, compression)));
            writeVec(buf, start);
            writeVec(buf, end);
            buf.writeLong(seed);
            buf.writeByte(impact.ordinal());
            // The config is read again on each pass through the loop, and its beam radius and orb
            // placement values travel in every visual packet.
            BloodManipulationConfig c = BloodManipulationConfig.current();
            buf.writeDouble(c.piercingBloodBeamRadius);
            buf.writeDouble(c.piercingBloodOrbForwardOffset);
            buf.writeDouble(c.piercingBloodOrbHeightFraction);
            buf.writeBoolean(reserveFeed);
            // Path points are sent relative to the start, at most 64 of them.
            int n = Math.min(64, path == null ? 0 : path.size());
            buf.method_10804(n);
            for (int i = 0; i < n; i++) {
                // Because start is subtracted from each point, the default two-point path goes out
                // as (0,0,0) followed by end minus start. For example, start (10,64,5) and end
                // (20,64,5) become (0,0,0) and (10,0,0). Each coordinate is narrowed to float.
                class_243 point = path.get(i).method_1020(start);
                buf.writeFloat((float) point.field_1352);
                buf.writeFloat((float) point.field_1351);
                buf.writeFloat((float) point.field_1350);
            }
            ServerPlayNetworking.send(viewer, PIERCING_VISUAL_PACKET, buf);
        }
    }

    public static void broadcastBloodSpills(class_3218 world, boolean replace,
            List<BloodSpillSnapshot> spills) {
        // An empty update without replace is skipped entirely, while an empty replace still goes
        // to every viewer.
        if (spills.isEmpty() && !replace) return;
        for (class_3222 viewer : world.method_18456()) sendBloodSpills(viewer, replace, spills);
    }

    public static void sendBloodSpills(class_3222 viewer, boolean replace,
            List<BloodSpillSnapshot> spills) {
        if (spills.isEmpty()) {
            // An empty replace still sends one packet with the replace flag and a count of zero.
            if (replace) sendBloodSpillChunk(viewer, true, spills, 0, 0);
            return;
        }
        // At most 16384 spills are sent and the rest are dropped, which allows up to eight chunks.
        // Only the first chunk carries the replace flag. For example, 3000 spills with replace
        // give a first packet of 2048 marked replace and a second packet of 952 that is not.
        int total = Math.min(16384, spills.size());
        for (int offset = 0; offset < total; offset += MAX_BLOOD_SPILLS_PER_PACKET) {
            int count = Math.min(MAX_BLOOD_SPILLS_PER_PACKET, total - offset);
            sendBloodSpillChunk(viewer, replace && offset == 0, spills, offset, count);
        }
    }

    private static void sendBloodSpillChunk(class_3222 viewer, boolean replace,
            List<BloodSpillSnapshot> spills, int offset, int count) {
        class_2540 buf = PacketByteBufs.create();
        buf.writeBoolean(replace);
        buf.method_10804(count);
        for (int i = 0; i < count; i++) writeBloodSpill(buf, spills.get(offset + i));
        ServerPlayNetworking.send(viewer, BLOOD_SPILL_SYNC_PACKET, buf);
    }

    public static void broadcastBloodSpillRemovals(class_3218 world, List<Long> ids) {
        if (ids.isEmpty()) return;
        for (class_3222 viewer : world.method_18456()) {
            // Unlike spills, removal ids have no total cap, so each viewer gets one packet per
            // started block of 2048 ids; 4097 ids give packets of 2048, 2048 and 1.
            for (int offset = 0; offset < ids.size(); offset += MAX_BLOOD_SPILLS_PER_PACKET) {
                int count = Math.min(MAX_BLOOD_SPILLS_PER_PACKET, ids.size() - offset);
                class_2540 buf = PacketByteBufs.create();
                buf.method_10804(count);
                for (int i = 0; i < count; i++) buf.writeLong(ids.get(offset + i));
                ServerPlayNetworking.send(viewer, BLOOD_SPILL_REMOVE_PACKET, buf);
            }
        }
    }

    /**
     * Wire layout of one spill. readBloodSpillForContractTest reads the same fields in the same
     * order, so any change here must also be made there. Age and state ticks are floored at 0 and
     * value at 0.0 before writing.
     */
    private static void writeBloodSpill(class_2540 buf, BloodSpillSnapshot spill) {
        buf.writeLong(spill.id());
        writeVec(buf, spill.position());
        writeVec(buf, spill.velocity());
        writeVec(buf, spill.normal());
        buf.writeByte(spill.state().ordinal());
        buf.method_10804(Math.max(0, spill.age()));
        buf.method_10804(Math.max(0, spill.stateTicks()));
        buf.writeInt(spill.targetEntityId());
        buf.writeInt(spill.casterEntityId());
        writeVec(buf, spill.targetPosition());
        buf.writeBoolean(spill.autoCollect());
        buf.writeDouble(Math.max(0.0, spill.value()));
        buf.writeLong(spill.seed());
    }

    /**
     * Package-private hooks that let a test confirm a spill survives writing and reading back.
     */
    static void writeBloodSpillForContractTest(class_2540 buf, BloodSpillSnapshot spill) {
        writeBloodSpill(buf, spill);
    }

    static BloodSpillSnapshot readBloodSpillForContractTest(class_2540 buf) {
        // Java evaluates constructor arguments left to right, which is what makes these inline
        // reads follow the written field order; the state byte is read back unsigned and passed to
        // BloodSpillState.fromOrdinal.
        return new BloodSpillSnapshot(buf.readLong(), readVec(buf), readVec(buf), readVec(buf),
                BloodSpillState.fromOrdinal(buf.readUnsignedByte()), buf.method_10816(), buf.method_10816(),
                buf.readInt(), buf.readInt(), readVec(buf), buf.readBoolean(), buf.readDouble(), buf.readLong());
    }

    /**
     * Reads three doubles in the order writeVec writes them.
     */
    private static class_243 readVec(class_2540 buf) {
        return new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
    }

    /**
     * Writes x, y and z as full doubles, unlike the float offsets used for piercing path points.
     */
    private static void writeVec(class_2540 buf, class_243 vec) {
        buf.writeDouble(vec.field_1352);
        buf.writeDouble(vec.field_1351);
        buf.writeDouble(vec.field_1350);
    }
}
