/*
 * The server side of size manipulator scrolling. A packet carries a hand index and a scroll
 * direction, and the handler moves the sender's size one step in that direction while they hold
 * the manipulator in that hand.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.size.EntitySizeState;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2960;

public final class SizeManipulatorNetworking {
    public static final class_2960 SCROLL = TheBoysMod.id("size_manipulator_scroll");
    private static boolean registered;

    private SizeManipulatorNetworking() {
    }

    public static void registerServerReceivers() {
        // The flag makes repeated calls register the receiver only once.
        if (registered) {
            return;
        }
        registered = true;
        ServerPlayNetworking.registerGlobalReceiver(SCROLL, (server, player, handler, buffer, sender) -> {
            // Both values are read from the buffer before the work is handed to the server thread.
            // Only the sign of the int is kept, so any positive value grows the player and any
            // negative value shrinks them.
            int handOrdinal = buffer.readUnsignedByte();
            int direction = Integer.signum(buffer.readInt());
            server.execute(() -> {
                // A zero direction or an out-of-range hand index is ignored.
                if (direction == 0 || handOrdinal >= class_1268.values().length) {
                    return;
                }
                class_1268 hand = class_1268.values()[handOrdinal];
                class_1799 stack = player.method_5998(hand);
                if (!stack.method_31574(ModItems.SIZE_MANIPULATOR)) {
                    return;
                }
                EntitySizeState state = EntitySizeManager.state(player);
                // With no size state the player counts as 100 percent. The target scale is used
                // rather than the current one, so repeated scrolls during a transition build on
                // the pending target.
                int currentPercent = state == null ? 100 : Math.round(state.targetScale() * 100.0F);
                int nextPercent = SizeManipulatorItem.nextPercent(currentPercent, direction < 0);
                // At a clamp limit nextPercent equals the current percent, so at 1000 a grow
                // scroll sends no request.
                if (nextPercent != currentPercent) {
                    SizeManipulatorItem.requestScale(player, nextPercent);
                }
            });
        });
    }
}
