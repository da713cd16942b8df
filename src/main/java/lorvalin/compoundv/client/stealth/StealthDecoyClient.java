/*
 * Mirrors on the client which entity ids the server has marked as decoys, so other client code can
 * ask about any entity through isDecoy. Marker packets add or remove ids, each end-of-tick pass
 * drops ids whose entity can no longer be found in the current world, and a disconnect empties the
 * set.
 */
package lorvalin.compoundv.client.stealth;

import lorvalin.compoundv.stealth.StealthDecoyNetworking;

import java.util.HashSet;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;

@Environment(EnvType.CLIENT)
public final class StealthDecoyClient {
    /**
     * Entity ids currently flagged; it is read and changed only on the client thread, because
     * packet updates are handed over through execute.
     */
    private static final Set<Integer> DECOY_IDS = new HashSet<>();

    private StealthDecoyClient() {}

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(StealthDecoyNetworking.DECOY_MARKER_PACKET,
                (client, handler, buffer, sender) -> {
                    int entityId = buffer.method_10816();
                    boolean active = buffer.readBoolean();
                    // The buffer is read on the receiving thread, but the set is changed inside
                    // execute so it never races with the tick pruning or isDecoy.
                    client.execute(() -> {
                        if (active) {
                            DECOY_IDS.add(entityId);
                        } else {
                            DECOY_IDS.remove(entityId);
                        }
                    });
                });
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1687 == null) {
                return;
            }
            // Example: if id 57 was marked and its entity has since been removed from the world,
            // the lookup returns null and 57 is dropped at the end of that tick.
            DECOY_IDS.removeIf(id -> client.field_1687.method_8469(id) == null);
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> DECOY_IDS.clear());
    }

    public static boolean isDecoy(class_1297 entity) {
        return entity != null && DECOY_IDS.contains(entity.method_5628());
    }
}
