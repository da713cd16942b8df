// Stand-in for Fabric API's ServerPlayerEvents: the host fires these when a respawn replaces a server player.
package net.fabricmc.fabric.api.entity.event.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_3222;

public final class ServerPlayerEvents {
    /** While the new player object takes over the old one's data; alive is false after a death. */
    public static final Event<CopyFrom> COPY_FROM = EventFactory.createArrayBacked(CopyFrom.class, listeners -> (oldPlayer, newPlayer, alive) -> {
        for (CopyFrom listener : listeners) {
            listener.copyFromPlayer(oldPlayer, newPlayer, alive);
        }
    });

    /** Once the new player object is in the world. */
    public static final Event<AfterRespawn> AFTER_RESPAWN = EventFactory.createArrayBacked(AfterRespawn.class, listeners -> (oldPlayer, newPlayer, alive) -> {
        for (AfterRespawn listener : listeners) {
            listener.afterRespawn(oldPlayer, newPlayer, alive);
        }
    });

    private ServerPlayerEvents() {
    }

    @FunctionalInterface
    public interface CopyFrom {
        void copyFromPlayer(class_3222 oldPlayer, class_3222 newPlayer, boolean alive);
    }

    @FunctionalInterface
    public interface AfterRespawn {
        void afterRespawn(class_3222 oldPlayer, class_3222 newPlayer, boolean alive);
    }
}
