/*
 * Keeps a client-side flag saying whether the server has locked this player's input, plus the
 * reason sent with it. A global packet receiver updates both values, and a disconnect listener
 * clears them. Other client code polls the two static queries. register must be called once during
 * client setup, before any lock packet can arrive.
 */
package lorvalin.compoundv.client.uncontrolled;

import lorvalin.compoundv.power.UncontrolledActivationNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;

@Environment(EnvType.CLIENT)
public final class UncontrolledActivationClient {
    /**
     * Written only on the client thread or on disconnect, and read by the static queries below.
     */
    private static boolean inputLocked;
    /**
     * Kept at GENERIC whenever input is unlocked, so a stale reason never outlives its lock.
     */
    private static UncontrolledActivationNetworking.LockReason lockReason = UncontrolledActivationNetworking.LockReason.GENERIC;

    private UncontrolledActivationClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(UncontrolledActivationNetworking.LOCK_PACKET, (client, handler, buf, responseSender) -> {
            boolean locked = buf.readBoolean();
            // The packet holds a boolean, then one unsigned byte (0 to 255) that indexes the
            // reason enum in declaration order.
            int ordinal = buf.readUnsignedByte();
            UncontrolledActivationNetworking.LockReason[] reasons = UncontrolledActivationNetworking.LockReason.values();
            // Unknown ordinals fall back to the generic reason
            UncontrolledActivationNetworking.LockReason reason = ordinal < reasons.length
                    ? reasons[ordinal] : UncontrolledActivationNetworking.LockReason.GENERIC;
            // The receiver runs off the client thread, so the shared fields are only changed
            // inside the task handed to client.execute.
            client.execute(() -> {
                inputLocked = locked;
                lockReason = locked ? reason : UncontrolledActivationNetworking.LockReason.GENERIC;
            });
        });
        // Clears the lock on disconnect so it does not carry into the next session.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            inputLocked = false;
            lockReason = UncontrolledActivationNetworking.LockReason.GENERIC;
        });
    }

    public static boolean isInputLocked() {
        return inputLocked;
    }

    /**
     * True only while locked for the SONIC_WHISTLE reason; unlocking always resets the reason, so
     * this turns false too.
     */
    public static boolean isSonicWhistleLocked() {
        return inputLocked && lockReason == UncontrolledActivationNetworking.LockReason.SONIC_WHISTLE;
    }
}
