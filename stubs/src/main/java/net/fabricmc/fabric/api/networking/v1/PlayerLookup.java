// Stand-in for Fabric API's PlayerLookup: the server players in a world, near a point, or seeing an entity.
package net.fabricmc.fabric.api.networking.v1;

import java.util.ArrayList;
import java.util.Collection;

import net.minecraft.class_1297;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;

public final class PlayerLookup {
    private PlayerLookup() {
    }

    public static Collection<class_3222> world(class_3218 world) {
        Collection<class_3222> players = new ArrayList<>();
        for (Object player : world.method_18456()) {
            if (player instanceof class_3222 serverPlayer) {
                players.add(serverPlayer);
            }
        }
        return players;
    }

    /** Players who see the entity: those its world's tracker has sent it to (never the entity itself). */
    public static Collection<class_3222> tracking(class_1297 entity) {
        if (!(entity.method_37908() instanceof class_3218 world)) {
            throw new IllegalArgumentException("Only supported on server worlds!");
        }
        return world.trackingPlayers(entity);
    }

    public static Collection<class_3222> around(class_3218 world, class_243 pos, double radius) {
        Collection<class_3222> players = world(world);
        players.removeIf(player -> player.method_5707(pos) > radius * radius);
        return players;
    }
}
