/*
 * Runs a timed client-side screen effect and forwards one ability key to the server. The tick hook
 * runs at the end of every client tick. While "sister_sage" is the displayed power, it sends
 * ACTIVATE once per new press of the "lobotomy" input. It then counts down the active effect and
 * pushes intensity, age, a normalized seed and a fading flash to WorldVfxCompositor. START packets
 * arm the countdown through start on the client thread, and STOP packets and disconnects call
 * reset, which zeroes every static field.
 */
package lorvalin.compoundv.client.sistersage;

import lorvalin.compoundv.client.controls.AbilityInputRouter;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.render.WorldVfxCompositor;
import lorvalin.compoundv.sistersage.SisterSageNetworking;
import lorvalin.compoundv.sound.ModSounds;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1109;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class SisterSageClient {
    /**
     * The previous tick's key state, kept so that a held key sends ACTIVATE only on the tick it
     * goes down.
     */
    private static boolean lastPressed;
    /**
     * remainingTicks counts down from totalTicks, and their difference is the effect's age in
     * ticks.
     */
    private static int remainingTicks;
    private static int totalTicks;
    private static int seed;

    private SisterSageClient() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(SisterSageClient::tick);
        ClientPlayNetworking.registerGlobalReceiver(SisterSageNetworking.START, (client, handler, buffer, sender) -> {
            // Both values are read from the buffer on the receiving thread and only then handed to
            // start on the client thread.
            int duration = buffer.method_10816();
            int effectSeed = buffer.readInt();
            client.execute(() -> start(client, duration, effectSeed));
        });
        ClientPlayNetworking.registerGlobalReceiver(
            SisterSageNetworking.STOP,
            (client, handler, buffer, sender) -> client.execute(SisterSageClient::reset)
        );
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    private static void tick(class_310 client) {
        // With no player or no connection, the press memory and the overlay are cleared so neither
        // carries into the next session.
        if (client.field_1724 == null || client.method_1562() == null) {
            lastPressed = false;
            WorldVfxCompositor.setLobotomy(0.0f, 0.0f, 0.0f, 0.0f);
            return;
        }

        if (CompoundControlsData.isDisplayedPower("sister_sage")) {
            boolean pressed = AbilityInputRouter.isRawPressed("lobotomy");
            if (pressed && !lastPressed) {
                ClientPlayNetworking.send(SisterSageNetworking.ACTIVATE, PacketByteBufs.empty());
            }
            lastPressed = pressed;
        } else {
            lastPressed = false;
        }

        // The count is decremented before it is checked, so with a duration of 1 the effect clears
        // on the very next tick after start.
        if (remainingTicks > 0) {
            remainingTicks--;
        }
        if (remainingTicks <= 0) {
            WorldVfxCompositor.setLobotomy(0.0f, 0.0f, 0.0f, 0.0f);
            return;
        }

        // Worked example: with totalTicks 100 and remainingTicks 85, age is 15 and flash is 1 -
        // 15/30 = 0.5; from age 30 onward flash stays at 0.
        float age = totalTicks - remainingTicks;
        float flash = Math.max(0.0f, 1.0f - age / 30.0f);
        // Masking off the sign bit keeps the normalized seed in the range 0 to 1, even for
        // negative seeds.
        WorldVfxCompositor.setLobotomy(1.0f, age, (seed & 0x7FFFFFFF) / (float) Integer.MAX_VALUE, flash);
    }

    private static void start(class_310 client, int duration, int effectSeed) {
        // Zero or negative durations are raised to 1, so totalTicks is never 0 while the effect is
        // active.
        totalTicks = Math.max(1, duration);
        remainingTicks = totalTicks;
        seed = effectSeed;
        client.method_1483().method_4873(class_1109.method_4758(ModSounds.LOBOTOMY, 1.0f));
        // Pushes a first frame at age 0 with full flash, so the effect shows before the next tick
        // runs.
        WorldVfxCompositor.setLobotomy(1.0f, 0.0f, (seed & 0x7FFFFFFF) / (float) Integer.MAX_VALUE, 1.0f);
    }

    private static void reset() {
        lastPressed = false;
        remainingTicks = 0;
        totalTicks = 0;
        seed = 0;
        WorldVfxCompositor.setLobotomy(0.0f, 0.0f, 0.0f, 0.0f);
    }
}
