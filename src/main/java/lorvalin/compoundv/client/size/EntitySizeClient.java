/*
 * Applies server-sent size updates to entities on the client. register installs a SYNC receiver
 * that reads an entity id, the current and target scale, and a profile id. On the client thread it
 * looks that entity up in the loaded world and passes the values to
 * EntitySizeManager.applySynchronizedState.
 */
package lorvalin.compoundv.client.size;

import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.size.EntitySizeNetworking;
import lorvalin.compoundv.size.EntitySizeProfile;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_1297;

@Environment(EnvType.CLIENT)
public final class EntitySizeClient {
    private EntitySizeClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(EntitySizeNetworking.SYNC,
                (client, handler, buffer, responseSender) -> {
                    int entityId = buffer.method_10816();
                    float current = buffer.readFloat();
                    float target = buffer.readFloat();
                    EntitySizeProfile profile = EntitySizeProfile.byId(buffer.method_10810());
                    client.execute(() -> {
                        // When no world is loaded the update is dropped, not queued for later.
                        if (client.field_1687 == null) {
                            return;
                        }
                        class_1297 entity = client.field_1687.method_8469(entityId);
                        // An id that no longer resolves on this client, such as an entity not
                        // loaded here, is ignored silently.
                        if (entity != null) {
                            EntitySizeManager.applySynchronizedState(entity, current, target, profile);
                        }
                    });
                });
    }
}
