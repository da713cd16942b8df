/*
 * Carries flight state between the server and clients over five custom packet ids. Each outgoing
 * send builds a new buffer, writes its fields in a fixed order that the receiving side has to read
 * back the same way, and sends it to one or more players. The one incoming packet, hover input, is
 * read as three floats, clamped, and stored per player UUID in a concurrent map that
 * customHoverInput reads. Entries leave that map on disconnect, through clearCustomHoverInput, or
 * when setCustomHover turns hover off. registerServerReceiver must have run for any input to be
 * stored.
 */
package lorvalin.compoundv.flight;

import lorvalin.compoundv.TheBoysMod;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

/** Flight animation and hover synchronization packets between server and client. */
public final class FlightAscentNetworking {
    public static final class_2960 CONTROLLED_MOTION = TheBoysMod.id("controlled_flight_motion");

    /**
     * Sends only to the player itself: its method_5628 value, then velocity's field_1352,
     * field_1351 and field_1350 as doubles, which is the order a reader of CONTROLLED_MOTION has
     * to follow.
     */
    public static void sendControlledMotion(class_3222 player, class_243 velocity) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(player.method_5628());
        buffer.writeDouble(velocity.field_1352);
        buffer.writeDouble(velocity.field_1351);
        buffer.writeDouble(velocity.field_1350);
        ServerPlayNetworking.send(player, CONTROLLED_MOTION, buffer);
    }

    public static final class_2960 ANIMATION_PACKET = TheBoysMod.id("flight_ascent_animation");
    public static final class_2960 VANILLA_HOVER_PACKET = TheBoysMod.id("flight_ascent_vanilla_hover");
    public static final class_2960 CUSTOM_HOVER_STATE_PACKET = TheBoysMod.id("flight_ascent_custom_hover_state");
    public static final class_2960 CUSTOM_HOVER_INPUT_PACKET = TheBoysMod.id("flight_ascent_custom_hover_input");
    /**
     * Holds the latest clamped input for each player UUID, and a player missing from the map reads
     * as HoverInput.ZERO.
     */
    private static final Map<UUID, HoverInput> CUSTOM_HOVER_INPUTS = new ConcurrentHashMap<>();

    public record HoverInput(float forward, float sideways, float vertical) {
        public static final HoverInput ZERO = new HoverInput(0.0F, 0.0F, 0.0F);
    }

    private FlightAscentNetworking() {}

    public static void registerServerReceiver() {
        ServerPlayNetworking.registerGlobalReceiver(
                CUSTOM_HOVER_INPUT_PACKET,
                (server, player, handler, buffer, sender) -> {
                    float forward = buffer.readFloat();
                    float sideways = buffer.readFloat();
                    float vertical = buffer.readFloat();
                    server.execute(() -> CUSTOM_HOVER_INPUTS.put(
                            player.method_5667(),
                            new HoverInput(clampAxis(forward), clampAxis(sideways), clampAxis(vertical))));
                });
        ServerPlayConnectionEvents.DISCONNECT.register(
                (handler, server) -> CUSTOM_HOVER_INPUTS.remove(handler.field_14140.method_5667()));
    }

    public static HoverInput customHoverInput(class_3222 player) {
        return player == null ? HoverInput.ZERO : CUSTOM_HOVER_INPUTS.getOrDefault(player.method_5667(), HoverInput.ZERO);
    }

    public static void clearCustomHoverInput(class_3222 player) {
        if (player != null) {
            CUSTOM_HOVER_INPUTS.remove(player.method_5667());
        }
    }

    /**
     * Non-finite input becomes 0 rather than a bound, and finite input is clamped to [-1, 1]: 2.5
     * gives 1.0, -0.3 stays -0.3 and NaN gives 0.0.
     */
    private static float clampAxis(float value) {
        return Float.isFinite(value) ? Math.max(-1.0F, Math.min(1.0F, value)) : 0.0F;
    }

    public static void broadcast(class_3222 source, boolean active, boolean accelerated) {
        // Nothing is sent for a null source or for one whose method_37908() is not a class_3218.
        if (source == null || !(source.method_37908() instanceof class_3218 world)) {
            return;
        }
        // Every entry of world.method_18456() gets the packet, the source too if it is listed, and
        // each send gets its own new buffer.
        for (class_3222 receiver : world.method_18456()) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(source.method_5628());
            buffer.writeBoolean(active);
            buffer.writeBoolean(accelerated);
            buffer.writeDouble(source.method_23317());
            buffer.writeDouble(source.method_23318());
            buffer.writeDouble(source.method_23321());
            ServerPlayNetworking.send(receiver, ANIMATION_PACKET, buffer);
        }
    }

    public static void enableVanillaHover(class_3222 player) {
        if (player == null) {
            return;
        }
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10804(player.method_5628());
        ServerPlayNetworking.send(player, VANILLA_HOVER_PACKET, buffer);
    }

    public static void setCustomHover(class_3222 player, boolean active) {
        if (player == null) {
            return;
        }
        // Turning hover off drops the stored input, so customHoverInput stops returning what was
        // sent while hover was on.
        if (!active) {
            clearCustomHoverInput(player);
        }
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeBoolean(active);
        ServerPlayNetworking.send(player, CUSTOM_HOVER_STATE_PACKET, buffer);
    }
}
