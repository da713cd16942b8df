/*
 * Keeps the client side of the necromancer power: it reads necromancer packets into static maps,
 * sets and flags, turns key presses into request packets each tick, and draws soul echoes and the
 * energy bar. The tick handler installed by register first expires echoes and streams
 * summon-utility input, then edge-detects the ability keys. Packet receivers parse their buffer on
 * the receiving thread and apply the values through client.execute. Echo timing uses
 * SandevistanClient visual time, so spawn, capture and expiry are all compared against nowAt at
 * the echo's own position. The replicated state is cleared by reset when a tick finds no player,
 * world or connection, and on disconnect.
 */
package lorvalin.compoundv.client.necromancer;

import lorvalin.compoundv.client.animation.CompoundVPlayerAnimations;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.passive.CompoundPassivesData;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.necromancer.EchoAimSelector;
import lorvalin.compoundv.necromancer.NecromancerAction;
import lorvalin.compoundv.necromancer.NecromancerCategory;
import lorvalin.compoundv.necromancer.NecromancerNetworking;
import lorvalin.compoundv.necromancer.NecromancerSoul;
import lorvalin.compoundv.necromancer.NecromancerSummonUtilityManager;
import lorvalin.compoundv.necromancer.NecromancerSummonUtilityMode;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerManager;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1621;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;
import net.minecraft.class_3532;
import net.minecraft.class_4587;
import net.minecraft.class_4597;
import net.minecraft.class_742;
import net.minecraft.class_7923;
import net.minecraft.class_898;

/**
 * Holds everything in static fields, so one copy serves the whole client and no instance is ever
 * made.
 */
@Environment(EnvType.CLIENT)
public final class NecromancerClient {
    /**
     * Live soul echoes keyed by the id from the spawn packet. A repeat spawn with the same id
     * replaces the old echo. Entries leave on the remove packet, on expiry or capture end in
     * tickEchoes, or on reset.
     */
    private static final Map<Integer, SoulEcho> ECHOES = new HashMap<>();
    /**
     * UUIDs of entities the server marked as summons; isSummonVisual checks membership, and
     * hasLocalLivingSummons prunes stale ones.
     */
    private static final Set<UUID> SUMMON_VISUALS = new HashSet<>();
    /**
     * Summon UUID to owner UUID, filled only when the visual packet carries an owner.
     */
    private static final Map<UUID, UUID> SUMMON_OWNERS = new HashMap<>();
    /**
     * World time from method_8510 when each summon's active visual packet last arrived; entries
     * older than 60 ticks are dropped together with their owner and visual entries.
     */
    private static final Map<UUID, Long> SUMMON_LAST_SEEN = new HashMap<>();
    /**
     * Players whose boss summon or necromancer action is running. Boss and action packets both add
     * to and remove from this one set, and it alone drives isLocalActionInputLocked.
     */
    private static final Set<UUID> ACTIVE_ACTION_PLAYERS = new HashSet<>();
    /**
     * Current action per player UUID, kept only while the action packet reports it active.
     */
    private static final Map<UUID, NecromancerAction> ACTIVE_ACTION_TYPES = new HashMap<>();
    /**
     * Previous-tick key states, so each press fires only on the tick the key goes from released to
     * pressed.
     */
    private static boolean lastWheelPressed;
    private static boolean lastUsePressed;
    private static boolean lastCommandPressed;
    private static boolean lastCaptureNearbyPressed;
    /**
     * Ticks the dismiss key has been held with field_1755 null; reaching 10 sends dismiss-all, and
     * releasing earlier sends dismiss-aimed.
     */
    private static int dismissAllHoldTicks;
    /**
     * Set once dismiss-all has been sent, so a long hold sends it only once and its release sends
     * no aimed dismiss.
     */
    private static boolean dismissAllSent;
    /**
     * Energy as last sent by the server, clamped to 0..maximumEnergy.
     */
    private static float targetEnergy = 100.0F;
    /**
     * Moved toward targetEnergy each time the bar is drawn.
     */
    private static float displayedEnergy = 100.0F;
    /**
     * Never below 1 once a packet has set it, so the fill ratio cannot divide by zero.
     */
    private static float maximumEnergy = 100.0F;
    /**
     * False until the first energy packet, which keeps the bar hidden until then.
     */
    private static boolean hasEnergyState;
    /**
     * Set only for the local player, between the boss summon start and end packets.
     */
    private static boolean summoningBoss;
    /**
     * Local player's utility mode; any value but NONE makes tickSummonUtility send input every
     * tick.
     */
    private static NecromancerSummonUtilityMode utilityMode = NecromancerSummonUtilityMode.NONE;
    /**
     * Entity id of the utility summon from the last local state packet, or -1 when there is none.
     */
    private static int utilitySummonId = -1;
    /**
     * Use-key state on the previous tick, used to detect a fresh right-click during Blaze flight.
     */
    private static boolean lastUtilityUsePressed;

