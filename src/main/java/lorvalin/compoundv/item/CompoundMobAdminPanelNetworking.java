/*
 * Runs the server half of an admin screen for viewing and editing one mob's powers, passives, V
 * levels, toxicity and cooldowns. Opening stores an entry in SESSIONS, keyed by the admin's UUID,
 * that pairs a random session UUID with the target mob's UUID. Each incoming action packet must
 * carry that same session UUID; the handler then resolves the mob again and answers with a full
 * snapshot. A tick listener re-sends snapshots every 10 ticks and drops sessions whose admin,
 * authorization or mob is gone. Close packets, disconnects and server shutdown also remove
 * sessions, and registerServerReceivers must run before open is of any use.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.passive.PassiveDefinition;
import lorvalin.compoundv.passive.PassiveGrantService;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.PassiveResolver;
import lorvalin.compoundv.passive.PassiveStatEffects;
import lorvalin.compoundv.power.Power;
import lorvalin.compoundv.power.PowerRegistry;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.mob.MobPowerBehaviorRegistry;
import lorvalin.compoundv.power.mob.MobPowerData;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobVSystemManager;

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
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import net.minecraft.server.MinecraftServer;

/**
 * Server side of the Compound Admin Panel's mob target screen.
 * Every action is validated against a live server-side target session, and every
 * snapshot is rebuilt from the mob's current state.
 */
public final class CompoundMobAdminPanelNetworking {

    /**
     * Channel ids. sendSnapshot sets the field order of the snapshot payload, and CLOSE_PACKET is
     * both received from the client and sent back by sendClose.
     */
    public static final class_2960 SNAPSHOT_PACKET =
            TheBoysMod.id("mob_admin_panel_snapshot");
    public static final class_2960 ACTION_PACKET =
            TheBoysMod.id("mob_admin_panel_action");
    public static final class_2960 PASSIVE_ACTION_PACKET =
            TheBoysMod.id("mob_admin_panel_passive_action");
    public static final class_2960 CLOSE_PACKET =
            TheBoysMod.id("mob_admin_panel_close");

    /**
     * Holds at most one session per admin, so a later open for the same admin replaces the entry
     * and packets with the old session UUID are then ignored as stale. Loops elsewhere iterate
     * over a copy of the entries, so they can remove entries while looping.
     */
    private static final Map<UUID, Session> SESSIONS = new ConcurrentHashMap<>();

    private CompoundMobAdminPanelNetworking() {
    }

