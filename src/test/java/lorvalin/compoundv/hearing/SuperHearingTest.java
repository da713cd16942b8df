/*
 * Checks that super hearing, which oh_father holds among its passives, turns another player's step
 * five blocks away into a vibration particle sent to the listener's client. A second server player
 * is spawned beside the listener. The listener's packet receiver is wrapped, so every outgoing
 * packet is recorded and then passed on. The step is raised straight through the world's
 * game-event entry, and the captured packets are read right after that call. The finally block
 * restores the original receiver, removes the walker and revokes the power.
 */
package lorvalin.compoundv.hearing;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;

import com.mojang.authlib.GameProfile;
import host.Host;
import lorvalin.compoundv.TestHost;

import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

import net.minecraft.class_243;
import net.minecraft.class_2596;
import net.minecraft.class_2675;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_5712;
import net.minecraft.class_5745;
import org.junit.jupiter.api.Test;

class SuperHearingTest {
    @Test
    void anotherPlayersSoundReachesTheListenersClientAsAVibration() {
        Host host = TestHost.get();
        // Oh Father holds super hearing among its passives.
        host.command("grantpower oh_father Dev");
        class_3222 listener = host.player();
        class_3218 world = listener.method_51469();
        class_3222 walker = new class_3222(host.server(), world, new GameProfile(UUID.randomUUID(), "Walker"));
        // The walker is placed five blocks from the listener along the first axis, at the same
        // height; that distance is what the arrival time below is checked against.
        walker.method_5808(listener.method_23317() + 5.0, listener.method_23318(), listener.method_23321(), 0.0F, 0.0F);
        world.method_8649(walker);
        // Records what the server sends to Dev's client, and still hands it on.
        List<class_2596<?>> sent = new CopyOnWriteArrayList<>();
        Consumer<class_2596<?>> toClient = listener.field_13987.packetReceiver;
        listener.field_13987.packetReceiver = packet -> {
            sent.add(packet);
            toClient.accept(packet);
        };
        try {
            // A step of the other player five blocks away, through the world's game-event entry.
            world.method_32888(new class_5712("step", 16), walker.method_19538(), new class_5712.class_7397(walker, null));

            // Only particle packets are kept from everything captured, and there must be exactly
            // one: the vibration at the walker's position.
            List<class_2675> particles = sent.stream().filter(class_2675.class::isInstance).map(class_2675.class::cast).toList();
            assertEquals(1, particles.size());
            assertEquals(walker.method_19538(), particles.get(0).pos());
            class_5745 vibration = assertInstanceOf(class_5745.class, particles.get(0).parameters());
            // The walker is five blocks away, and the vibration must take 5 ticks to arrive.
            assertEquals(5, vibration.arrivalInTicks());
        } finally {
            listener.field_13987.packetReceiver = toClient;
            walker.method_31472();
            host.command("grantpower none Dev");
        }
    }
}
