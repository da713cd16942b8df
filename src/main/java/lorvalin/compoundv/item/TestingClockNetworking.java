/*
 * Handles the server side of a scroll packet that steps a held testing clock's slowdown by 10
 * within the range 0 to 100. The receiver reads a hand ordinal and a scroll value from the buffer.
 * It then does the rest on the server thread: it checks the player, hand and item, stores the new
 * slowdown on the stack, passes it to SandevistanManager under the clock's unique id, and sends
 * the player a message with the new value.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.speed.SandevistanManager;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_1268;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

public final class TestingClockNetworking {
    public static final class_2960 SCROLL = TheBoysMod.id("testing_clock_scroll");
    /**
     * Set on the first call so that later calls return before registering the global receiver a
     * second time.
     */
    private static boolean registered;

    private TestingClockNetworking() {}

    public static void registerServerReceivers() {
        if (registered) return;
        registered = true;
        ServerPlayNetworking.registerGlobalReceiver(SCROLL, (server, player, handler, buffer, sender) -> {
            int handOrdinal = buffer.readUnsignedByte();
            // Only the sign of the sent int is kept, so any positive value moves up one step, any
            // negative value moves down one step, and zero is rejected below.
            int direction = Integer.signum(buffer.readInt());
            server.execute(() -> {
                // An ordinal at or beyond class_1268.values().length is dropped here before it can
                // index the array.
                if (!player.method_5715() || direction == 0 || handOrdinal >= class_1268.values().length) return;
                class_1268 hand = class_1268.values()[handOrdinal];
                var stack = player.method_5998(hand);
                if (!stack.method_31574(ModItems.TESTING_CLOCK)) return;
                // The id is ensured before the update so that SandevistanManager always receives a
                // key for this stack.
                var clockId = TestingClockItem.ensureUniqueId(player, stack);
                // For example, 95 scrolled up gives 105, which is clamped to 100, and 5 scrolled
                // down gives -5, which is clamped to 0.
                int slowdown = Math.max(0, Math.min(100, TestingClockItem.slowdown(stack) + direction * 10));
                TestingClockItem.setSlowdown(stack, slowdown);
                SandevistanManager.updateTestingClock(player, clockId, slowdown);
                player.method_31548().method_5431();
                player.field_7512.method_7623();
                player.method_7353(class_2561.method_43469(
                    "message.compoundv.testing_clock.slowdown", slowdown), true);
            });
        });
    }
}
