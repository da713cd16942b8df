/*
 * Runs the server side of an admin panel that lets an operator inspect and edit powers, passives,
 * V values and config for online players. open gives the viewer a random session token, stores it
 * in SESSIONS and sends a full snapshot. Each client packet carries that token and is decoded on
 * the network handler, then passed to the server thread through server.execute. There handleAction
 * or handlePassiveAction checks the token again before changing anything, then resends a snapshot.
 * A tick listener and a passive-mutation listener push fresh snapshots to every authorized viewer.
 * Resetting all configs needs two requests within RESET_CONFIRMATION_TICKS.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.config.PowerConfigRegistry;
import lorvalin.compoundv.passive.PassiveDefinition;
import lorvalin.compoundv.passive.PassiveGrantService;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.PassiveResolver;
import lorvalin.compoundv.passive.PassiveStatEffects;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerAvailabilityManager;
import lorvalin.compoundv.power.PowerHudNetworking;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.SafeModeNetworking;
import lorvalin.compoundv.power.VSystemManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_124;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3222;
import net.minecraft.server.MinecraftServer;

public final class CompoundAdminPanelNetworking {
    public static final class_2960 SNAPSHOT_PACKET = TheBoysMod.id("admin_panel_snapshot");
    public static final class_2960 ACTION_PACKET = TheBoysMod.id("admin_panel_action");
    public static final class_2960 PASSIVE_ACTION_PACKET = TheBoysMod.id("admin_panel_passive_action");
    public static final class_2960 CLOSE_PACKET = TheBoysMod.id("admin_panel_close");
    private static final UUID EMPTY_UUID = new UUID(0L, 0L);
    /**
     * Maps each viewer's UUID to that viewer's current session token, so a viewer has one token at
     * a time. Reopening replaces the token, and packets still carrying the old one then fail
     * isAuthorized. Event callbacks iterate over copies of this map rather than over the map
     * itself.
     */
    private static final Map<UUID, UUID> SESSIONS = new ConcurrentHashMap<>();
    /**
     * Maps a viewer's UUID to the server tick at which that viewer's pending "reset all configs"
     * confirmation expires.
     */
    private static final Map<UUID, Integer> RESET_CONFIRMATIONS = new ConcurrentHashMap<>();
    /**
     * 600 ticks, which is 30 seconds at the standard 20 ticks per second.
     */
    private static final int RESET_CONFIRMATION_TICKS = 20 * 30;

    private CompoundAdminPanelNetworking() {}

    /**
     * Hooks every listener and packet receiver used by the panel. It is meant to run once at
     * startup, because each call registers another copy of every handler.
     */
    public static void registerServerReceivers() {
        // Whenever a passive changes on a class_3222 that has a server, every authorized viewer
        // gets a new snapshot, not only viewers looking at that target. Stale sessions are skipped
        // here and left for the tick listener to prune.
        PassiveGrantService.addMutationListener(target -> {
            if (target instanceof class_3222 && target.method_5682() != null) {
                // Iterates over a copy so that sessions removed or replaced while snapshots are
                // being sent do not disturb the loop.
                for (Map.Entry<UUID, UUID> entry : List.copyOf(SESSIONS.entrySet())) {
                    class_3222 viewer = target.method_5682().method_3760().method_14602(entry.getKey());
                    if (viewer != null && isAuthorized(viewer, entry.getValue())) {
                        sendSnapshot(viewer, entry.getValue());
                    }
                }
            }
        });

        // The read order must match the client writer: session, action, target UUID, power id (at
        // most 128 chars), one boolean, then four doubles. Every field is sent for every action
        // even when unused, and SET_MOB_POWER_CHANCE carries its chance in the permanent slot.
        ServerPlayNetworking.registerGlobalReceiver(ACTION_PACKET, (server, player, handler, buffer, responseSender) -> {
            UUID session = buffer.method_10790();
            Action action = buffer.method_10818(Action.class);
            UUID targetUuid = buffer.method_10790();
            String powerId = buffer.method_10800(128);
            boolean bool = buffer.readBoolean();
            double permanent = buffer.readDouble();
            double temporary = buffer.readDouble();
            double toxicity = buffer.readDouble();
            double temporaryToxicity = buffer.readDouble();
            // Decoding stays on the network handler, and the game-state work is deferred to the
            // server thread.
            server.execute(() -> handleAction(server, player, session, action, targetUuid, powerId, bool, permanent, temporary, toxicity, temporaryToxicity));
        });
        // Field order here is session, target, action, passive id, which differs from the main
        // action packet.
        ServerPlayNetworking.registerGlobalReceiver(PASSIVE_ACTION_PACKET, (server, player, handler, buffer, sender) -> {
            UUID session = buffer.method_10790();
            UUID target = buffer.method_10790();
            PassiveAction action = buffer.method_10818(PassiveAction.class);
            class_2960 passive = buffer.method_10810();
            server.execute(() -> handlePassiveAction(server, player, session, target, action, passive));
        });
        ServerPlayNetworking.registerGlobalReceiver(CLOSE_PACKET, (server, player, handler, buffer, responseSender) -> {
            UUID session = buffer.method_10790();
            // The two-argument remove drops the session only if the token still matches, so a
            // close sent by an older panel cannot end a newer session.
            server.execute(() -> SESSIONS.remove(player.method_5667(), session));
        });

        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            // On disconnect, the session and any pending reset confirmation are dropped regardless
            // of token.
            SESSIONS.remove(handler.field_14140.method_5667());
            RESET_CONFIRMATIONS.remove(handler.field_14140.method_5667());
        });
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Runs on every tenth tick only. For example, tick 20 sends snapshots and ticks 21 to
            // 29 do not. It also skips work when nobody has the panel open.
            if (server.method_3780() % 10 != 0 || SESSIONS.isEmpty()) return;
            for (Map.Entry<UUID, UUID> entry : List.copyOf(SESSIONS.entrySet())) {
                class_3222 receiver = server.method_3760().method_14602(entry.getKey());
                // Offline or unauthorized viewers are pruned with a token-matched remove, so a
                // token that open stored in the meantime survives.
                if (receiver != null && isAuthorized(receiver, entry.getValue())) sendSnapshot(receiver, entry.getValue());
                else SESSIONS.remove(entry.getKey(), entry.getValue());
            }
        });
        // The maps are static, so they are cleared when the server stops to keep sessions and
        // confirmations from carrying into a later server in the same process.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            SESSIONS.clear();
            RESET_CONFIRMATIONS.clear();
        });
    }

    /**
     * Opens only for a player who passes method_5687(2) and holds the panel item. The new token
     * replaces any earlier one, which invalidates packets still in flight from a previous panel.
     */
    public static void open(class_3222 player) {
        if (!player.method_5687(2) || !holdsPanel(player)) return;
        UUID session = UUID.randomUUID();
        SESSIONS.put(player.method_5667(), session);
        sendSnapshot(player, session);
    }

    private static void handlePassiveAction(MinecraftServer server, class_3222 actor,
                                            UUID session, UUID targetUuid, PassiveAction action,
                                            class_2960 passiveId) {
        // A failed check removes the viewer's session whatever its token is and tells the client
        // to close. Unlike handleAction, this path sends no chat message.
        if (!isAuthorized(actor, session)) {
            SESSIONS.remove(actor.method_5667());
            ServerPlayNetworking.send(actor, CLOSE_PACKET, PacketByteBufs.empty());
            return;
        }
        class_3222 target = server.method_3760().method_14602(targetUuid);
        // A missing target, or one failing method_5805, just causes a resend so the list
        // refreshes, with no message.
        if (target == null || !target.method_5805()) {
            sendSnapshot(actor, session);
            return;
        }
        PassiveDefinition definition = PassiveRegistry.get(passiveId);
        // The tier is read before the change. An unknown passive counts as tier 0, so
        // DECREASE_TIER requests -1 and INCREASE_TIER requests 1. Range handling is left to
        // setTier and shows up in its Result. For example, at tier 2 a decrease requests 1.
        int currentTier = definition == null ? 0
                : PassiveStatEffects.effectiveTier(target, definition);
        PassiveGrantService.Result outcome = switch (action) {
            case GRANT -> PassiveGrantService.grant(target, passiveId);
            case REVOKE -> PassiveGrantService.revoke(target, passiveId);
            case DECREASE_TIER -> PassiveGrantService.setTier(target, passiveId, currentTier - 1);
            case INCREASE_TIER -> PassiveGrantService.setTier(target, passiveId, currentTier + 1);
        };
        // The result's enum name is lowercased and appended to the key, so a constant FOO_BAR
        // would use a key ending in passive_result.foo_bar.
        actor.method_7353(class_2561.method_43471("message.compoundv.admin_panel.passive_result."
                + outcome.name().toLowerCase(Locale.ROOT)), true);
        sendSnapshot(actor, session);
    }

    /**
     * Handles global actions first (close, refresh, resets, chance, toggle, boolean settings), and
     * these return before the target lookup, so the target UUID is ignored for them. Per-player
     * actions run last, after checking the target is online.
     */
    private static void handleAction(MinecraftServer server, class_3222 actor,
                                     UUID session, Action action, UUID targetUuid, String powerId,
                                     boolean value, double permanent, double temporary,
                                     double toxicity, double temporaryToxicity) {
        // Same authorization gate as the passive path, but here the actor also receives an
        // access-lost message.
        if (!isAuthorized(actor, session)) {
            SESSIONS.remove(actor.method_5667());
            ServerPlayNetworking.send(actor, CLOSE_PACKET, PacketByteBufs.empty());
            actor.method_7353(class_2561.method_43471("message.compoundv.admin_panel.access_lost"), true);
            return;
        }
        // CLOSE sent as an action removes only the matching token, like the close packet does.
        if (action == Action.CLOSE) {
            SESSIONS.remove(actor.method_5667(), session);
            return;
        }
        if (action == Action.REFRESH) {
            sendSnapshot(actor, session);
            return;
        }
        // Needs two requests. The first stores now + 600 and warns. A second request at or before
        // that tick performs the reset. Example: first request at tick 1000 stores 1600. A request
        // at 1600 resets, while one at 1601 finds an expired entry and starts a new window. remove
        // consumes the stored entry, so each confirmation is used once.
        if (action == Action.RESET_ALL_CONFIGS) {
            int now = server.method_3780();
            Integer expiresAt = RESET_CONFIRMATIONS.remove(actor.method_5667());
            if (expiresAt != null && expiresAt >= now) {
                int reset = PowerConfigRegistry.resetAllToDefaults();
                // Config values may have changed, so every online player gets their active-power
                // HUD and safe-mode state resent.
                server.method_3760().method_14571().forEach(player -> {
                    PowerHudNetworking.sendActivePower(player);
                    SafeModeNetworking.sendSync(player);
                });
                // Reports the count returned by resetAllToDefaults.
                actor.method_7353(class_2561.method_43469("command.compoundv.reset.success", new Object[]{reset}), true);
                sendSnapshot(actor, session);
                return;
            }
            RESET_CONFIRMATIONS.put(actor.method_5667(), now + RESET_CONFIRMATION_TICKS);
            // The warning is built from three translated parts, and the middle part gets two
            // formatting constants instead of one.
            class_2561 warning = class_2561.method_43471("message.compoundv.admin_panel.reset_warning.prefix")
                    .method_27692(class_124.field_1054)
                    .method_10852(class_2561.method_43471("message.compoundv.admin_panel.reset_warning.all")
                            .method_27695(new class_124[]{class_124.field_1067, class_124.field_1061}))
                    .method_10852(class_2561.method_43471("message.compoundv.admin_panel.reset_warning.suffix")
                            .method_27692(class_124.field_1054));
            actor.method_7353(warning, true);
            sendSnapshot(actor, session);
            return;
        }
        // Restores only the settings the panel exposes, copying each from a freshly constructed
        // default config instead of resetting whole config objects. The mob power chance is
        // restored through resetMobPowerChance.
        if (action == Action.RESET_SCREEN_CONFIGS) {
            GeneralConfig config = GeneralConfig.current();
            GeneralConfig defaults = new GeneralConfig();
            MobPowersConfig mobConfig = MobPowersConfig.current();
            MobPowersConfig mobDefaults = new MobPowersConfig();
            config.enableVAmountSystem = defaults.enableVAmountSystem;
            config.enableVToxicitySystem = defaults.enableVToxicitySystem;
            config.globalSafeMode = defaults.globalSafeMode;
            mobConfig.mobPowerSafeMode = mobDefaults.mobPowerSafeMode;
            mobConfig.mobInsanity = mobDefaults.mobInsanity;
            MobPowersConfig.resetMobPowerChance();
            config.infiniteEnergy = defaults.infiniteEnergy;
            config.enableHeat = defaults.enableHeat;
            config.randomizePowerPotions = defaults.randomizePowerPotions;
            config.uncontrolledActivation = defaults.uncontrolledActivation;
            config.save();
            server.method_3760().method_14571().forEach(player -> {
                PowerHudNetworking.sendActivePower(player);
                SafeModeNetworking.sendSync(player);
            });
            actor.method_7353(class_2561.method_43471("message.compoundv.admin_panel.screen_configs_reset"), true);
            sendSnapshot(actor, session);
            return;
        }
        // Takes the chance from the permanent double. The message reads the value back from config
        // after setMobPowerChance, so it shows whatever that method stored.
        if (action == Action.SET_MOB_POWER_CHANCE) {
            MobPowersConfig.setMobPowerChance(permanent);
            actor.method_7353(class_2561.method_43469("message.compoundv.admin_panel.mob_power_chance_updated",
                    new Object[]{formatChance(MobPowersConfig.current().mobPowerChance)}), true);
            sendSnapshot(actor, session);
            return;
        }
        if (action == Action.RESET_MOB_POWER_CHANCE) {
            MobPowersConfig.resetMobPowerChance();
            actor.method_7353(class_2561.method_43469("message.compoundv.admin_panel.mob_power_chance_reset",
                    new Object[]{formatChance(MobPowersConfig.current().mobPowerChance)}), true);
            sendSnapshot(actor, session);
            return;
        }
        // Flips availability: a currently enabled power is disabled and the reverse. An unparsable
        // id (method_12829 gives null), an unknown id or a power hidden from acquisition gets the
        // invalid-power message. A snapshot is sent either way.
        if (action == Action.TOGGLE_POWER_DISABLED) {
            class_2960 id = class_2960.method_12829(powerId);
            Power power = id == null ? null : PowerRegistry.get(id);
            if (power == null || power.isHiddenFromAcquisition()) {
                actor.method_7353(class_2561.method_43471("message.compoundv.admin_panel.invalid_power"), true);
            } else {
                boolean disable = PowerAvailabilityManager.isEnabled(power);
                PowerAvailabilityManager.setDisabled(server, power.getId(), disable);
                actor.method_7353(class_2561.method_43469(disable
                        ? "message.compoundv.admin_panel.power_disabled"
                        : "message.compoundv.admin_panel.power_enabled",
                        new Object[]{class_2561.method_43471(power.getTranslationKey())}), true);
            }
            sendSnapshot(actor, session);
            return;
        }
        // Boolean settings take their new value from the packet's boolean. The two mob settings
        // write to MobPowersConfig and return without the HUD resend that the general settings
        // get.
        if (action.isGeneralSetting()) {
            if (action == Action.SET_MOB_POWER_SAFE_MODE ||
                    action == Action.SET_MOB_INSANITY) {
                MobPowersConfig mobConfig = MobPowersConfig.current();
                if (action == Action.SET_MOB_POWER_SAFE_MODE)
                    mobConfig.mobPowerSafeMode = value;
                if (action == Action.SET_MOB_INSANITY)
                    mobConfig.mobInsanity = value;
                mobConfig.save();
                actor.method_7353(class_2561.method_43471(value
                        ? "message.compoundv.admin_panel.setting_enabled"
                        : "message.compoundv.admin_panel.setting_disabled"), true);
                sendSnapshot(actor, session);
                return;
            }
            GeneralConfig config = GeneralConfig.current();
            switch (action) {
                case SET_V_AMOUNT_SYSTEM -> config.enableVAmountSystem = value;
                case SET_V_TOXICITY_SYSTEM -> config.enableVToxicitySystem = value;
                case SET_GLOBAL_SAFE_MODE -> config.globalSafeMode = value;
                case SET_INFINITE_ENERGY -> config.infiniteEnergy = value;
                case SET_ENABLE_HEAT -> config.enableHeat = value;
                case SET_RANDOMIZE_POWER_POTIONS -> config.randomizePowerPotions = value;
                case SET_UNCONTROLLED_ACTIVATION -> config.uncontrolledActivation = value;
                // Not reached for general-setting actions, because the two mob constants returned
                // above and every other member of isGeneralSetting has a case.
                default -> {}
            }
            config.save();
            // Every general setting triggers a HUD resend to all online players, but only global
            // safe mode also resyncs safe-mode state.
            server.method_3760().method_14571()
                    .forEach(PowerHudNetworking::sendActivePower);
            if (action == Action.SET_GLOBAL_SAFE_MODE)
                server.method_3760().method_14571()
                        .forEach(SafeModeNetworking::sendSync);
            actor.method_7353(class_2561.method_43471(value
                    ? "message.compoundv.admin_panel.setting_enabled"
                    : "message.compoundv.admin_panel.setting_disabled"), true);
            sendSnapshot(actor, session);
            return;
        }
        // A target is looked up only for the per-player actions that remain below.
        class_3222 target = server.method_3760().method_14602(targetUuid);
        if (target == null || !target.method_5805()) {
            actor.method_7353(class_2561.method_43471("message.compoundv.admin_panel.player_unavailable"), true);
            sendSnapshot(actor, session);
            return;
        }
        switch (action) {
            // Grant refuses unknown, hidden and disabled powers. A false return from
            // PowerManager.grant is reported as already owned.
            case GRANT_POWER -> {
                class_2960 id = class_2960.method_12829(powerId);
                Power power = id == null ? null : PowerRegistry.get(id);
                if (power == null || power.isHiddenFromAcquisition()
                        || !PowerAvailabilityManager.isEnabled(power)) {
                    actor.method_7353(class_2561.method_43471("message.compoundv.admin_panel.invalid_power"), true);
                } else if (PowerManager.grant(target, power)) {
                    actor.method_7353(class_2561.method_43469("message.compoundv.admin_panel.power_granted",
                            new Object[]{class_2561.method_43471(power.getTranslationKey()), target.method_5476()}), true);
                } else {
                    actor.method_7353(class_2561.method_43471("message.compoundv.admin_panel.power_already_owned"), true);
                }
            }
            // Removal does not check the hidden or disabled state, so such powers can still be
            // taken away. An unknown id and a power the target does not own share one message.
            case REMOVE_POWER -> {
                class_2960 id = class_2960.method_12829(powerId);
                Power power = id == null ? null : PowerRegistry.get(id);
                if (power == null || !PowerManager.revoke(target, power)) {
                    actor.method_7353(class_2561.method_43471("message.compoundv.admin_panel.power_not_owned"), true);
                } else {
                    actor.method_7353(class_2561.method_43469("message.compoundv.admin_panel.power_removed",
                            new Object[]{class_2561.method_43471(power.getTranslationKey()), target.method_5476()}), true);
                }
            }
            case REMOVE_ALL -> {
                PowerManager.revokeAll(target);
                actor.method_7353(class_2561.method_43469("message.compoundv.admin_panel.all_powers_removed",
                        new Object[]{target.method_5476()}), true);
            }
            case SET_V_VALUES -> {
                // The four doubles go through exactly as the client sent them.
                VSystemManager.setAdminValues(target, permanent, temporary, toxicity, temporaryToxicity);
                actor.method_7353(class_2561.method_43469("message.compoundv.admin_panel.v_values_updated",
                        new Object[]{target.method_5476()}), true);
            }
            // Every current Action constant is handled earlier or in a case above. A constant
            // added later without handling would land here, do nothing and just get a snapshot.
            default -> {}
        }
        // Sent after every per-player action, including refused ones, so the panel shows the real
        // state.
        sendSnapshot(actor, session);
    }

    /**
     * All four conditions must hold together. The token must equal the stored one, and a viewer
     * with no stored session fails because equals on null is false.
     */
    private static boolean isAuthorized(class_3222 player, UUID session) {
        return player.method_5805() && player.method_5687(2)
                && session.equals(SESSIONS.get(player.method_5667())) && holdsPanel(player);
    }

    /**
     * The panel item counts in either hand, checked with method_31574.
     */
    private static boolean holdsPanel(class_3222 player) {
        return player.method_6047().method_31574(ModItems.COMPOUND_ADMIN_PANEL)
                || player.method_6079().method_31574(ModItems.COMPOUND_ADMIN_PANEL);
    }

    /**
     * Builds the full panel state, and the client reader must mirror this exact order. It writes
     * the session, then obtainable powers with a disabled flag, then passive ids, then players
     * sorted by name, each with owned powers, passives, V and toxicity values and empowerment. It
     * ends with nine config booleans and two chance doubles.
     */
    private static void sendSnapshot(class_3222 receiver, UUID session) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(session);
        List<Power> powers = new ArrayList<>(PowerRegistry.obtainableValues());
        // Powers are sorted by the string form of their id so the list order stays stable between
        // snapshots. For example, "a:b" comes before "a:c".
        powers.sort(Comparator.comparing(power -> power.getId().toString()));
        buffer.method_10804(powers.size());
        for (Power power : powers) {
            buffer.method_10812(power.getId());
            buffer.writeBoolean(PowerAvailabilityManager.isDisabled(power.getId()));
        }
        // The count and the loop each call PassiveRegistry.values(), so both must yield the same
        // collection.
        buffer.method_10804(PassiveRegistry.values().size());
        for (PassiveDefinition passive : PassiveRegistry.values()) {
            buffer.method_10812(passive.id());
        }
        List<class_3222> players = new ArrayList<>(receiver.method_5682().method_3760().method_14571());
        // Players are sorted case-insensitively by profile name, so "alex" and "Bob" appear in
        // that order.
        players.sort(Comparator.comparing(player -> player.method_7334().getName(), String.CASE_INSENSITIVE_ORDER));
        buffer.method_10804(players.size());
        for (class_3222 player : players) {
            buffer.method_10797(player.method_5667());
            // The name is written with a 64-character limit.
            buffer.method_10788(player.method_7334().getName(), 64);
            PlayerPowerData data = PowerManager.getData(player);
            // The count is written before canonicalizing, and each id maps to exactly one written
            // id, so the count still matches. Two ids that canonicalize to the same value are both
            // written.
            List<class_2960> owned = new ArrayList<>(data.getPowers());
            buffer.method_10804(owned.size());
            for (class_2960 id : owned)
                buffer.method_10812(PowerRegistry.canonicalize(id));
            Map<PassiveDefinition, Set<PassiveResolver.Source>> passives =
                    PassiveResolver.resolveAdminSources(player);
            buffer.method_10804(passives.size());
            for (Map.Entry<PassiveDefinition, Set<PassiveResolver.Source>> passive : passives.entrySet()) {
                buffer.method_10812(passive.getKey().id());
                // Packs the sources into one byte, one bit per ordinal. writeByte keeps only the
                // low 8 bits, so only ordinals 0 to 7 survive.
                buffer.writeByte(sourceMask(passive.getValue()));
                buffer.method_10804(PassiveStatEffects.effectiveTier(player, passive.getKey()));
            }
            buffer.writeDouble(data.getVAmount());
            // The temporary percentage is sent only while a temporary timer exists, and 0
            // otherwise.
            buffer.writeDouble(data.hasTemporaryPowerTimer()
                    ? VSystemManager.temporaryPercent(data.getTemporaryPowerTicks()) : 0.0D);
            buffer.writeDouble(VSystemManager.getVAmount(data));
            buffer.method_10804(data.getTemporaryPowerTicks());
            buffer.writeDouble(data.getVToxicity());
            buffer.writeDouble(data.getTemporaryToxicity());
            buffer.writeDouble(VSystemManager.getDisplayedTemporaryToxicity(player));
            buffer.writeDouble(VSystemManager.getTotalToxicity(player));
            buffer.method_10804(VSystemManager.getTemporaryToxicityTicksRemaining(player));
            buffer.writeBoolean(data.isPermanentlyEmpowered());
            buffer.method_10804(data.getEmpoweredTicks());
        }
        // The write order is not the order fields are set elsewhere: mobPowerSafeMode is the
        // fourth boolean and mobInsanity the ninth.
        GeneralConfig general = GeneralConfig.current();
        MobPowersConfig mobConfig = MobPowersConfig.current();
        buffer.writeBoolean(general.enableVAmountSystem);
        buffer.writeBoolean(general.enableVToxicitySystem);
        buffer.writeBoolean(general.globalSafeMode);
        buffer.writeBoolean(mobConfig.mobPowerSafeMode);
        buffer.writeBoolean(general.infiniteEnergy);
        buffer.writeBoolean(general.enableHeat);
        buffer.writeBoolean(general.randomizePowerPotions);
        buffer.writeBoolean(general.uncontrolledActivation);
        buffer.writeBoolean(mobConfig.mobInsanity);
        // Both mobPowerChance and internalMobPowerChance are sent.
        buffer.writeDouble(mobConfig.mobPowerChance);
        buffer.writeDouble(mobConfig.internalMobPowerChance);
        ServerPlayNetworking.send(receiver, SNAPSHOT_PACKET, buffer);
    }

    private static String formatChance(double percent) {
        // Uses two decimals and a literal percent sign, and Locale.ROOT keeps the decimal point a
        // dot. For example, 12.5 gives "12.50%".
        return String.format(Locale.ROOT, "%.2f%%", percent);
    }

    /**
     * Sets bit n for a source with ordinal n. For example, sources with ordinals 0 and 2 give 1 |
     * 4 = 5.
     */
    private static int sourceMask(Set<PassiveResolver.Source> sources) {
        int mask = 0;
        for (PassiveResolver.Source source : sources) mask |= 1 << source.ordinal();
        return mask;
    }

    /**
     * The action packet carries one of these constants, and handleAction dispatches on it.
     */
    public enum Action {
        REFRESH, GRANT_POWER, REMOVE_POWER, REMOVE_ALL, SET_V_VALUES,
        SET_V_AMOUNT_SYSTEM, SET_V_TOXICITY_SYSTEM, SET_GLOBAL_SAFE_MODE,
        SET_INFINITE_ENERGY, SET_ENABLE_HEAT, SET_RANDOMIZE_POWER_POTIONS,
        SET_UNCONTROLLED_ACTIVATION, RESET_SCREEN_CONFIGS, RESET_ALL_CONFIGS,
        CLOSE, SET_MOB_POWER_SAFE_MODE, SET_MOB_INSANITY,
        SET_MOB_POWER_CHANCE, RESET_MOB_POWER_CHANCE,
        TOGGLE_POWER_DISABLED;

        /**
         * Also counts the two mob toggles, which handleAction routes to MobPowersConfig instead of
         * GeneralConfig.
         */
        private boolean isGeneralSetting() {
            return this == SET_V_AMOUNT_SYSTEM || this == SET_V_TOXICITY_SYSTEM
                    || this == SET_GLOBAL_SAFE_MODE
                    || this == SET_MOB_POWER_SAFE_MODE
                    || this == SET_MOB_INSANITY
                    || this == SET_INFINITE_ENERGY
                    || this == SET_ENABLE_HEAT
                    || this == SET_RANDOMIZE_POWER_POTIONS
                    || this == SET_UNCONTROLLED_ACTIVATION;
        }
    }

    /**
     * The two tier actions adjust the target's current effective tier by one, and the other two go
     * straight to grant or revoke.
     */
    public enum PassiveAction {
        GRANT, REVOKE, DECREASE_TIER, INCREASE_TIER
    }
}