    private NecromancerClient() {
    }

    /**
     * Whole visual ticks at a point with a partial tick of zero; the long cast truncates the
     * double.
     */
    private static long nowAt(class_243 position) {
        // Echo bookkeeping runs on Sandevistan visual time, sampled at the echo's own position.
        return (long) SandevistanClient.visualTimeAt(position, 0.0F);
    }

    /**
     * Installs the tick handler, the echo render hook, every packet receiver and the disconnect
     * reset. It is meant to run once, because each call adds another full set of handlers.
     */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With no player, world or connection, all state is dropped each tick, so nothing
            // survives leaving a world.
            if (client.field_1724 == null
                    || client.field_1687 == null
                    || client.method_1562() == null) {
                reset();
                return;
            }

            // Echo expiry and utility input run before the key checks on every tick, whether or
            // not necromancer is the displayed power.
            tickEchoes(client);
            tickSummonUtility(client);
            boolean necromancer = isNecromancerActive();

            // The wheel screen opens on the press edge only when field_1755 is null. The press is
            // recorded even while a screen is up, so closing that screen with the key held does
            // not reopen the wheel.
            boolean wheelKey = necromancer && PowerKeyBindings.isAbilityOnePressed();
            if (wheelKey && !lastWheelPressed && client.field_1755 == null) {
                client.method_1507(new NecromancerWheelScreen());
            }
            lastWheelPressed = wheelKey;

            // Echo capture also works for players with the SOUL_HARVEST passive, even when
            // necromancer is not the displayed power.
            boolean collectKey = (necromancer
                    || CompoundPassivesData.has(PassiveRegistry.SOUL_HARVEST.id()))
                    && client.field_1690.field_1904.method_1434();
            if (collectKey && !lastUsePressed && client.field_1755 == null) {
                captureAimedEcho(client);
            }
            lastUsePressed = collectKey;

            boolean commandKey = necromancer && PowerKeyBindings.isAbilityTwoPressed();
            if (commandKey && !lastCommandPressed && client.field_1755 == null) {
                ClientPlayNetworking.send(NecromancerNetworking.COMMAND_MODE_PACKET,
                        PacketByteBufs.empty());
            }
            lastCommandPressed = commandKey;

            // Opens the souls screen on the press edge; it does not capture anything itself.
            boolean capturePressed = necromancer && PowerKeyBindings.isAbilityThreePressed();
            if (capturePressed && !lastCaptureNearbyPressed && client.field_1755 == null) {
                client.method_1507(new NecromancerSoulsScreen());
            }
            lastCaptureNearbyPressed = capturePressed;

