// Stand-in for Fabric API's ClientPlayConnectionEvents: the client leaving its server.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_310;
import net.minecraft.class_634;

/**
 * Only DISCONNECT is declared in this stub, while Fabric API's class also has INIT and JOIN
 * events.
 */
public final class ClientPlayConnectionEvents {
    /** Fired by InProcessConnection.disconnect. */
    public static final Event<Disconnect> DISCONNECT = EventFactory.createArrayBacked(Disconnect.class, listeners -> (handler, client) -> {
        for (Disconnect listener : listeners) {
            listener.onPlayDisconnect(handler, client);
        }
    });

    private ClientPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Disconnect {
        void onPlayDisconnect(class_634 handler, class_310 client);
    }
}
