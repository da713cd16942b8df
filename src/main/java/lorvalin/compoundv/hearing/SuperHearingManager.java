/*
 * Turns game events emitted by a class_3222 into echoes for nearby players who have the Super
 * Hearing passive. onGameEvent first filters the emitter. For each qualifying listener it then
 * sends that listener a class_2675 packet built from a class_5745 aimed back at the listener. When
 * the source is invisible or out of sight, it also sends a GLOW payload naming the source. A
 * static map keyed by listener and source throttles echoes so a burst of events gives each pair
 * one echo every few ticks, and the map is pruned only once it passes 2048 entries.
 */
package lorvalin.compoundv.hearing;

import lorvalin.compoundv.blacknoir.BlackNoirManager;
import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.translucent.TranslucentManager;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2675;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_5709;
import net.minecraft.class_5712;
import net.minecraft.class_5745;

public final class SuperHearingManager {
    /**
     * Tick count written into each GLOW payload after the source's entity id.
     */
    private static final int GLOW_TICKS = 20;
    /**
     * Minimum spacing between echoes for one listener/source pair: after an echo at tick 100, the
     * pair is skipped until tick 104.
     */
    private static final int EVENT_DEBOUNCE_TICKS = 4;
    /**
     * Keyed per pair, so one busy source can still reach every listener; each value is the
     * earliest world tick at which that pair may echo again.
     */
    private static final Map<ListenerSource, Long> NEXT_ECHO_TICK = new HashMap<>();

    private SuperHearingManager() {}

    public static void onGameEvent(class_3218 world, class_5712 event, class_243 position, class_5712.class_7397 emitter) {
        if (emitter == null || !(emitter.comp_713() instanceof class_3222 source)) return;
        if (!source.method_5805() || source.method_7325() || source.method_51469() != world || BlackNoirManager.isSilent(source)) {
            return;
        }
        // Floored at 1 so a zero or negative configured radius still gives a usable range; squared
        // once so each listener check compares squared distances.
        double range = Math.max(1.0, GeneralConfig.current().superHearingRadius);
        double rangeSq = range * range;
        long now = world.method_8510();
        for (class_3222 listener : world.method_18456()) {
            if (listener == source || !listener.method_5805() || listener.method_7325()) continue;
            if (listener.method_5707(position) > rangeSq || !hasSuperHearing(listener)) continue;
            ListenerSource key = new ListenerSource(listener.method_5667(), source.method_5667());
            // The Long.MIN_VALUE default means a pair with no entry always passes the check below.
            long nextTick = NEXT_ECHO_TICK.getOrDefault(key, Long.MIN_VALUE);
            if (now < nextTick) continue;
            NEXT_ECHO_TICK.put(key, now + EVENT_DEBOUNCE_TICKS);

            // The delay is the distance rounded up and clamped to 4..40: at 10.2 it is
            // ceil(10.2)=11, at 2 it is 4, at 60 it is 40.
            int delay = class_3532.method_15340((int) Math.ceil(Math.sqrt(listener.method_5707(position))), 4, 40);
            class_5745 vibration = new class_5745(
                    new class_5709(listener, listener.method_17682() * 0.5f),
                    delay
            );
            listener.field_13987.method_14364(new class_2675(vibration, true,
                    position.field_1352, position.field_1351, position.field_1350, 0.0f, 0.0f, 0.0f, 0.0f, 1));

            // Only glow sources the listener cannot already see.
            if (isInvisible(source) || !hasLineOfSight(world, listener, source)) {
                class_2540 buf = PacketByteBufs.create();
                buf.method_10804(source.method_5628());
                buf.method_10804(GLOW_TICKS);
                ServerPlayNetworking.send(listener, SuperHearingNetworking.GLOW, buf);
            }
        }
        // Drops only pairs whose next allowed tick is more than 100 ticks in the past, so pairs
        // that are still throttled keep their entry.
        if (NEXT_ECHO_TICK.size() > 2048) {
            NEXT_ECHO_TICK.entrySet().removeIf(entry -> entry.getValue() + 100L < now);
        }
    }

    private static boolean hasSuperHearing(class_3222 player) {
        return PassiveAccess.hasRuntime(player, PassiveRegistry.SUPER_HEARING);
    }

    /**
     * Any one of the three checks is enough: method_5767, or invisibility as reported by either
     * manager.
     */
    private static boolean isInvisible(class_3222 player) {
        return player.method_5767()
                || TranslucentManager.isInvisible(player)
                || BlackNoirManager.isInvisible(player);
    }

    private static boolean hasLineOfSight(class_3218 world, class_3222 listener, class_3222 source) {
        // The ray runs between the two players' method_33571 points; there is line of sight only
        // when the result type is class_240.field_1333.
        class_239 hit = world.method_17742(new class_3959(listener.method_33571(), source.method_33571(),
                class_3959.class_3960.field_17558, class_3959.class_242.field_1348, listener));
        return hit.method_17783() == class_239.class_240.field_1333;
    }

    /**
     * Record equality over both UUIDs makes this usable as a map key; order matters, so A hearing
     * B and B hearing A are separate entries.
     */
    private record ListenerSource(UUID listener, UUID source) {}
}