            // Holding for 10 ticks dismisses all summons; a shorter tap dismisses the aimed one.
            boolean dismissKey = necromancer && PowerKeyBindings.isAbilityFourPressed();
            // Example: holding 4 ticks and releasing sends DISMISS_AIMED once. Holding 12 ticks
            // sends DISMISS_ALL on the 10th tick and nothing on release. If a screen opens
            // mid-hold, control lands in the else branch, which skips the aimed send and clears
            // the counter.
            if (dismissKey && client.field_1755 == null) {
                dismissAllHoldTicks++;
                if (dismissAllHoldTicks >= 10 && !dismissAllSent) {
                    ClientPlayNetworking.send(NecromancerNetworking.DISMISS_ALL_PACKET,
                            PacketByteBufs.empty());
                    dismissAllSent = true;
                }
            } else {
                if (dismissAllHoldTicks > 0 && !dismissAllSent && client.field_1755 == null) {
                    ClientPlayNetworking.send(NecromancerNetworking.DISMISS_AIMED_PACKET,
                            PacketByteBufs.empty());
                }
                dismissAllHoldTicks = 0;
                dismissAllSent = false;
            }
        });
        // Echoes are drawn at the LAST world-render stage, using that frame's camera position and
        // partial tick.
        WorldRenderEvents.LAST.register((WorldRenderContext context) -> renderEchoes(
                class_310.method_1551(), context.matrixStack(), context.consumers(),
                context.camera().method_19326(), context.tickDelta()));

        ClientPlayNetworking.registerGlobalReceiver(NecromancerNetworking.ECHO_SPAWN_PACKET,
                (client, handler, buffer, sender) -> {
                    // Fields are read in wire order: id, type id, x, y, z, lifetime, slime size.
                    // All of them are read before client.execute, so the queued task captures only
                    // plain values.
                    int id = buffer.method_10816();
                    class_2960 typeId = buffer.method_10810();
                    double x = buffer.readDouble();
                    double y = buffer.readDouble();
                    double z = buffer.readDouble();
                    int lifetimeTicks = buffer.method_10816();
                    int slimeSize = buffer.readInt();
                    // An unknown type id drops the echo silently. Lifetime is at least 1, so an
                    // echo with lifetime 0 spawned at visual time 500 expires at 501.
                    client.execute(() -> {
                        Optional<class_1299<?>> optionalType =
                                class_7923.field_41177.method_17966(typeId);
                        if (client.field_1687 == null
                                || optionalType.isEmpty()) {
                            return;
                        }
                        class_243 position = new class_243(x, y, z);
                        // The display entity starts null and is created lazily on first render.
                        ECHOES.put(id, new SoulEcho(id, optionalType.get(),
                                position, nowAt(position) + Math.max(1, lifetimeTicks), slimeSize,
                                (class_1297) null));
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(NecromancerNetworking.ECHO_REMOVE_PACKET,
                (client, handler, buffer, sender) -> {
                    int id = buffer.method_10816();
                    client.execute(() -> ECHOES.remove(id));
                });
        ClientPlayNetworking.registerGlobalReceiver(NecromancerNetworking.ECHO_CAPTURE_START_PACKET,
                (client, handler, buffer, sender) -> {
                    // Capture start is stamped with the client's own visual time at the echo. An
                    // echo that is already gone ignores the packet.
                    int id = buffer.method_10816();
                    int shrinkTicks = buffer.method_10816();
                    client.execute(() -> {
                        SoulEcho echo = ECHOES.get(id);
                        if (echo != null && client.field_1687 != null) {
                            echo.startCapture(nowAt(echo.position()), shrinkTicks);
                        }
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(NecromancerNetworking.SOUL_SYNC_PACKET,
                (client, handler, buffer, sender) -> {
                    // Builds a full replacement map. The wire format is a category count, then for
                    // each category its enum, a soul count, and each soul's UUID, type id,
                    // optional name and slime size.
                    EnumMap<NecromancerCategory, List<NecromancerSoul>> synced =
                            new EnumMap<>(NecromancerCategory.class);
                    int categories = buffer.method_10816();
                    for (int i = 0; i < categories; i++) {
                        NecromancerCategory category = buffer.method_10818(
                                NecromancerCategory.class);
                        int souls = buffer.method_10816();
                        List<NecromancerSoul> list = new ArrayList<>();
                        for (int index = 0; index < souls; index++) {
                            UUID entityUuid = buffer.method_10790();
                            class_2960 type = buffer.method_10810();
                            boolean hasName = buffer.readBoolean();
                            String name = hasName ? buffer.method_19772() : null;
                            int slimeSize = buffer.readInt();
                            list.add(new NecromancerSoul(
                                    entityUuid, type, name, slimeSize));
                        }
                        // A category missing from the packet is absent from the map rather than
                        // present as an empty list.
                        synced.put(category, list);
                    }
                    client.execute(() -> {
                        if (client.field_1724 != null) {
                            PlayerPowerData data = PowerManager.getData(client.field_1724);
                            // The synced map replaces the stored souls wholesale, and an open
                            // souls screen is refreshed to match.
                            data.setNecromancerSouls(synced);
                            if (client.field_1755 instanceof NecromancerSoulsScreen screen) {
                                screen.refreshFromServer();
                            }
                        }
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(NecromancerNetworking.ENERGY_PACKET,
                (client, handler, buffer, sender) -> {
                    float current = buffer.readFloat();
                    float maximum = buffer.readFloat();
                    client.execute(() -> {
                        // Example: current 130 with maximum 100 gives a target of 100; a maximum
                        // of 0 becomes 1.
                        maximumEnergy = Math.max(1.0F, maximum);
                        targetEnergy = Math.max(0.0F, Math.min(maximumEnergy, current));
                        hasEnergyState = true;
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(
                NecromancerNetworking.BOSS_SUMMON_START_PACKET,
                (client, handler, buffer, sender) -> {
                    // The packet carries an entity id. Only a player entity found in the loaded
                    // world is tracked, so a player not loaded on this client is ignored.
                    int playerId = buffer.method_10816();
                    client.execute(() -> {
                        if (client.field_1687 == null) {
                            return;
                        }
                        class_1297 entity = client.field_1687.method_8469(playerId);
                        if (entity instanceof class_742 remote) {
                            // Membership here locks action input when the player is the local one;
                            // summoningBoss is set only for the local player.
                            ACTIVE_ACTION_PLAYERS.add(remote.method_5667());
                            if (remote == client.field_1724) {
                                summoningBoss = true;
                            }
                            CompoundVPlayerAnimations.playRitualAnimation(remote);
                        }
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(NecromancerNetworking.BOSS_SUMMON_END_PACKET,
                (client, handler, buffer, sender) -> {
                    int playerId = buffer.method_10816();
                    client.execute(() -> {
                        if (client.field_1687 == null) {
                            return;
                        }
                        class_1297 entity = client.field_1687.method_8469(playerId);
                        if (entity instanceof class_742 remote) {
                            // Ending clears the lock and, for the local player, summoningBoss; no
                            // animation is started here.
                            ACTIVE_ACTION_PLAYERS.remove(remote.method_5667());
                            if (remote == client.field_1724) {
                                summoningBoss = false;
                            }
                        }
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(NecromancerNetworking.SUMMON_VISUAL_PACKET,
                (client, handler, buffer, sender) -> {
                    // Active packets add the visual and refresh its last-seen time; inactive
                    // packets drop all three entries. When field_1687 is null no time is recorded,
                    // so the pruning in hasLocalLivingSummons never sees that entry.
                    UUID uuid = buffer.method_10790();
                    boolean active = buffer.readBoolean();
                    boolean hasOwner = buffer.readBoolean();
                    UUID owner = hasOwner ? buffer.method_10790() : null;
                    client.execute(() -> {
                        if (active) {
                            SUMMON_VISUALS.add(uuid);
                            if (owner != null) {
                                SUMMON_OWNERS.put(uuid, owner);
                            }
                            if (client.field_1687 != null) {
                                SUMMON_LAST_SEEN.put(uuid, client.field_1687.method_8510());
                            }
                        } else {
                            SUMMON_VISUALS.remove(uuid);
                            SUMMON_OWNERS.remove(uuid);
                            SUMMON_LAST_SEEN.remove(uuid);
                        }
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(NecromancerNetworking.ACTION_VISUAL_PACKET,
                (client, handler, buffer, sender) -> {
                    int playerId = buffer.method_10816();
                    // The action is stored per player UUID for isLocalSoulOrbConsumptionActive,
                    // and the animation call receives the active flag for both start and stop.
                    NecromancerAction action = buffer.method_10818(NecromancerAction.class);
                    boolean active = buffer.readBoolean();
                    client.execute(() -> {
                        if (client.field_1687 == null) {
                            return;
                        }
                        class_1297 entity = client.field_1687.method_8469(playerId);
                        if (entity instanceof class_742 remote) {
                            if (active) {
                                ACTIVE_ACTION_PLAYERS.add(remote.method_5667());
                                ACTIVE_ACTION_TYPES.put(remote.method_5667(), action);
                            } else {
                                ACTIVE_ACTION_PLAYERS.remove(remote.method_5667());
                                ACTIVE_ACTION_TYPES.remove(remote.method_5667());
                            }
                            CompoundVPlayerAnimations.playNecromancerAction(remote, action, active);
                        }
                    });
                });
        ClientPlayNetworking.registerGlobalReceiver(NecromancerNetworking.UTILITY_STATE_PACKET,
                (client, handler, buffer, sender) -> {
                    // The summon UUID and entity id are present only when hasSummon is true;
                    // otherwise summon is null and summonId is -1.
                    UUID owner = buffer.method_10790();
                    NecromancerSummonUtilityMode mode = buffer.method_10818(NecromancerSummonUtilityMode.class);
                    boolean hasSummon = buffer.readBoolean();
                    UUID summon = hasSummon ? buffer.method_10790() : null;
                    int summonId = hasSummon ? buffer.method_10816() : -1;
                    client.execute(() -> {
                        // The old local mode is captured before the update so the Blaze-flight
                        // exit check below can compare against it.
                        NecromancerSummonUtilityMode previousLocalMode = utilityMode;
                        // The shared manager and the phantom attachment are updated for every
                        // owner, local or remote. A PHANTOM_GLIDER mode without a summon detaches.
                        NecromancerSummonUtilityManager.setClientUtilityState(owner, summon, mode);
                        if (mode == NecromancerSummonUtilityMode.PHANTOM_GLIDER && summon != null) {
                            NecromancerPhantomAttachmentClient.attach(owner, summon, summonId);
                        } else {
                            NecromancerPhantomAttachmentClient.detach(owner);
                        }
                        // Only the local player's packets change utilityMode. The use key is
                        // seeded with its current state, so a right-click already held is not seen
                        // as a new click by tickSummonUtility.
                        if (client.field_1724 != null && client.field_1724.method_5667().equals(owner)) {
                            utilityMode = mode;
                            utilitySummonId = summonId;
                            lastUtilityUsePressed = client.field_1690.field_1904.method_1434();
                            // Only a change from BLAZE_FLIGHT to NONE triggers method_5848; other
                            // transitions leave the player as is.
                            if (previousLocalMode == NecromancerSummonUtilityMode.BLAZE_FLIGHT
                                    && mode == NecromancerSummonUtilityMode.NONE
                                    && client.field_1724.method_5765()) {
                                client.field_1724.method_5848();
                            }
                        }
                    });
                });
        // Disconnect clears state at once rather than waiting for the next tick's null checks.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }


    /**
     * Counts from the player's PowerManager data as filled by SOUL_SYNC_PACKET; returns 0 when
     * there is no player.
     */
    public static int soulCount(NecromancerCategory category) {
        if (class_310.method_1551().field_1724 != null) {
            return PowerManager.getData(class_310.method_1551().field_1724)
                    .getNecromancerSouls(category).size();
        }
        return 0;
    }

    /**
     * The flag alone is not enough: switching the displayed power away hides the boss state
     * without clearing it.
     */
    public static boolean isSummoningBoss() {
        return summoningBoss && isNecromancerActive();
    }

    /**
     * True while the server reports any boss summon or action running for the local player.
     */
    public static boolean isLocalActionInputLocked() {
        var client = class_310.method_1551();
        return client.field_1724 != null
                && ACTIVE_ACTION_PLAYERS.contains(client.field_1724.method_5667());
    }

    /**
     * Compares the stored action for the local UUID; a missing entry yields null, which gives
     * false here.
     */
    public static boolean isLocalSoulOrbConsumptionActive() {
        var client = class_310.method_1551();
        return client.field_1724 != null
                && ACTIVE_ACTION_TYPES.get(client.field_1724.method_5667()) == NecromancerAction.CONSUME_ORB;
    }

    /**
     * Necromancer counts as active only when it is the displayed power in CompoundControlsData.
     */
    public static boolean isNecromancerActive() {
        return CompoundControlsData.isDisplayedPower("necromancer");
    }

    /**
     * Returns false for null. Membership is by UUID, so it holds for any entity instance that
     * carries that UUID.
     */
    public static boolean isSummonVisual(class_1297 entity) {
        return entity != null && SUMMON_VISUALS.contains(entity.method_5667());
    }

    /**
     * Whether the local player owns any summon whose visual was refreshed within the last 60 ticks.
     * Stale summon entries are pruned along the way.
     */
    public static boolean hasLocalLivingSummons() {
        var client = class_310.method_1551();
        if (client.field_1724 == null || client.field_1687 == null) {
            return false;
        }
        // Example: at world time 1000, an entry last seen at 940 is kept, and one last seen at 939
        // is pruned along with its owner and visual entries.
        long now = client.field_1687.method_8510();
        // Drop a mapping only after it has been unseen for more than 60 ticks.
        SUMMON_LAST_SEEN.entrySet().removeIf(entry -> {
            if (entry.getValue() >= now - 60L) {
                return false;
            }
            SUMMON_OWNERS.remove(entry.getKey());
            SUMMON_VISUALS.remove(entry.getKey());
            return true;
        });
        // Ownership is read from SUMMON_OWNERS values after pruning, so summons sent without an
        // owner never count.
        return SUMMON_OWNERS.containsValue(client.field_1724.method_5667());
    }

    /**
     * True while energy is below full, meaning the target is more than 0.05 under maximum or the
     * displayed value still lags by more than 0.5. Once both are near full, this returns false.
     */
    public static boolean shouldReplaceExperienceBar() {
        return hasEnergyState && isNecromancerActive()
                && (targetEnergy < maximumEnergy - 0.05F
                || displayedEnergy < maximumEnergy - 0.5F);
    }

    public static float resourceEnergy() {
        return targetEnergy;
    }

    public static float resourceMaximum() {
        return maximumEnergy;
    }

    /**
     * Easing runs per call, not per tick: each draw closes 18% of the gap. Going from 100 toward
     * 50, the display reads 91 after one draw, then about 83.6, and it snaps to the target once
     * within 0.08.
     */
    public static void renderEnergyBar(class_332 context, int x) {
        displayedEnergy += (targetEnergy - displayedEnergy) * 0.18F;
        if (Math.abs(displayedEnergy - targetEnergy) < 0.08F) {
            displayedEnergy = targetEnergy;
        }
        // The bar sits 29 pixels above method_51443 and is 182 wide and 5 tall. Fill example: 50
        // of 100 gives round(91.0) = 91 pixels, clamped to 0..182.
        int y = context.method_51443() - 29;
        int width = 182;
        int fill = Math.max(0, Math.min(width,
                Math.round(width * displayedEnergy / maximumEnergy)));
        context.method_25294(x, y, x + width, y + 5, 0xAA071616);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 4, 0xAA0E2C2A);
        if (fill > 0) {
            context.method_25294(x, y, x + fill, y + 5, 0xFF1FBFAE);
            context.method_25294(x, y, x + fill, y + 1, 0xFFB8FFF8);
        }
        // The number shows the target rather than the eased value, centered on half of
        // method_51421 and 9 pixels above the bar.
        context.method_25300(class_310.method_1551().field_1772,
                Integer.toString(Math.round(targetEnergy)), context.method_51421() / 2,
                y - 9, 0x9FFFF6);
    }

    /** Clears all replicated client state. */
    public static void resetHudState() {
        reset();
    }

    /**
     * Writes only the category enum as the payload.
     */
    public static void sendSummon(NecromancerCategory category) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10817(category);
        ClientPlayNetworking.send(NecromancerNetworking.SUMMON_PACKET, buffer);
    }

    /**
     * Sends the same packet as holding the dismiss key for 10 ticks.
     */
    public static void sendDismissAll() {
        ClientPlayNetworking.send(NecromancerNetworking.DISMISS_ALL_PACKET,
                PacketByteBufs.empty());
    }

    /**
     * Each echo is checked against the visual time at its own position. It leaves when its expiry
     * is reached or when a started capture has run for shrinkTicks; for example, a capture started
     * at 300 with 20 shrink ticks is removed at 320. Removal goes through the iterator so the map
     * is not modified during iteration.
     */
    private static void tickEchoes(class_310 client) {
        if (client.field_1687 == null || ECHOES.isEmpty()) {
            return;
        }
        Iterator<SoulEcho> iterator = ECHOES.values().iterator();
        while (iterator.hasNext()) {
            SoulEcho echo = iterator.next();
            long now = nowAt(echo.position());
            if (echo.expiresAt() <= now) {
                iterator.remove();
                continue;
            }
            if (echo.captureStartedAt() >= 0L
                    && now - echo.captureStartedAt() >= echo.shrinkTicks()) {
                iterator.remove();
            }
        }
    }

    /**
     * Sends only the echo id; nothing is sent when aimedEcho finds none.
     */
    private static void captureAimedEcho(class_310 client) {
        SoulEcho echo = aimedEcho(client);
        if (echo != null) {
            class_2540 buffer = PacketByteBufs.create();
            buffer.method_10804(echo.id());
            ClientPlayNetworking.send(NecromancerNetworking.CAPTURE_ECHO_PACKET, buffer);
        }
    }

    /**
     * Runs every tick while a utility mode is active; with mode NONE or no player it only clears
     * the use-key memory.
     */
    private static void tickSummonUtility(class_310 client) {
        if (utilityMode == NecromancerSummonUtilityMode.NONE
                || client.field_1724 == null) {
            lastUtilityUsePressed = false;
            return;
        }
        boolean gameplayInput = PowerKeyBindings.isGameplayInputAllowed();
        class_2540 buffer = PacketByteBufs.create();
        // Two axes from key pairs: field_1894 minus field_1881, then field_1849 minus field_1913.
        // Each axis is -1, 0 or 1, and holding both keys of a pair cancels to 0. Every axis and
        // flag is zeroed when gameplay input is not allowed.
        buffer.writeFloat(gameplayInput
                ? (client.field_1690.field_1894.method_1434() ? 1.0F : 0.0F)
                - (client.field_1690.field_1881.method_1434() ? 1.0F : 0.0F)
                : 0.0F);
        buffer.writeFloat(gameplayInput
                ? (client.field_1690.field_1849.method_1434() ? 1.0F : 0.0F)
                - (client.field_1690.field_1913.method_1434() ? 1.0F : 0.0F)
                : 0.0F);
        // The order of these three flags after the two axes is the wire format of
        // UTILITY_INPUT_PACKET.
        buffer.writeBoolean(gameplayInput && client.field_1690.field_1903.method_1434());
        buffer.writeBoolean(gameplayInput && client.field_1690.field_1832.method_1434());
        buffer.writeBoolean(gameplayInput && client.field_1690.field_1867.method_1434());
        // Sent every tick whether or not anything changed.
        ClientPlayNetworking.send(NecromancerNetworking.UTILITY_INPUT_PACKET, buffer);

        boolean usePressedRaw = client.field_1690.field_1904.method_1434();
        boolean usePressed = gameplayInput && usePressedRaw;
        // During Blaze flight a fresh right-click requests a dismount.
        boolean dismountRequested = utilityMode == NecromancerSummonUtilityMode.BLAZE_FLIGHT
                && usePressed && !lastUtilityUsePressed;
        if (dismountRequested) {
            ClientPlayNetworking.send(NecromancerNetworking.UTILITY_DISMOUNT_PACKET,
                    PacketByteBufs.empty());
        }
        // While gameplay input is blocked, track the raw key so a press held across it is not a new click.
        lastUtilityUsePressed = gameplayInput ? usePressed : usePressedRaw;
    }

    /**
     * Every echo becomes a candidate made of its id and position. EchoAimSelector.selectBest picks
     * an id using two vectors taken from the player at partial tick 1.0. If that id is not a key
     * in ECHOES, the lookup yields null.
     */
    private static SoulEcho aimedEcho(class_310 client) {
        if (client.field_1724 == null || ECHOES.isEmpty()) {
            return null;
        }
        int bestId = EchoAimSelector.selectBest(client.field_1724.method_5836(1.0F),
                client.field_1724.method_5828(1.0F),
                ECHOES.values().stream()
                        .map(echo -> new EchoAimSelector.Candidate(
                                echo.id(), echo.position()))
                        .toList());
        return ECHOES.get(bestId);
    }

    /** Set to {@code true} while soul echoes are being rendered. */
    public static final ThreadLocal<Boolean> RENDERING_ECHO =
            ThreadLocal.withInitial(() -> false);

    /**
     * Draws each echo as a real entity instance at its stored position, spinning and bobbing in
     * visual time and shrinking once capture has started.
     */
    private static void renderEchoes(class_310 client, class_4587 matrices,
                                     class_4597 consumers, class_243 camera,
                                     float tickDelta) {
        if (client.field_1687 == null || ECHOES.isEmpty()) {
            return;
        }
        // Echoes are skipped entirely when SoulVisibilityPreference hides them, though they still
        // tick and expire.
        if (!SoulVisibilityPreference.visible()) {
            return;
        }
        class_898 dispatcher = client.method_1561();
        // method_3948 is set false for the whole loop and set true again afterwards, and
        // RENDERING_ECHO marks the same span.
        dispatcher.method_3948(false);
        RENDERING_ECHO.set(true);
        for (SoulEcho echo : ECHOES.values()) {
            // Sample time at each echo's own position.
            double echoTime = SandevistanClient.visualTimeAt(echo.position(), tickDelta);
            // The partial tick is sampled from the echo's x and z only.
            float echoDelta = SandevistanClient.tickDeltaAt(
                    echo.position().field_1352, echo.position().field_1350, tickDelta);
            class_1297 entity = echo.entity();
            if (entity == null) {
                // The entity is created once from the type and cached in the record. If the type
                // cannot create one, the echo is skipped this frame and retried on the next.
                entity = echo.type().method_5883(client.field_1687);
                if (entity == null) {
                    continue;
                }
                echo.entity(entity);
                // Apply the remembered slime size to the freshly created display entity.
                if (entity instanceof class_1621 slime
                        && echo.slimeSize() > 0) {
                    slime.method_7161(echo.slimeSize(), true);
                }
            }
            // Offsets are relative to the camera; y adds a bob of 0.05 blocks with a period of
            // about 52 visual ticks (2π / 0.12).
            double x = echo.position().field_1352 - camera.field_1352;
            double y = echo.position().field_1351 - camera.field_1351 + Math.sin(echoTime * 0.12D) * 0.05D;
            double z = echo.position().field_1350 - camera.field_1350;
            // Spins 2 degrees per visual tick: at echoTime 200 the yaw is 400 % 360 = 40.
            float yaw = (float) (echoTime * 2.0D) % 360.0F;
            entity.method_36456(yaw);
            entity.method_36457(0.0F);
            // The entity's own position and rotation are set to the echo's, while drawing uses the
            // translated matrix with a zero offset.
            entity.method_5808(
                    echo.position().field_1352, echo.position().field_1351, echo.position().field_1350, yaw, 0.0F);

            float scale = 1.0F;
            if (echo.captureStartedAt() >= 0L) {
                // Shrink example: with shrinkTicks 20 and 10 ticks elapsed, progress is 0.5.
                // finalScale is 0.25 over the larger of method_17681 and method_17682, clamped to
                // 0.05..0.35, so a 2.0-tall entity ends at 0.125 and a 0.5 one at 0.35. Scale runs
                // from 1.0 at progress 0 to finalScale at progress 1.
                float progress = class_3532.method_15363((float) ((echoTime
                        - echo.captureStartedAt()) / echo.shrinkTicks()), 0.0F, 1.0F);
                float finalScale = class_3532.method_15363(
                        0.25F / Math.max(entity.method_17681(), entity.method_17682()), 0.05F, 0.35F);
                scale = class_3532.method_16439(progress, 1.0F, finalScale);
            }
            // Pushing and popping keep each echo's translate and scale from carrying over into the
            // next echo.
            matrices.method_22903();
            matrices.method_22904(x, y, z);
            matrices.method_22905(scale, scale, scale);
            dispatcher.method_3954(entity, 0.0D, 0.0D, 0.0D, yaw, echoDelta, matrices,
                    consumers, 15728880);
            matrices.method_22909();
        }
        RENDERING_ECHO.set(false);
        dispatcher.method_3948(true);
    }

    /**
     * Returns replicated and input state to the fields' starting values, including energy 100 with
     * hasEnergyState false, and clears the phantom attachments and the shared utility states.
     * RENDERING_ECHO is not touched.
     */
    private static void reset() {
        ECHOES.clear();
        SUMMON_VISUALS.clear();
        SUMMON_OWNERS.clear();
        SUMMON_LAST_SEEN.clear();
        ACTIVE_ACTION_PLAYERS.clear();
        ACTIVE_ACTION_TYPES.clear();
        NecromancerPhantomAttachmentClient.clear();
        lastWheelPressed = false;
        lastUsePressed = false;
        lastCommandPressed = false;
        lastCaptureNearbyPressed = false;
        dismissAllHoldTicks = 0;
        dismissAllSent = false;
        targetEnergy = 100.0F;
        displayedEnergy = 100.0F;
        maximumEnergy = 100.0F;
        hasEnergyState = false;
        summoningBoss = false;
        utilityMode = NecromancerSummonUtilityMode.NONE;
        utilitySummonId = -1;
        lastUtilityUsePressed = false;
        NecromancerSummonUtilityManager.clearClientUtilityStates();
    }

    /**
     * Record components are final, so the mutable parts live in one-element arrays: entityBox
     * caches the display entity, and captureState holds the capture start and the shrink length.
     */
    @Environment(EnvType.CLIENT)
    private record SoulEcho(int id, class_1299<?> type, class_243 position, long expiresAt,
                            int slimeSize, class_1297[] entityBox, long[] captureState) {
        /**
         * New echoes start uncaptured: a start of -1 means no capture, and the shrink length
         * defaults to 20.
         */
        private SoulEcho(int id, class_1299<?> type, class_243 position, long expiresAt,
                         int slimeSize, class_1297 entity) {
            this(id, type, position, expiresAt, slimeSize, new class_1297[]{entity},
                    new long[]{-1L, 20L});
        }

        private class_1297 entity() {
            return entityBox[0];
        }

        private void entity(class_1297 entity) {
            entityBox[0] = entity;
        }

        /**
         * The shrink length is at least 1, which keeps the progress division in renderEchoes from
         * dividing by zero.
         */
        private void startCapture(long startedAt, int shrinkTicks) {
            captureState[0] = startedAt;
            captureState[1] = Math.max(1, shrinkTicks);
        }

        private long captureStartedAt() {
            return captureState[0];
        }

        /**
         * Stored as a long in the shared array and narrowed back to int.
         */
        private int shrinkTicks() {
            return (int) captureState[1];
        }
    }
}