    public static void registerServerReceivers() {
        // Runs after a passive change; targets that are not mobs, or that have no server, are
        // skipped.
        PassiveGrantService.addMutationListener(target -> {
            if (!(target instanceof class_1308 mob) || mob.method_5682() == null) {
                return;
            }
            // Passive control can be changed by another admin while this screen
            // is open, so push a fresh snapshot to everyone viewing this mob.
            for (Map.Entry<UUID, Session> entry : List.copyOf(SESSIONS.entrySet())) {
                if (!entry.getValue().targetUuid().equals(mob.method_5667())) {
                    continue;
                }
                // The viewer is looked up by the session key, which is the admin's UUID. An
                // offline admin yields null and is skipped here, and the tick sweep removes that
                // session later.
                class_3222 viewer = mob.method_5682().method_3760()
                        .method_14602(entry.getKey());
                if (viewer != null && isAuthorized(viewer, entry.getValue().session())) {
                    sendSnapshot(viewer, entry.getValue().session(), mob);
                }
            }
        });
        // Fields are read in the order the client writes them (session UUID, action constant,
        // power id string of at most 128 chars). All game-state work is then handed to the server
        // thread through execute.
        ServerPlayNetworking.registerGlobalReceiver(ACTION_PACKET, (server, player, handler, buffer, responseSender) -> {
            UUID session = buffer.method_10790();
            Action action = buffer.method_10818(Action.class);
            String rawPowerId = buffer.method_10800(128);
            server.execute(() -> handleAction(server, player, session, action, rawPowerId));
        });

        ServerPlayNetworking.registerGlobalReceiver(PASSIVE_ACTION_PACKET,
                (server, player, handler, buffer, sender) -> {
                    UUID session = buffer.method_10790();
                    PassiveAction action = buffer.method_10818(PassiveAction.class);
                    // The passive id arrives as an identifier rather than a raw string, so this
                    // path has no tryParse step.
                    class_2960 passive = buffer.method_10810();
                    server.execute(() -> handlePassiveAction(
                            server, player, session, action, passive));
                });

        ServerPlayNetworking.registerGlobalReceiver(CLOSE_PACKET, (server, player, handler, buffer, responseSender) -> {
            UUID session = buffer.method_10790();
            // Removes the admin's session only when the UUID matches, so a close sent by an
            // earlier screen cannot drop a session opened after it.
            server.execute(() -> SESSIONS.computeIfPresent(player.method_5667(),
                    (ignored, stored) -> stored.session().equals(session) ? null : stored));
        });

        // A disconnect drops the session unconditionally, so a reconnecting admin has to open the
        // panel again.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> SESSIONS.remove(handler.field_14140.method_5667()));

        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // Sweeps on every 10th server tick (ticks 0, 10, 20 and so on) and does nothing while
            // no session exists.
            if (server.method_3780() % 10 != 0 || SESSIONS.isEmpty()) {
                return;
            }
            for (Map.Entry<UUID, Session> entry : List.copyOf(SESSIONS.entrySet())) {
                class_3222 admin = server.method_3760().method_14602(entry.getKey());
                // The target lookup is skipped for an offline admin, because that session is
                // discarded anyway.
                class_1308 target = admin == null ? null
                        : resolveTarget(server, entry.getValue().targetUuid());
                if (admin == null || !isAuthorized(admin, entry.getValue().session())
                        || target == null || !target.method_5805()) {
                    // A close packet can only reach an online admin, but the session is removed in
                    // both cases.
                    if (admin != null) {
                        sendClose(admin);
                    }
                    // The two-argument remove deletes the entry only if it still holds this
                    // Session, so a session replaced by open after the copy was taken survives.
                    SESSIONS.remove(entry.getKey(), entry.getValue());
                    continue;
                }
                sendSnapshot(admin, entry.getValue().session(), target);
            }
        });

        // SESSIONS is static, so clearing it on shutdown keeps entries from reaching a later
        // server started in the same process.
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> SESSIONS.clear());
    }

    /**
     * A packet from an earlier session is ignored. Any other authorization failure drops the
     * admin's session and closes the screen.
     * Unlike handleAction, no access_lost message is sent.
     */
    private static void handlePassiveAction(MinecraftServer server,
                                            class_3222 admin, UUID session,
                                            PassiveAction action, class_2960 passiveId) {
        Session state = SESSIONS.get(admin.method_5667());
        if (state != null && !state.session().equals(session)) {
            return;
        }
        // isAuthorized reads SESSIONS again and also requires the admin to be alive, hold
        // permission level 2 and carry the panel in either hand.
        if (state == null || !isAuthorized(admin, session)) {
            SESSIONS.remove(admin.method_5667());
            sendClose(admin);
            return;
        }
        // The mob is resolved by UUID across all worlds on every action, so a mob that died or can
        // no longer be found ends the session.
        class_1308 target = resolveTarget(server, state.targetUuid());
        if (target == null || !target.method_5805()) {
            SESSIONS.remove(admin.method_5667());
            sendClose(admin);
            return;
        }

        // An unknown passive id counts as tier 0, so INCREASE_TIER requests tier 1 and
        // DECREASE_TIER requests -1. For a passive at effective tier 2, the requests are 3 and 1,
        // and these values go to PassiveGrantService as they are.
        PassiveDefinition passive = PassiveRegistry.get(passiveId);
        int effectiveTier = passive == null ? 0
                : PassiveStatEffects.effectiveTier(target, passive);
        PassiveGrantService.Result result = switch (action) {
            case GRANT -> PassiveGrantService.grant(target, passiveId);
            case REVOKE -> PassiveGrantService.revoke(target, passiveId);
            case DECREASE_TIER -> PassiveGrantService.setTier(
                    target, passiveId, effectiveTier - 1);
            case INCREASE_TIER -> PassiveGrantService.setTier(
                    target, passiveId, effectiveTier + 1);
        };

        // The message key ends in the lower-case name of the Result constant, so each constant
        // needs a matching translation. The text is shown on the action bar.
        admin.method_7353(class_2561.method_43471(
                "message.compoundv.admin_panel.passive_result."
                        + result.name().toLowerCase(Locale.ROOT)), true);
        sendSnapshot(admin, session, target);
    }
    /**
     * All preconditions fail silently: the admin must be alive, have permission level 2 and hold
     * the panel, and the target must be a live mob in the same world within range. On success, a
     * fresh random session UUID replaces any earlier session of this admin, and the first snapshot
     * is sent at once.
     */
    public static void open(class_3222 admin, class_1308 target) {
        if (admin == null || !admin.method_5805() || !admin.method_5687(2)
                || !isHoldingPanel(admin) || target == null || !target.method_5805()
                || !inRange(admin, target)) {
            return;
        }
        UUID session = UUID.randomUUID();
        SESSIONS.put(admin.method_5667(), new Session(session, target.method_5667()));
        sendSnapshot(admin, session, target);
    }

    private static void handleAction(MinecraftServer server, class_3222 admin,
                                     UUID session, Action action, String rawPowerId) {
        // The gatekeeping matches handlePassiveAction, but this path also shows access_lost when a
        // check fails.
        Session state = SESSIONS.get(admin.method_5667());
        if (state != null && !state.session().equals(session)) {
            return;
        }
        if (state == null || !isAuthorized(admin, session)) {
            SESSIONS.remove(admin.method_5667());
            sendClose(admin);
            admin.method_7353(class_2561.method_43471("message.compoundv.mob_admin_panel.access_lost"), true);
            return;
        }
        // CLOSE comes from the client, so the session is removed without sending a close packet
        // back; the removal only applies if the stored value is still this session.
        if (action == Action.CLOSE) {
            SESSIONS.remove(admin.method_5667(), state);
            return;
        }

        class_1308 target = resolveTarget(server, state.targetUuid());
        if (target == null || !target.method_5805()) {
            SESSIONS.remove(admin.method_5667(), state);
            sendClose(admin);
            return;
        }
        // REFRESH only re-sends the snapshot and never parses the power id.
        if (action == Action.REFRESH) {
            sendSnapshot(admin, session, target);
            return;
        }

        // An empty or unparsable id leaves power null, which GRANT_POWER reports as invalid_power
        // and REMOVE_POWER reports as power_not_owned.
        class_2960 powerId = tryParse(rawPowerId);
        Power power = powerId == null ? null : PowerRegistry.get(powerId);
        switch (action) {
            case GRANT_POWER -> {
                // A grant needs a registered power that is not hidden from acquisition and that
                // the mob behavior registry accepts. If MobPowerManager.grant returns false, the
                // admin is told the power is already owned.
                if (power == null || power.isHiddenFromAcquisition()
                        || !MobPowerBehaviorRegistry.isSupportedAssignment(power)) {
                    admin.method_7353(class_2561.method_43471("message.compoundv.mob_admin_panel.invalid_power"), true);
                } else if (MobPowerManager.grant(target, power)) {
                    admin.method_7353(class_2561.method_43469("message.compoundv.mob_admin_panel.power_granted",
                            class_2561.method_43471(power.getTranslationKey()), target.method_5476()), true);
                } else {
                    admin.method_7353(class_2561.method_43471("message.compoundv.mob_admin_panel.power_already_owned"), true);
                }
            }
            case REMOVE_POWER -> {
                if (power != null && MobPowerManager.revoke(target, power)) {
                    admin.method_7353(class_2561.method_43469("message.compoundv.mob_admin_panel.power_removed",
                            class_2561.method_43471(power.getTranslationKey()), target.method_5476()), true);
                } else {
                    admin.method_7353(class_2561.method_43471("message.compoundv.mob_admin_panel.power_not_owned"), true);
                }
            }
            case REMOVE_ALL -> {
                MobPowerManager.revokeAll(target);
                admin.method_7353(class_2561.method_43469("message.compoundv.mob_admin_panel.all_powers_removed",
                        target.method_5476()), true);
            }
            case CLEAR_COOLDOWNS -> {
                MobPowerManager.clearCooldowns(target);
                admin.method_7353(class_2561.method_43471("message.compoundv.mob_admin_panel.cooldowns_cleared"), true);
            }
            case TOGGLE_SAFE_MODE -> {
                boolean enabled = SafeModeManager.toggle(target);
                admin.method_7353(class_2561.method_43471(enabled
                        ? "message.compoundv.safe_mode.enabled"
                        : "message.compoundv.safe_mode.disabled"), true);
            }
            // REFRESH and CLOSE returned earlier, so they end up here with nothing left to do.
            default -> {
            }
        }
        // Each remaining action ends with a fresh snapshot so the screen shows its effect.
        sendSnapshot(admin, session, target);
    }

    /**
     * Fails on a null admin or session, a dead admin, a permission level below 2, a session UUID
     * other than the stored one, or no panel in either hand.
     */
    private static boolean isAuthorized(class_3222 admin, UUID session) {
        Session state = admin == null ? null : SESSIONS.get(admin.method_5667());
        return admin != null && admin.method_5805() && admin.method_5687(2)
                && session != null && state != null
                && session.equals(state.session()) && isHoldingPanel(admin);
    }

    private static boolean isHoldingPanel(class_3222 admin) {
        return admin != null && (admin.method_6047().method_31574(ModItems.COMPOUND_ADMIN_PANEL)
                || admin.method_6079().method_31574(ModItems.COMPOUND_ADMIN_PANEL));
    }

    private static boolean inRange(class_3222 admin, class_1308 target) {
        return admin.method_37908() == target.method_37908()
                && admin.method_5858(target) <= 64.0D;
    }

    /**
     * Checks the server's worlds in order and returns the first entity with this UUID that is a
     * mob. An entity with the UUID that is not a mob is passed over, and the result is null when
     * no world has a match.
     */
    private static class_1308 resolveTarget(MinecraftServer server, UUID targetUuid) {
        if (targetUuid == null) {
            return null;
        }
        for (class_3218 world : server.method_3738()) {
            class_1297 entity = world.method_14190(targetUuid);
            if (entity instanceof class_1308 mob) {
                return mob;
            }
        }
        return null;
    }

    /**
     * The payload order, which the reader must follow, is: session, target UUID, name, entity type
     * id, assignable powers, all passive ids, owned powers, resolved passives with source mask and
     * tier, V and toxicity values, energy, cooldowns and the safe-mode flag.
     */
    private static void sendSnapshot(class_3222 admin, UUID session, class_1308 target) {
        MobPowerData data = MobPowerManager.getData(target);
        // A mob without power data closes the screen instead of receiving a partial snapshot.
        if (data == null) {
            sendClose(admin);
            return;
        }
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10797(session);
        buffer.method_10797(target.method_5667());
        // The name is cut to 128 chars before the write, which is limited to 128, so long names
        // stay within that limit.
        buffer.method_10788(safeString(target.method_5476().getString(), 128), 128);
        buffer.method_10812(class_7923.field_41177.method_10221(target.method_5864()));
        // Lists only obtainable powers that the mob registry accepts. They are sorted by id string
        // for a stable order, so a:b comes before a:c.
        List<Power> powers = new ArrayList<>(PowerRegistry.obtainableValues().stream()
                .filter(MobPowerBehaviorRegistry::isSupportedAssignment)
                .toList());
        powers.sort(Comparator.comparing(power -> power.getId().toString()));
        buffer.method_10804(powers.size());
        for (Power power : powers) {
            buffer.method_10812(power.getId());
        }
        // Every registered passive is listed, whether the mob has it or not, in the order
        // PassiveRegistry.values() yields.
        buffer.method_10804(PassiveRegistry.values().size());
        for (PassiveDefinition passive : PassiveRegistry.values()) {
            buffer.method_10812(passive.id());
        }
        // Each owned id is written through PowerRegistry.canonicalize, in the order the data holds
        // them.
        buffer.method_10804(data.getPowers().size());
        for (class_2960 id : data.getPowers()) {
            buffer.method_10812(PowerRegistry.canonicalize(id));
        }
        Map<PassiveDefinition, Set<PassiveResolver.Source>> passives =
                PassiveResolver.resolveAdminSources(target);
        buffer.method_10804(passives.size());
        for (Map.Entry<PassiveDefinition, Set<PassiveResolver.Source>> passive
                : passives.entrySet()) {
            buffer.method_10812(passive.getKey().id());
            // Sources form a bitmask by ordinal, so ordinals 0 and 2 give 1 | 4 = 5. writeByte
            // keeps only the low 8 bits, so the mask can hold ordinals 0 to 7.
            int mask = 0;
            for (PassiveResolver.Source source : passive.getValue()) {
                mask |= 1 << source.ordinal();
            }
            buffer.writeByte(mask);
            buffer.method_10804(PassiveStatEffects.effectiveTier(
                    target, passive.getKey()));
        }
        buffer.writeDouble(data.getVAmount());
        // The temporary percent is only computed while a temporary timer runs; otherwise 0.0 is
        // sent.
        buffer.writeDouble(data.hasTemporaryPowerTimer()
                ? VSystemManager.temporaryPercent(data.getTemporaryPowerTicks()) : 0.0D);
        buffer.writeDouble(MobVSystemManager.getVAmount(data));
        buffer.method_10804(data.getTemporaryPowerTicks());
        buffer.writeDouble(data.getPermanentToxicity());
        buffer.writeDouble(data.getTemporaryToxicity());
        buffer.writeDouble(MobVSystemManager.getDisplayedTemporaryToxicity(target));
        buffer.writeDouble(MobVSystemManager.getTotalToxicity(target));
        buffer.method_10804(MobVSystemManager.getTemporaryToxicityTicksRemaining(target));
        buffer.writeDouble(data.getEnergy());
        buffer.method_10804(data.getGlobalCooldownTicks());
        List<Map.Entry<class_2960, Integer>> cooldowns =
                new ArrayList<>(data.getAbilityCooldowns().entrySet());
        // Cooldowns are sorted by id string for a stable order, and each is written as its id
        // followed by its remaining ticks.
        cooldowns.sort(Map.Entry.comparingByKey(Comparator.comparing(class_2960::toString)));
        buffer.method_10804(cooldowns.size());
        for (Map.Entry<class_2960, Integer> cooldown : cooldowns) {
            buffer.method_10812(cooldown.getKey());
            buffer.method_10804(cooldown.getValue());
        }
        // The last field is the safe-mode value reported by SafeModeManager.isConfiguredEnabled.
        buffer.writeBoolean(SafeModeManager.isConfiguredEnabled(target));
        ServerPlayNetworking.send(admin, SNAPSHOT_PACKET, buffer);
    }

    /**
     * Sends an empty payload; the server uses it wherever it ends a session on its own.
     */
    private static void sendClose(class_3222 admin) {
        ServerPlayNetworking.send(admin, CLOSE_PACKET, PacketByteBufs.empty());
    }

    /**
     * Returns null for null, empty or rejected input. Runtime exceptions from parsing are caught,
     * so a malformed id from a client only results in a null power.
     */
    private static class_2960 tryParse(String raw) {
        if (raw == null || raw.isEmpty()) {
            return null;
        }
        try {
            return class_2960.method_12829(raw);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Null becomes an empty string, and longer strings keep their first maximumLength chars, so
     * 200 chars become 128.
     */
    private static String safeString(String value, int maximumLength) {
        if (value == null) {
            return "";
        }
        return value.length() <= maximumLength ? value : value.substring(0, maximumLength);
    }

    /**
     * Packets carry these constants by position, so the client and server must list them in the
     * same order.
     */
    public enum Action {
        REFRESH,
        GRANT_POWER,
        REMOVE_POWER,
        REMOVE_ALL,
        CLEAR_COOLDOWNS,
        TOGGLE_SAFE_MODE,
        CLOSE
    }

    /**
     * Read by position from the passive packet, so the order must match the client's.
     */
    public enum PassiveAction {
        GRANT,
        REVOKE,
        DECREASE_TIER,
        INCREASE_TIER
    }

    /**
     * session is the random UUID created at each open and checked against every packet; targetUuid
     * is the viewed mob.
     */
    private record Session(UUID session, UUID targetUuid) {
    }
}
