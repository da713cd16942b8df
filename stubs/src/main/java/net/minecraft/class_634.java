// Stand-in for the game's ClientPlayNetworkHandler (Minecraft 1.20.1, intermediary name class_634): the client's end of the in-process connection.
package net.minecraft;

import com.mojang.authlib.GameProfile;
import java.util.function.Consumer;

public class class_634 implements class_2602 {
    private final class_310 client;
    private final GameProfile profile;
    private Consumer<class_2596<?>> packetSink = packet -> {};

    public class_634(class_310 client, class_437 screen, class_2535 connection, class_642 serverInfo, GameProfile profile, class_7975 worldSession) {
        this.client = client;
        this.profile = profile;
    }

    GameProfile profile() {
        return profile;
    }

    /** Host wiring: where packets sent from the client go (the integrated server's handler). */
    public void setPacketSink(Consumer<class_2596<?>> packetSink) {
        this.packetSink = packetSink;
    }

    public void method_2883(class_2596<?> packet) {
        packetSink.accept(packet);
    }

    private class_1297 entity(int id) {
        return client.field_1687 == null ? null : client.field_1687.method_8469(id);
    }

    /** An entity teleported: the packet's id is looked up in the client world. */
    public void method_11086(class_2777 packet) {
        entity(packet.method_11916());
    }

    /** An entity moved relative to its last position. */
    public void method_11155(class_2684 packet) {
        if (client.field_1687 != null) packet.method_11645(client.field_1687);
    }

    /** The server set an entity's velocity. */
    public void method_11132(class_2743 packet) {
        entity(packet.method_11818());
    }
}
