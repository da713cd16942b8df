/*
 * Runs the client side of the shifter power. Packet receivers update the shifter library, a
 * per-owner appearance map keyed by UUID, and a single countdown timer. A tick handler sends
 * library and clear requests on key presses, and render code reads disguises and transition
 * progress from the map. Progress and timer values are computed from world time elapsed since the
 * last sync, so nothing is advanced per tick. reset wipes all of this when there is no player,
 * world or connection and on disconnect, and a resource reload rebuilds the hand mappings and
 * clears the renderer cache.
 */
package lorvalin.compoundv.client.shifter;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.speed.ShifterPlayerRenderProxy;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.shifter.ShifterDisguise;
import lorvalin.compoundv.shifter.ShifterMobManager;
import lorvalin.compoundv.shifter.ShifterNetworking;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.resource.ResourceManagerHelper;
import net.fabricmc.fabric.api.resource.SimpleSynchronousResourceReloadListener;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_2487;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_437;
import net.minecraft.class_742;

@Environment(EnvType.CLIENT)
public final class ShifterClient {
    /**
     * Holds an entry only while an owner has an active disguise or a transition. It is written
     * only inside client.execute and read by render code on the client thread.
     */
    private static final Map<UUID, AppearanceState> APPEARANCES = new HashMap<>();
    /**
     * Key states from the previous tick, so a request fires once per press rather than on every
     * tick the key is held.
     */
    private static boolean lastLibrary;
    private static boolean lastClear;

    /**
     * The server-sent tick count, paired with the world tick at which it arrived, so the remaining
     * time can be derived later.
     */
    private static UUID timerEntry;
    private static int timerTicks;
    private static long timerSyncedWorldTick;

