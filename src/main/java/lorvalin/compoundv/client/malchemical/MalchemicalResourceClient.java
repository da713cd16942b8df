/*
 * Keeps the client's copy of the malchemical energy, maximum and depleted flag sent by the server,
 * readable through static getters. Values arrive in one packet and apply on the client thread. A
 * disconnect puts them back to 100, 100 and not depleted.
 */
package lorvalin.compoundv.client.malchemical;

import lorvalin.compoundv.malchemical.MalchemicalResourceNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

@Environment(EnvType.CLIENT)
public final class MalchemicalResourceClient {
    /**
     * Starting values that reset() restores on disconnect.
     */
    private static float targetEnergy = 100.0F;
    private static float maximumEnergy = 100.0F;
    private static boolean depleted;

    private MalchemicalResourceClient() {
    }

    public static void register() {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
        ClientPlayNetworking.registerGlobalReceiver(MalchemicalResourceNetworking.ENERGY_PACKET,
                (client, networkHandler, buffer, responseSender) -> {
                    // The packet order is energy float, maximum float, then the depleted boolean.
                    float energy = buffer.readFloat();
                    float maximum = buffer.readFloat();
                    boolean emptyState = buffer.readBoolean();
                    // Assignment happens on the client thread through client.execute, while the
                    // values are read off the buffer on the networking thread.
                    client.execute(() -> {
                        // Negative energy becomes 0 and a maximum below 1 becomes 1; for example
                        // -2 and 0.5 are stored as 0 and 1.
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
