/*
 * Builds and sends the three server-to-client Third Impact packets for one player: a snapshot of
 * the event, an empty stop signal and a list of sound pitches. Each payload is written in a fixed
 * order, and the receiving side must read it back in that same order. The constructor is private,
 * so the class only holds static members.
 */
package lorvalin.compoundv.thirdimpact;

import lorvalin.compoundv.TheBoysMod;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * The three Third Impact channels. All go from the server to the client; the client never sends.
 */
public final class ThirdImpactNetworking {
    /**
     * Each channel id comes from TheBoysMod.id, and the receiver must register under the same id
     * to get these packets.
     */
    public static final class_2960 SNAPSHOT = TheBoysMod.id("third_impact_snapshot");
    public static final class_2960 STOP = TheBoysMod.id("third_impact_stop");
    public static final class_2960 CROSS_SOUNDS = TheBoysMod.id("third_impact_cross_sounds");

    private ThirdImpactNetworking() {
    }

    /**
     * Field order is the client's read order: event id, seed, spawn, elapsed and duration ticks.
     */
    public static void sendSnapshot(class_3222 player, ThirdImpactPersistentState state) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(state.eventId());
        buffer.writeLong(state.visualSeed());
        buffer.method_10807(state.spawn());
        buffer.method_10804(state.elapsedTicks());
        // The total length is the timeline's constant rather than a value from the state, so every
        // snapshot carries the same duration.
        buffer.method_10804(ThirdImpactTimeline.DURATION_TICKS);
        ServerPlayNetworking.send(player, SNAPSHOT, buffer);
    }

    public static void sendStop(class_3222 player) {
        // The packet carries no payload; the channel id alone is the signal.
        ServerPlayNetworking.send(player, STOP, PacketByteBufs.empty());
    }

    public static void sendCrossSounds(class_3222 player, List<Float> pitches) {
        class_2540 buffer = PacketByteBufs.create();
        // The count is written ahead of the floats so the reader knows how many follow; an empty
        // list sends only a zero count.
        buffer.method_10804(pitches.size());
        for (float pitch : pitches) {
            buffer.writeFloat(pitch);
        }
        ServerPlayNetworking.send(player, CROSS_SOUNDS, buffer);
    }
}
