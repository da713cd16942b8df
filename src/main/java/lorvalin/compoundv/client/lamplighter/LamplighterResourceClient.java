/*
 * Keeps the client's copy of the lamplighter energy values sent by the server, so client code can
 * read them through static getters between packets. A disconnect restores the starting values, so
 * stale numbers never carry into the next connection.
 */
package lorvalin.compoundv.client.lamplighter;

import lorvalin.compoundv.lamplighter.LamplighterResourceNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

@Environment(EnvType.CLIENT)
public final class LamplighterResourceClient {
    /**
     * Starting values before the first packet arrives; reset() restores the same ones.
     */
    private static float targetEnergy = 100.0F;
    private static float maximumEnergy = 100.0F;
    private static boolean depleted;

    private LamplighterResourceClient() {
    }

    public static void register() {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientPlayNetworking.registerGlobalReceiver(LamplighterResourceNetworking.ENERGY_PACKET,
                (client, networkHandler, buffer, responseSender) -> {
                    // The packet is read in a fixed order: energy, maximum, then the depleted
                    // flag.
                    float energy = buffer.readFloat();
                    float maximum = buffer.readFloat();
                    boolean emptyState = buffer.readBoolean();
                    // The values are read on the networking thread, but the fields are written on
                    // the client thread through client.execute.
                    client.execute(() -> {
                        // Energy is clamped to at least 0 and the maximum to at least 1, so a
                        // packet with energy -3 and maximum 0 is stored as 0 and 1.
                        targetEnergy = Math.max(0.0F, energy);
                        maximumEnergy = Math.max(1.0F, maximum);
                        depleted = emptyState;
                    });
                });
    }

    public static float resourceEnergy() {
        return targetEnergy;
    }

    public static float resourceMaximum() {
        return maximumEnergy;
    }

    public static boolean isDepleted() {
        return depleted;
    }

    private static void reset() {
        targetEnergy = 100.0F;
        maximumEnergy = 100.0F;
        depleted = false;
    }
}