    private ShifterClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(ShifterNetworking.LIBRARY_SYNC, (client, handler, buffer, sender) -> {
            class_2487 nbt = buffer.method_10798();
            client.execute(() -> {
                if (client.field_1724 == null) {
                    return;
                }

                // A missing compound is replaced with an empty one, so readNbt always receives a
                // compound.
                PowerManager.getData(client.field_1724).getShifterData().readNbt(nbt == null ? new class_2487() : nbt);
                client.field_1724.method_18382();

                class_437 currentScreen = client.field_1755;
                // An open library screen is refreshed in place with the new data.
                if (currentScreen instanceof ShifterLibraryScreen screen) {
                    screen.refreshFromServer();
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ShifterNetworking.OPEN_LIBRARY,
                (client, handler, buffer, sender) -> client.execute(() -> client.method_1507(new ShifterLibraryScreen())));

        ClientPlayNetworking.registerGlobalReceiver(ShifterNetworking.APPEARANCE_SYNC, (client, handler, buffer, sender) -> {
            UUID owner = buffer.method_10790();
            // Packet layout: owner UUID, then a flag plus an optional active disguise, then a
            // transitioning flag. If transitioning, it continues with a flag plus an optional
            // target and two var-ints for remaining ticks and duration. The reads must follow the
            // server's write order.
            ShifterDisguise active = buffer.readBoolean() ? ShifterDisguise.readNbt(buffer.method_10798()) : null;
            boolean transitioning = buffer.readBoolean();
            ShifterDisguise target = null;
            int remaining = 0;
            int duration = 60;
            if (transitioning) {
                boolean hasTarget = buffer.readBoolean();
                if (hasTarget) {
                    target = ShifterDisguise.readNbt(buffer.method_10798());
                }
                remaining = buffer.method_10816();
                duration = buffer.method_10816();
            }
            ShifterDisguise finalTarget = target;
            int finalRemaining = remaining;
            int finalDuration = duration;
            client.execute(() -> {
                // An entry is dropped only when the sync carries neither a disguise nor a
                // transition.
                if (active == null && !transitioning) {
                    APPEARANCES.remove(owner);
                } else {
                    APPEARANCES.put(owner, new AppearanceState(active, finalTarget, transitioning, finalRemaining, finalDuration,
                            client.field_1687 == null ? 0L : client.field_1687.method_8510()));
                }
                if (client.field_1687 != null) {
                    // Scans the loaded entities for the first one with this UUID, and applies the
                    // disguise only if that entity is a class_1308.
                    for (class_1297 entity : client.field_1687.method_18112()) {
                        if (entity.method_5667().equals(owner) && entity instanceof class_1308 mob) {
                            ShifterMobManager.setClientActive(mob, active);
                            break;
                        }
                    }
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ShifterNetworking.TIMER_SYNC, (client, handler, buffer, sender) -> {
            boolean active = buffer.readBoolean();
            // An inactive sync clears the entry and sets the ticks to 0, so timerRemainingTicks
            // then returns 0.
            UUID id = active ? buffer.method_10790() : null;
            int ticks = active ? buffer.method_10816() : 0;
            client.execute(() -> {
                timerEntry = id;
                timerTicks = ticks;
                timerSyncedWorldTick = client.field_1687 == null ? 0L : client.field_1687.method_8510();
            });
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
                reset();
                return;
            }

            boolean activePower = TheBoysMod.id("the_shifter").equals(CompoundControlsData.displayedPowerId());
            boolean library = activePower && PowerKeyBindings.isAbilityOnePressed();
            // Sends only on the transition from not pressed to pressed, and only with no screen
            // open. lastLibrary is updated regardless, so a key already held when a screen closes
            // does not fire until it is released and pressed again.
            if (library && !lastLibrary && client.field_1755 == null) {
                ClientPlayNetworking.send(ShifterNetworking.LIBRARY_REQUEST, PacketByteBufs.empty());
            }
            lastLibrary = library;

            boolean clear = activePower && PowerKeyBindings.isAbilityTwoPressed();
            if (clear && !lastClear && client.field_1755 == null) {
                ClientPlayNetworking.send(ShifterNetworking.CLEAR_REQUEST, PacketByteBufs.empty());
            }
            lastClear = clear;
        });

        ResourceManagerHelper.get(class_3264.field_14188).registerReloadListener(new SimpleSynchronousResourceReloadListener() {
            @Override
            public class_2960 getFabricId() {
                return TheBoysMod.id("shifter_render_cache");
            }

            @Override
            public void method_14491(class_3300 manager) {
                ShifterHandMappings.reload(manager);
                ShifterRenderer.clear();
            }
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    /**
     * Mid-transition, the old look is shown until progress reaches 0.52. Example: duration 60,
     * remaining 30 at sync, 2 ticks later gives progress 1 − 28/60 ≈ 0.533, so the target is
     * shown.
     */
    public static ShifterDisguise renderedDisguise(UUID owner, float tickDelta) {
        AppearanceState state = APPEARANCES.get(owner);
        if (state == null) {
            return null;
        }

        if (!state.transitioning) {
            return state.active;
        }

        return state.progress() < 0.52F ? state.active : state.target;
    }

    /**
     * Returns null when the owner has no entry or is not transitioning, so callers treat a
     * non-null result as an ongoing transition.
     */
    public static TransitionAppearance transitionAppearance(UUID owner) {
        AppearanceState state = APPEARANCES.get(owner);
        if (state == null || !state.transitioning) {
            return null;
        }

        return new TransitionAppearance(state.active, state.target, state.progress());
    }

    public static ShifterDisguise activeDisguise(UUID owner) {
        AppearanceState state = APPEARANCES.get(owner);
        return state == null ? null : state.active;
    }

    /**
     * Goes through renderedDisguise, so the answer switches partway through a transition along
     * with what is drawn.
     */
    public static boolean isMobDisguise(UUID owner) {
        ShifterDisguise disguise = renderedDisguise(owner, 0.0F);
        return disguise != null && disguise.kind() == ShifterDisguise.Kind.MOB;
    }

    public static ShifterDisguise playerDisguise(UUID owner) {
        ShifterDisguise disguise = renderedDisguise(owner, 0.0F);
        return disguise != null && disguise.kind() == ShifterDisguise.Kind.PLAYER ? disguise : null;
    }

    /**
     * Takes the skin from a render proxy prepared for the disguised player. The result is null
     * unless the rendered disguise is a player disguise; the cape and elytra helpers below follow
     * the same rule.
     */
    public static class_2960 skinTexture(class_742 player) {
        ShifterDisguise disguise = playerDisguise(player.method_5667());
        return disguise == null ? null : ShifterPlayerRenderProxy.prepare(player, disguise, 0.0F).entity().method_3117();
    }

    public static class_2960 capeTexture(class_742 player) {
        ShifterDisguise disguise = playerDisguise(player.method_5667());
        return disguise == null ? null : ShifterPlayerRenderProxy.prepare(player, disguise, 0.0F).entity().method_3119();
    }

    public static class_2960 elytraTexture(class_742 player) {
        ShifterDisguise disguise = playerDisguise(player.method_5667());
        return disguise == null ? null : ShifterPlayerRenderProxy.prepare(player, disguise, 0.0F).entity().method_3122();
    }

    /**
     * Remaining time is the synced ticks minus whole world ticks since sync, minus tickDelta
     * unless method_1493 returns true. Example: 100 ticks synced at world tick 1000, now 1010,
     * tickDelta 0.5 gives 89.5. The result never goes below 0.
     */
    public static double timerRemainingTicks(float tickDelta) {
        if (timerEntry == null || timerTicks <= 0) {
            return 0.0D;
        }

        class_310 client = class_310.method_1551();
        long now = client.field_1687 == null ? timerSyncedWorldTick : client.field_1687.method_8510();
        // Elapsed time is clamped at 0 in case the world time is earlier than the sync tick.
        long elapsed = Math.max(0L, now - timerSyncedWorldTick);
        return Math.max(0.0D, timerTicks - elapsed - (client.method_1493() ? 0.0F : tickDelta));
    }

    private static void reset() {
        APPEARANCES.clear();
        timerEntry = null;
        timerTicks = 0;
        timerSyncedWorldTick = 0L;
        lastLibrary = false;
        lastClear = false;
        ShifterRenderer.clear();
    }

    @Environment(EnvType.CLIENT)
    private record AppearanceState(ShifterDisguise active, ShifterDisguise target, boolean transitioning,
                                   int remainingAtSync, int duration, long syncedWorldTick) {
        /**
         * Progress runs from 0 to 1 as the synced remaining ticks count down against the duration.
         * Example: remaining 60, duration 60, 15 ticks elapsed gives 1 − 45/60 = 0.25. A duration
         * of 0 is treated as 1 to avoid division by zero, and a remaining count above the duration
         * clamps progress to 0.
         */
        float progress() {
            class_310 client = class_310.method_1551();
            long now = client.field_1687 == null ? syncedWorldTick : client.field_1687.method_8510();
            long elapsed = Math.max(0L, now - syncedWorldTick);
            float remaining = Math.max(0.0F, remainingAtSync - elapsed);
            return 1.0F - Math.min(1.0F, remaining / Math.max(1, duration));
        }
    }

    @Environment(EnvType.CLIENT)
    public record TransitionAppearance(ShifterDisguise source, ShifterDisguise target, float progress) {
    }
}
