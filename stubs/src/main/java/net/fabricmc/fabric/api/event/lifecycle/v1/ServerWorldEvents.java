// Stand-in for Fabric API's ServerWorldEvents: the host fires UNLOAD for each world as its server stops.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

public final class ServerWorldEvents {
    public static final Event<Unload> UNLOAD = EventFactory.createArrayBacked(Unload.class, listeners -> (server, world) -> {
        for (Unload listener : listeners) {
            listener.onWorldUnload(server, world);
        }
    });

    private ServerWorldEvents() {
    }

    @FunctionalInterface
    public interface Unload {
        void onWorldUnload(MinecraftServer server, class_3218 world);
    }
}
