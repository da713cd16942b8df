/*
 * Handles the whistle pulse packet on the client. The handler reads a position and a scale, then
 * on the client thread plays a sound and starts the shader effect at the same raised point. It
 * also clears any running effect when the connection drops.
 */
package lorvalin.compoundv.client.sonic;

import lorvalin.compoundv.item.SonicWhistleNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_243;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

@Environment(EnvType.CLIENT)
public final class SonicWhistleClientNetworking {
    private SonicWhistleClientNetworking() {
    }

    public static void registerReceivers() {
        ClientPlayNetworking.registerGlobalReceiver(SonicWhistleNetworking.PULSE_PACKET, (client, handler, buf, responseSender) -> {
            double x = buf.readDouble();
            double y = buf.readDouble();
            double z = buf.readDouble();
            float scale = buf.readFloat();
            class_243 origin = new class_243(x, y, z);
            // The buffer is read before this hop because it belongs to the network callback. By
            // the time the task runs, the level or player may already be gone, so the check below
            // drops the pulse.
            client.execute(() -> {
                if (client.field_1687 == null || client.field_1724 == null) {
                    return;
                }
                // The sound and the effect both sit 1.2 * scale above the sent origin; for
                // example, a scale of 2 raises them by 2.4 blocks.
                client.field_1687.method_8486(origin.field_1352, origin.field_1351 + 1.2 * scale, origin.field_1350, class_3417.field_38831, class_3419.field_15248, 0.55F, 1.65F, false);
                SonicWhistleShader.trigger(origin.method_1031(0.0, 1.2 * scale, 0.0), scale);
            });
        });

        ClientPlayConnectionEvents.DISCONNECT.register((ClientPlayConnectionEvents.Disconnect) (handler, client) -> SonicWhistleShader.reset());
    }
}
