/*
 * Runs the server side of the Necromancer power. When an eligible mob dies near a player holding
 * the soul-harvest passive, it leaves a timed echo; capturing that echo spawns an orb entity and
 * finally yields a soul orb item, and absorbing the orb adds a stored soul to the player's power
 * data. Stored souls are summoned back as owned mobs. Summons, echoes, captures, delayed actions,
 * boss rituals, command modes and energy are all kept in static concurrent maps keyed by player,
 * entity UUID or echo id. The per-player tick drives delayed actions, the ritual, energy recharge,
 * target cleanup and summon behaviour, while a server tick expires echoes and ages removal memory.
 * Summon data is written to and read from entity NBT, and every removal path decides whether the
 * summon's soul is kept (dismissal) or consumed (death).
 */
package lorvalin.compoundv.necromancer;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.entity.SoulOrbEntity;
import lorvalin.compoundv.item.SoulOrbItem;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.energy.EnergyModifiers;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ForgivingTargeting;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.SafeModeManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.sound.VanillaAbilitySoundscape;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Predicate;
import java.util.stream.Collectors;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackBlockCallback;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1271;
import net.minecraft.class_1282;
import net.minecraft.class_1293;
import net.minecraft.class_1294;
import net.minecraft.class_1296;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1322;
import net.minecraft.class_1421;
import net.minecraft.class_1569;
import net.minecraft.class_1603;
import net.minecraft.class_1621;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1937;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3545;
import net.minecraft.class_3730;
import net.minecraft.class_4050;
import net.minecraft.class_4140;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_6862;
import net.minecraft.class_7260;
import net.minecraft.class_7923;
import net.minecraft.class_7924;
import net.minecraft.class_8046;
import net.minecraft.server.MinecraftServer;

import org.joml.Vector3f;

/**
 * Static-only holder: nothing is instantiated, and all state lives in the static maps below,
 * shared by every player on the server.
 */
public final class NecromancerManager {
    /**
     * Compound tag name under which writeSummonNbt stores summon data; readSummonNbt drops
     * tracking for any entity loaded without it.
     */
    private static final String SUMMON_NBT_KEY = "CompoundVNecromancerSummon";
    /**
     * True only while summonEntity runs the new mob's initialization call, and reset in a finally
     * block; being per-thread, it never leaks into spawns on other threads.
     */
    private static final ThreadLocal<Boolean> INITIALIZING_SUMMON =
            ThreadLocal.withInitial(() -> false);

    /**
     * Lets code outside this class tell whether the current call is happening inside a summon's
     * initialization step.
     */
    public static boolean isInitializingSummon() {
        return INITIALIZING_SUMMON.get();
    }
    /**
     * Keys inside the summon compound. On load, owner, a parseable soul type and a valid category
     * name are required; the soul id, follow offsets and auxiliary flag have fallbacks.
     */
    private static final String OWNER_UUID_KEY = "OwnerUuid";
    private static final String CATEGORY_KEY = "Category";
    private static final String SOUL_TYPE_KEY = "SoulType";
    private static final String SOUL_UUID_KEY = "SoulUuid";
    private static final String FOLLOW_X_KEY = "FollowOffsetX";
    private static final String FOLLOW_Z_KEY = "FollowOffsetZ";
    private static final String AUXILIARY_KEY = "Auxiliary";

    /** Datapacks may tag vanilla or addon entities to block Necromancer absorption or to choose a
     *  summon category before the built-in heuristics run. */
    private static final class_6862<class_1299<?>> DENIED_TAG = class_6862.method_40092(
            class_7924.field_41266, TheBoysMod.id("necromancer_denied"));
    /**
     * configuredCategory tests these tags in boss, heavy, basic, swarm order, so a type carrying
     * several of them gets the first match.
     */
    private static final class_6862<class_1299<?>> SWARM_TAG = class_6862.method_40092(
            class_7924.field_41266, TheBoysMod.id("necromancer_swarm"));
    private static final class_6862<class_1299<?>> BASIC_TAG = class_6862.method_40092(
            class_7924.field_41266, TheBoysMod.id("necromancer_basic"));
    private static final class_6862<class_1299<?>> HEAVY_TAG = class_6862.method_40092(
            class_7924.field_41266, TheBoysMod.id("necromancer_heavy"));
    private static final class_6862<class_1299<?>> BOSS_TAG = class_6862.method_40092(
            class_7924.field_41266, TheBoysMod.id("necromancer_boss"));

    /**
     * Live echoes by echo id. An echo leaves this map while a capture of it is pending and is put
     * back by restoreEcho if the capture fails.
     */
    private static final Map<Integer, SoulEcho> ECHOES = new ConcurrentHashMap<>();
    /**
     * Captures in progress by echo id, holding the echo, the collecting player and the orb entity
     * until completeEchoCapture or cancelEchoCapture resolves them.
     */
    private static final Map<Integer, PendingCapture> PENDING_CAPTURES = new ConcurrentHashMap<>();
    /**
     * Entity UUID to summon data; this map alone decides whether getSummonData treats an entity as
     * a summon.
     */
    private static final Map<UUID, SummonData> SUMMONS = new ConcurrentHashMap<>();
    /**
     * Data of summons that died or were removed, kept only until the end of the current server
     * tick (tickEchoes clears it), so children spawned at death and the final visual sync can
     * still find the owner.
     */
    private static final Map<UUID, SummonData> RECENTLY_DEAD_SUMMONS = new ConcurrentHashMap<>();
    /**
     * UUIDs of summons whose data is flagged auxiliary; putSummon keeps this set in step with
     * SUMMONS.
     */
    private static final Set<UUID> AUXILIARY_SUMMONS = ConcurrentHashMap.newKeySet();
    /**
     * Ticks left (starting at 100) during which an entity whose tracking ended is still recognised
     * by isSummonOrAuxiliary and isAuxiliarySummonLineage; tickEchoes counts these down once per
     * server tick.
     */
    private static final Map<UUID, Integer> RECENT_AUXILIARY_REMOVALS = new ConcurrentHashMap<>();
    /**
     * Per-player command mode and marked targets, created on first use in GUARD mode.
     */
    private static final Map<UUID, CommandState> COMMAND_STATES = new ConcurrentHashMap<>();
    /**
     * Per-player energy, created full; removed on disconnect, death or power loss, so a returning
     * player starts at maximum again.
     */
    private static final Map<UUID, EnergyState> ENERGY_STATES = new ConcurrentHashMap<>();
    /**
     * Boss rituals in progress by player UUID; presence here locks the player's input just as a
     * pending action does.
     */
    private static final Map<UUID, BossRitualState> ACTIVE_RITUALS = new ConcurrentHashMap<>();
    /**
     * At most one delayed action per player, enforced by putIfAbsent in startPendingAction.
     */
    private static final Map<UUID, PendingAction> PENDING_ACTIONS = new ConcurrentHashMap<>();
    /**
     * Entities marked here before being discarded are treated as dismissals: the death and removal
     * handlers keep their soul instead of consuming it.
     */
    private static final Set<UUID> NON_CONSUMING_REMOVALS = ConcurrentHashMap.newKeySet();
    /**
     * Set between beginSummonTick and endSummonTick so entities spawned during that span can
     * inherit the summon's owner, and so griefing checks know which summon is acting.
     */
    private static final ThreadLocal<SummonData> ACTIVE_SUMMON_SPAWNER = new ThreadLocal<>();
    private static final ThreadLocal<class_1297> ACTIVE_SUMMON_ENTITY = new ThreadLocal<>();
    private static final Random RANDOM = new Random();
    /**
     * Reach of aim lookups used for command targets and for picking an owned summon to dismiss.
     */
    private static final double TARGET_RANGE = 96.0;
    /**
     * Compared against squared distances, so the effective test is distance squared at most 2304.
     */
    private static final double ECHO_CAPTURE_RANGE = 48.0;
    /**
     * cleanTargets drops marked targets farther than this from the owner.
     */
    private static final double MARKED_TARGET_RANGE = 48.0;

    private static final int ECHO_SHRINK_TICKS = 20;
    /**
     * Passed to the orb entity as its hover time; half of it (20 ticks) is sent to echo viewers as
     * the capture animation length.
     */
    private static final int ORB_HOVER_TICKS = 40;
    /**
     * Each pair gives ticks after the start at which the action runs and at which the input lock
     * ends; a summon started at tick 1000 runs at 1015 and unlocks at 1020.
     */
    private static final int DISMISS_EXECUTE_TICKS = 10;
    private static final int DISMISS_ANIMATION_TICKS = 31;
    private static final int SUMMON_EXECUTE_TICKS = 15;
    private static final int SUMMON_ANIMATION_TICKS = 20;
    private static final int CONSUME_ORB_EXECUTE_TICKS = 40;
    private static final int CONSUME_ORB_ANIMATION_TICKS = 70;
    /** Blood red dust marking commanded targets. */
    private static final class_2390 MARK_PARTICLE =
            new class_2390(new Vector3f(1.0F, 0.0F, 0.0F), 1.2F);

    /**
     * Echo ids start at 1 and grow by one per spawned echo.
     */
    private static int nextEchoId = 1;

    private NecromancerManager() {
    }

    /**
     * Hooks connection, tick and input events; each call adds another full set of handlers.
     */
    public static void register() {
        NecromancerSummonUtilityManager.register();
        // Disconnect drops all per-player state; summons are despawned only when the config asks
        // for it, otherwise their SUMMONS entries remain.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> {
            NecromancerSummonUtilityManager.removePlayer(handler.field_14140);
            cancelPendingCaptures(handler.field_14140);
            cancelPendingAction(handler.field_14140);
            COMMAND_STATES.remove(handler.field_14140.method_5667());
            ENERGY_STATES.remove(handler.field_14140.method_5667());
            cancelBossRitual(handler.field_14140);
            if (NecromancerConfig.current().despawnSummonsOnPowerLoss) despawnSummons(handler.field_14140);
        });
        // Echo expiry and aging of removal memory run once per server tick, independent of any
        // player.
        ServerTickEvents.END_SERVER_TICK.register(NecromancerManager::tickEchoes);
        // Left-click on entity: Necromancer attack command (main hand only)
        AttackEntityCallback.EVENT.register((player, world, hand, target, hitResult) -> {
            // Checked before the command branch, so a locked player's click is blocked and never
            // commands summons.
            if (!world.method_8608() && player instanceof class_3222 serverPlayer
                    && isActionInputLocked(serverPlayer))
                return class_1269.field_5814;
            // Only a server-side main-hand hit on a living target by a Necromancer commands
            // summons; the pass result lets the attack itself go on.
            if (!world.method_8608() && hand == class_1268.field_5808
                    && player instanceof class_3222 serverPlayer
                    && target instanceof class_1309 livingTarget
                    && PowerAbilityAccess.has(serverPlayer, ModPowers.NECROMANCER))
                commandSummons(serverPlayer, livingTarget);
            return class_1269.field_5811;
        });
        // Block interactions while locked
        AttackBlockCallback.EVENT.register((player, world, hand, pos, direction) ->
                !world.method_8608() && player instanceof class_3222 serverPlayer && isActionInputLocked(serverPlayer) ? class_1269.field_5814 : class_1269.field_5811);
        // The lock wins first; otherwise the utility manager may claim the interaction, which then
        // returns the success result and stops further handling.
        UseEntityCallback.EVENT.register((player, world, hand, target, hitResult) -> {
            if (!world.method_8608() && player instanceof final class_3222 serverPlayer) {
                if (isActionInputLocked(serverPlayer)) return class_1269.field_5814;
                if (NecromancerSummonUtilityManager.tryInteract(serverPlayer, hand, target)) {
                    return class_1269.field_5812;
                }
            }
            return class_1269.field_5811;
        });
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) ->
                !world.method_8608() && player instanceof class_3222 serverPlayer && isActionInputLocked(serverPlayer) ? class_1269.field_5814 : class_1269.field_5811);
        // Locked players get the first result, which stops the item use like the other locked
        // callbacks; everyone else gets the other result for the same stack.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            var stack = player.method_5998(hand);
            if (!world.method_8608() && player instanceof class_3222 serverPlayer && isActionInputLocked(serverPlayer))
                return class_1271.method_22431(stack);
            return class_1271.method_22430(stack);
        });
    }

    /**
     * When the power is gone, state is cleared but summons and pending echo captures are left
     * alone. Otherwise the pending action runs first, so energy spent by a summon executing this
     * tick already counts before recharge is checked.
     */
    public static void tick(final class_3222 player) {
        if (!PowerAbilityAccess.has(player, ModPowers.NECROMANCER)) {
            COMMAND_STATES.remove(player.method_5667());
            ENERGY_STATES.remove(player.method_5667());
            cancelBossRitual(player);
            cancelPendingAction(player);
            return;
        }
        tickPendingAction(player);
        tickBossRitual(player);
        tickEnergy(player);
        tickCommandState(player);
        tickSummons(player);
        // Soul lists are resent to the client once every 20 ticks of the player's age counter.
        if (player.field_6012 % 20 == 0) {
            NecromancerNetworking.syncSouls(player, PowerManager.getData(player).getNecromancerSouls());
        }
    }

    /**
     * Besides clearing state, sends the client a full energy bar at the configured maximum.
     */
    public static void onPowerRevoked(final class_3222 player) {
        NecromancerSummonUtilityManager.removePlayer(player);
        cancelPendingCaptures(player);
        cancelPendingAction(player);
        COMMAND_STATES.remove(player.method_5667());
        ENERGY_STATES.remove(player.method_5667());
        cancelBossRitual(player);
        NecromancerNetworking.sendEnergy(player, (float) NecromancerConfig.current().maximumEnergy,
                (float) NecromancerConfig.current().maximumEnergy);
        if (NecromancerConfig.current().despawnSummonsOnPowerLoss) {
            despawnSummons(player);
        }
    }

    /**
     * Order matters: a dying summon is handled as a summon and leaves no echo; auxiliary lineage
     * entities never leave echoes (and the check consumes their marker); a dying Necromancer
     * player takes the owner-death path.
     */
    public static void onMobDeath(class_1309 victim, class_1282 source) {
        if (!(victim.method_37908() instanceof class_3218 world)) return;
        var summon = getSummonData(victim);
        if (summon != null) {
            onSummonDied(world, victim, summon);
            return;
        }
        if (isAuxiliarySummonLineage(victim.method_5667())) return;
        if (victim instanceof class_3222 player) {
            if (PowerAbilityAccess.has(player, ModPowers.NECROMANCER)) onOwnerDeath(player);
            return;
        }
        if (victim instanceof class_1657 || !eligibleSoul(victim)) return;
        // An echo appears only if some player in that world with soul harvest is within 48 blocks
        // of the victim (2304 squared).
        boolean necromancerNearby = !world.method_18766(nearby -> PassiveAccess.hasRuntime(nearby, PassiveRegistry.SOUL_HARVEST)
                && nearby.method_5858(victim) <= 48.0D * 48.0D).isEmpty();
        if (necromancerNearby) spawnEcho(world, victim.method_5864(), classify(victim), victim.method_19538(), slimeSize(victim));
    }

    /**
     * Whatever caused the damage becomes a command target when it is living; commandSummons
     * rejects the owner and the owner's own summons.
     */
    public static void onOwnerDamaged(final class_3222 owner, final class_1282 source) {
        if (!PowerAbilityAccess.has(owner, ModPowers.NECROMANCER)) return;
        var attacker = source.method_5529();
        if (attacker instanceof class_1309 living) commandSummons(owner, living);
    }

    /**
     * A request must name a live echo in the player's world within 6 blocks (36 squared). Even
     * then it succeeds only if EchoAimSelector, given eye position, look vector and every live
     * echo within 48 blocks, picks that same echo.
     */
    public static void captureEcho(class_3222 player, int echoId) {
        if (!PassiveAccess.hasRuntime(player, PassiveRegistry.SOUL_HARVEST)) return;
        var echo = ECHOES.get(echoId);
        var now = player.method_51469().method_8510();
        if (echo == null || echo.world() != player.method_51469() || echo.expiresAt() <= now
                || player.method_19538().method_1025(echo.position()) > 36.0D) {
            player.method_7353(class_2561.method_43471("message.compoundv.necromancer.echo_out_of_reach"), true);
            return;
        }
        var eligible = ECHOES.values().stream()
                .filter(candidate -> candidate.world() == player.method_51469() && candidate.expiresAt() > now
                        && player.method_19538().method_1025(candidate.position())
                        <= ECHO_CAPTURE_RANGE * ECHO_CAPTURE_RANGE)
                .map(candidate -> new EchoAimSelector.Candidate(candidate.id(), candidate.position()))
                .toList();
        int aimedId = EchoAimSelector.selectBest(player.method_33571(), player.method_5828(1.0F), eligible);
        if (aimedId != echoId) {
            player.method_7353(class_2561.method_43471("message.compoundv.necromancer.echo_out_of_reach"), true);
            return;
        }
        beginEchoCapture(player, echo);
    }

    /**
     * The same input dismisses an aimed owned summon instead of collecting. Otherwise every live
     * echo within 48 blocks is claimed; beginEchoCapture returns false for echoes another player
     * already took, so those are not counted.
     */
    public static void captureNearbyEchoes(final class_3222 player) {
        if (!PowerAbilityAccess.has(player, ModPowers.NECROMANCER)) return;
        if (aimedOwnedSummon(player, TARGET_RANGE) != null) {
            dismissAimedSummon(player);
            return;
        }
        if (ECHOES.isEmpty()) {
            player.method_7353(class_2561.method_43471("message.compoundv.necromancer.no_echoes"), true);
            return;
        }
        final long now = player.method_51469().method_8510();
        final var captured = new ArrayList<SoulEcho>();
        for (final var echo : ECHOES.values()) {
            if (echo.world() != player.method_51469() || echo.expiresAt() <= now
                    || player.method_19538().method_1025(echo.position()) > ECHO_CAPTURE_RANGE
                    * ECHO_CAPTURE_RANGE) continue;
            if (beginEchoCapture(player, echo)) captured.add(echo);
        }
        if (captured.isEmpty()) {
            player.method_7353(class_2561.method_43471("message.compoundv.necromancer.no_echoes"), true);
            return;
        }
        player.method_7353(class_2561.method_43469("message.compoundv.necromancer.collecting_echoes",
                captured.size()), true);
    }

    /**
     * Takes the first souls of the category in list order: with 5 stored and a configured limit of
     * 3, the first three are queued. One batch costs one summon's energy, which is why a single
     * cost is checked here.
     */
    public static void summonCategory(class_3222 player, NecromancerCategory category) {
        if (!PowerAbilityAccess.has(player, ModPowers.NECROMANCER)) return;
        if (hasBlockingAction(player)) return;
        var souls = PowerManager.getData(player).getNecromancerSouls(category);
        int limit = Math.min(souls.size(), NecromancerConfig.current().summonLimit(category));
        if (limit <= 0) {
            player.method_7353(class_2561.method_43469("message.compoundv.necromancer.no_souls",
                    class_2561.method_43471("category.compoundv.necromancer." + category.name().toLowerCase(Locale.ROOT))),
                    true);
            return;
        }
        var selected = souls.subList(0, limit).stream().map(NecromancerSoul::getSoulId).toList();
        if (!canAffordOne(player, category)) {
            player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
            return;
        }
        // Boss summons use only the first soul and the first formation slot, and go through the
        // ritual instead of a pending action; a missing type or no safe spot does nothing
        // silently.
        if (category == NecromancerCategory.BOSS) {
            var soul = souls.get(0);
            var type = class_7923.field_41177.method_10223(soul.getEntityType());
            if (type == null) return;
            var positions = formationPositions(player, category, 1);
            var placement = findPlacement(player, type, positions, 0, soul.getSlimeSize());
            if (placement == null) return;
            prepareBossRitual(player, soul.getEntityType(), soul, placement.position());
            return;
        }
        startPendingAction(player, PendingAction.summon(category, selected,
                player.method_51469().method_8510(), player.method_37908().method_27983()));
    }

    /**
     * Single-soul variant of summonCategory; the soul is looked up by id within the category.
     */
    public static void summonSoul(final class_3222 player, final NecromancerCategory category,
                                  final UUID soulId) {
        if (!PowerAbilityAccess.has(player, ModPowers.NECROMANCER) || hasBlockingAction(player)) return;
        final NecromancerSoul soul = PowerManager.getData(player).getNecromancerSoulById(category, soulId);
        if (soul == null) return;
        if (!canAffordOne(player, category)) {
            player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
            return;
        }
        if (category == NecromancerCategory.BOSS) {
            final class_1299<?> type = class_7923.field_41177.method_10223(soul.getEntityType());
            final List<class_243> positions = formationPositions(player, category, 1);
            final SpawnPlacement placement = type == null ? null : findPlacement(player, type,
                    positions, 0, soul.getSlimeSize());
            if (placement == null) return;
            prepareBossRitual(player, soul.getEntityType(), soul, placement.position());
            return;
        }
        startPendingAction(player, PendingAction.summon(category, List.of(soulId),
                player.method_51469().method_8510(), player.method_37908().method_27983()));
    }

    /**
     * Runs when the wind-up ends, so energy is checked again because it may have changed during
     * the delay. Souls removed meanwhile are skipped, and the whole batch is charged once only if
     * at least one mob spawned.
     */
    private static void executeSummon(class_3222 player, PendingAction action) {
        var category = action.category;
        var data = PowerManager.getData(player);
        var selected = new ArrayList<NecromancerSoul>();
        double cost = VSystemManager.adjustResourceCost(
                player, NecromancerConfig.current().summonEnergyCost(category));
        if (!EnergyModifiers.hasUnlimitedEnergy(player) && availableEnergy(player) < cost) {
            player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
            return;
        }
        for (var soulId : action.soulIds) {
            var soul = data.getNecromancerSoulById(category, soulId);
            if (soul == null) continue;
            selected.add(soul);
        }
        if (selected.isEmpty()) {
            player.method_7353(class_2561.method_43471("message.compoundv.not_enough_energy"), true);
            return;
        }
        // positionIndex moves past each used slot: if slot 0 fits the first soul, the second
        // searches from slot 1, and if slot 1 is blocked at every height it lands on 2, leaving
        // the third to search from 3.
        var positions = formationPositions(player, category, selected.size());
        var planned = new ArrayList<class_3545<NecromancerSoul, class_243>>();
        int positionIndex = 0;
        for (var soul : selected) {
            var type = class_7923.field_41177.method_10223(soul.getEntityType());
            if (type == null) continue;
            var placement = findPlacement(player, type, positions, positionIndex, soul.getSlimeSize());
            if (placement == null) continue;
            positionIndex = placement.nextIndex();
            planned.add(new class_3545<>(soul, placement.position()));
        }
        if (planned.isEmpty()) return;
        // Placement is planned before any existing summon of the same souls is dismissed, without
        // consuming them, so each soul is present at most once after the batch.
        dismissSummonsBySoulIds(player, planned.stream()
                .map(planEntry -> planEntry.method_15442().getSoulId()).collect(Collectors.toSet()));
        int spawned = 0;
        for (var plan : planned) {
            var type = class_7923.field_41177.method_10223(plan.method_15442().getEntityType());
            if (type == null) continue;
            if (summonEntity(player, type, category, plan.method_15442(), plan.method_15441()) != null) spawned++;
        }
        if (spawned > 0) {
            spendEnergy(player, cost);
            player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                    class_3417.field_23116, class_3419.field_15248, 1.0F, 0.65F);
            player.method_7353(class_2561.method_43469("message.compoundv.necromancer.summoned", spawned,
                    class_2561.method_43471("category.compoundv.necromancer." + category.name().toLowerCase(Locale.ROOT))),
                    true);
        }
    }

    /**
     * Uses the same cost formula as executeSummon; unlimited energy skips the check.
     */
    private static boolean canAffordOne(class_3222 player, NecromancerCategory category) {
        return EnergyModifiers.hasUnlimitedEnergy(player)
                || availableEnergy(player) >= VSystemManager.adjustResourceCost(
                player, NecromancerConfig.current().summonEnergyCost(category));
    }

    /**
     * Expiry is the current world time plus the configured lifetime; the viewer set starts empty
     * and is filled immediately by syncEchoViewers.
     */
    private static void spawnEcho(class_3218 world, class_1299<?> type, NecromancerCategory category,
                                  class_243 position, int slimeSize) {
        var echo = new SoulEcho(nextEchoId++, world, type, category, position,
                world.method_8510() + NecromancerConfig.current().echoLifetimeTicks, slimeSize,
                ConcurrentHashMap.newKeySet());
        ECHOES.put(echo.id(), echo);
        syncEchoViewers(echo);
    }

    /**
     * Strict comparison: with capacity 10, a player holding 9 souls can take one more and a player
     * holding 10 cannot.
     */
    private static boolean hasSoulSpace(final class_3222 player,
                                        final NecromancerCategory category) {
        return PowerManager.getData(player).getNecromancerSoulCount(category) < NecromancerConfig.current()
                .capacity(category);
    }

    /**
     * The conditional remove makes the claim atomic, so when two players race for one echo only
     * the first gets true. Current viewers are told the capture started, and an orb entity is
     * spawned half a block above the echo and recorded for completion.
     */
    private static boolean beginEchoCapture(final class_3222 player,
                                            final SoulEcho echo) {
        if (!ECHOES.remove(echo.id(), echo)) return false;
        for (final UUID viewerId : echo.viewers()) {
            final class_3222 viewer = player.method_5682().method_3760()
                    .method_14602(viewerId);
            if (viewer != null) NecromancerNetworking.startEchoCapture(viewer, echo.id(), ORB_HOVER_TICKS / 2);
        }
        final var orb = new SoulOrbEntity(player.method_51469(), echo.position().field_1352,
                echo.position().field_1351 + 0.5, echo.position().field_1350, player, echo.id(), ORB_HOVER_TICKS);
        PENDING_CAPTURES.put(echo.id(), new PendingCapture(echo, player.method_5667(), orb.method_5667()));
        player.method_51469().method_8649(orb);
        player.method_51469().method_14199(class_2398.field_11215, echo.position().field_1352, echo.position().field_1351 + 0.5,
                echo.position().field_1350, 20, 0.5D, 0.5D, 0.5D, 0.1D);
        return true;
    }

    /**
     * Only the recorded collector can finish a capture, and the conditional remove stops a second
     * completion. A collector who went offline, changed world or lost soul harvest gets the echo
     * restored instead of an orb.
     */
    public static void completeEchoCapture(final int echoId, final UUID collectorUuid) {
        final PendingCapture pending = PENDING_CAPTURES.get(echoId);
        if (pending == null || !pending.collectorUuid().equals(collectorUuid)
                || !PENDING_CAPTURES.remove(echoId, pending)) return;
        final SoulEcho echo = pending.echo();
        final var collector = echo.world().method_8503().method_3760().method_14602(collectorUuid);
        if (collector == null || collector.method_51469() != echo.world()
                || !PassiveAccess.hasRuntime(collector, PassiveRegistry.SOUL_HARVEST)) {
            restoreEcho(echo);
            return;
        }
        // The captured soul gets a fresh random id and no custom name; the slime size travels with
        // it.
        final class_2960 typeId = class_7923.field_41177.method_10221(echo.type());
        final NecromancerSoul soul = new NecromancerSoul(UUID.randomUUID(), typeId, null, echo.slimeSize());
        final class_1799 orb = SoulOrbItem.create(echo.category(), soul);
        // An orb that does not fit in the inventory is dropped instead.
        if (!collector.method_7270(orb)) collector.method_7328(orb, false);
        removeEchoFromViewers(echo.world().method_8503(), echo);
        collector.method_7353(class_2561.method_43469("message.compoundv.necromancer.captured_orb",
                echo.type().method_5897()), true);
        echo.world().method_43128(null, collector.method_23317(), collector.method_23318(), collector.method_23321(),
                class_3417.field_14627, class_3419.field_15248, 0.8F, 1.25F);
    }

    /**
     * Only the recorded collector can cancel; the echo goes back to the world if it has not
     * expired.
     */
    public static void cancelEchoCapture(final int echoId, final UUID collectorUuid) {
        final PendingCapture pending = PENDING_CAPTURES.get(echoId);
        if (pending == null || !pending.collectorUuid().equals(collectorUuid)
                || !PENDING_CAPTURES.remove(echoId, pending)) return;
        restoreEcho(pending.echo());
    }

    /**
     * Iterates a copy because entries are removed while looping; the in-flight orb entity is
     * discarded before its echo is restored.
     */
    private static void cancelPendingCaptures(final class_3222 player) {
        for (final PendingCapture pending : List.copyOf(PENDING_CAPTURES.values())) {
            if (!pending.collectorUuid().equals(player.method_5667())
                    || !PENDING_CAPTURES.remove(pending.echo().id(), pending)) continue;
            final var orb = pending.echo().world().method_14190(pending.orbUuid());
            if (orb != null) orb.method_31472();
            restoreEcho(pending.echo());
        }
    }

    /**
     * An echo that expired during the capture is just cleared from viewers. Otherwise clearing the
     * viewer set makes the next sync resend it to every eligible player, including those who saw
     * the capture start.
     */
    private static void restoreEcho(final SoulEcho echo) {
        if (echo.expiresAt() <= echo.world().method_8510()) {
            removeEchoFromViewers(echo.world().method_8503(), echo);
            return;
        }
        ECHOES.put(echo.id(), echo);
        echo.viewers().clear();
        syncEchoViewers(echo);
    }

    /**
     * Cycles the command mode: aiming at a valid target switches to ATTACK_TARGET and adds that
     * target (targets accumulate on repeated presses); with no aim, either attack mode returns to
     * GUARD and GUARD goes to ATTACK_ALL. Does nothing without living summons.
     */
    public static void handleCommandModeKey(class_3222 player) {
        if (!PowerAbilityAccess.has(player, ModPowers.NECROMANCER)) return;
        if (!hasLivingSummons(player)) return;
        var state = commandState(player);
        var aimed = aimedTarget(player, TARGET_RANGE);
        if (aimed != null) {
            state.mode(CommandMode.ATTACK_TARGET);
            state.targets().add(aimed.method_5667());
            commandSummons(player, aimed);
            player.method_7353(class_2561.method_43471("message.compoundv.necromancer.target_added"), true);
            player.method_7353(class_2561.method_43471("message.compoundv.necromancer.command.attack_target"), true);
        } else if (state.mode() == CommandMode.ATTACK_ALL || state.mode() == CommandMode.ATTACK_TARGET) {
            setGuard(player, state);
        } else {
            state.mode(CommandMode.ATTACK_ALL);
            state.targets().clear();
            player.method_7353(class_2561.method_43471("message.compoundv.necromancer.command.attack_all"), true);
        }
    }

    /**
     * Queues the dismissal; executeDismiss checks the target again after the delay.
     */
    public static void dismissAimedSummon(final class_3222 player) {
        if (!PowerAbilityAccess.has(player, ModPowers.NECROMANCER) || hasBlockingAction(player)) return;
        final var aimed = aimedOwnedSummon(player, TARGET_RANGE);
        if (aimed == null) return;
        startPendingAction(player, PendingAction.dismissOne(aimed.method_5667(),
                player.method_51469().method_8510(), player.method_37908().method_27983()));
    }

    /**
     * Needs at least one living summon, so the wind-up never plays for nothing.
     */
    public static void dismissAllSummons(final class_3222 player) {
        if (!PowerAbilityAccess.has(player, ModPowers.NECROMANCER) || hasBlockingAction(player)
                || !hasLivingSummons(player)) return;
        startPendingAction(player, PendingAction.dismissAll(player.method_51469().method_8510(),
                player.method_37908().method_27983()));
    }

    /**
     * The aimed summon may have died or changed while the animation played, so it must still be a
     * living entity owned by this player.
     */
    private static void executeDismiss(final class_3222 player, final PendingAction action) {
        if (action.type == PendingActionType.DISMISS_ONE) {
            final var entity = player.method_51469().method_14190(action.targetUuid);
            if (!(entity instanceof class_1309 living)) return;
            final SummonData data = getSummonData(living);
            if (data == null || !data.ownerUuid().equals(player.method_5667())) return;
            dismissSummon(player, living);
            player.method_7353(class_2561.method_43471("message.compoundv.necromancer.dismissed_one"), true);
            return;
        }
        // Counted before despawning so the message reports how many summons were removed.
        final int count = ownedSummons(player).size();
        despawnSummons(player);
        player.method_7353(class_2561.method_43469("message.compoundv.necromancer.dismissed", count), true);
    }

    /**
     * Marking the UUID before the discard makes the removal handler keep the soul.
     */
    private static void dismissSummon(final class_3222 player, final class_1297 entity) {
        NON_CONSUMING_REMOVALS.add(entity.method_5667());
        spawnDespawnParticles(player.method_51469(), entity);
        removeSummonTracking(entity.method_5667(), true);
        entity.method_31472();
    }

    /**
     * Cancels three kinds of hit: between two summons of the same owner, an owner hitting their
     * own summon, and a summon hitting its owner. Only the causing entity of the source is
     * considered, and it must be living.
     */
    public static boolean shouldCancelFriendlyDamage(final class_1309 target, final class_1282 source) {
        final class_1297 attacker = source.method_5529();
        if (!(attacker instanceof class_1309 livingAttacker)) return false;
        final var targetData = getSummonData(target);
        final var attackerData = getSummonData(livingAttacker);
        if (targetData != null && attackerData != null
                && targetData.ownerUuid().equals(attackerData.ownerUuid())) return true;
        if (targetData != null && attacker instanceof class_3222 attackerPlayer
                && attackerPlayer.method_5667().equals(targetData.ownerUuid())) return true;
        return attackerData != null && target instanceof class_3222 targetPlayer
                && targetPlayer.method_5667().equals(attackerData.ownerUuid());
    }

    /**
     * Only summons are restricted: they may not target their owner or another summon of the same
     * owner.
     */
    public static boolean cannotTarget(final class_1297 self, final class_1309 target) {
        if (!(self instanceof class_1309 livingSelf)) return false;
        final var selfData = getSummonData(livingSelf);
        final var targetData = getSummonData(target);
        if (selfData == null) return false;
        if (target instanceof class_3222 player && player.method_5667().equals(selfData.ownerUuid())) {
            return true;
        }
        return targetData != null && selfData.ownerUuid().equals(targetData.ownerUuid());
    }

    /**
     * True only for tracked summons that are also of the class_1603 type.
     */
    public static boolean shouldAccelerateRangedAttacks(final class_1308 mob) {
        return mob != null && getSummonData(mob) != null && mob instanceof class_1603;
    }

    /**
     * Writes nothing for untracked entities, so a summon whose tracking ended saves as a plain
     * mob.
     */
    public static void writeSummonNbt(class_1297 entity, class_2487 nbt) {
        var data = SUMMONS.get(entity.method_5667());
        if (data == null) return;
        var summon = new class_2487();
        summon.method_25927(OWNER_UUID_KEY, data.ownerUuid());
        summon.method_10582(CATEGORY_KEY, data.category().name());
        summon.method_10582(SOUL_TYPE_KEY, data.soulType().toString());
        summon.method_25927(SOUL_UUID_KEY, data.soulId());
        summon.method_10549(FOLLOW_X_KEY, data.followOffset().field_1352);
        summon.method_10549(FOLLOW_Z_KEY, data.followOffset().field_1350);
        summon.method_10556(AUXILIARY_KEY, data.auxiliary());
        nbt.method_10566(SUMMON_NBT_KEY, summon);
    }

    /**
     * A load without the compound, owner, soul type or valid category clears any tracking for this
     * UUID.
     */
    public static void readSummonNbt(class_1297 entity, class_2487 nbt) {
        // 10 is the compound tag type
        if (!nbt.method_10573(SUMMON_NBT_KEY, 10)) {
            clearSummonTracking(entity.method_5667());
            return;
        }
        var summon = nbt.method_10562(SUMMON_NBT_KEY);
        var typeId = class_2960.method_12829(summon.method_10558(SOUL_TYPE_KEY));
        var category = parseCategory(summon.method_10558(CATEGORY_KEY));
        if (!summon.method_25928(OWNER_UUID_KEY) || typeId == null || category == null) {
            clearSummonTracking(entity.method_5667());
            return;
        }
        var offset = new class_243(summon.method_10574(FOLLOW_X_KEY), 0.0D,
                summon.method_10574(FOLLOW_Z_KEY));
        // A stored offset that is near zero (for example both values 0) is replaced with a random
        // one for the category.
        if (offset.method_1027() < 1.0E-4D) offset = randomFollowOffset(category);
        // A summon saved without a soul id gets a random one; that id matches no stored soul, so
        // consuming it falls back to removing one soul of the same type.
        var soulId = summon.method_25928(SOUL_UUID_KEY)
                ? summon.method_25926(SOUL_UUID_KEY) : UUID.randomUUID();
        putSummon(entity.method_5667(), new SummonData(summon.method_25926(OWNER_UUID_KEY),
                category, typeId, soulId, offset, summon.method_10577(AUXILIARY_KEY)));
    }

    /**
     * Entities that are not class_1308 are discarded and yield null. The initialization call runs
     * with INITIALIZING_SUMMON set, and the finally block clears it even if that call throws.
     */
    private static class_1308 summonEntity(class_3222 player, class_1299<?> type,
                                          NecromancerCategory category, NecromancerSoul soul, class_243 pos) {
        var world = player.method_51469();
        var entity = type.method_5883(world);
        if (!(entity instanceof class_1308 mob)) {
            if (entity != null) entity.method_31472();
            return null;
        }
        if (soul.getCustomName() != null && !soul.getCustomName().isEmpty()) {
            mob.method_5665(class_2561.method_43470(soul.getCustomName()));
            mob.method_5880(true);
        }
        mob.method_5808(pos.field_1352, pos.field_1351, pos.field_1350, player.method_36454(), 0.0F);
        INITIALIZING_SUMMON.set(true);
        try {
            mob.method_5943(world, world.method_8404(mob.method_24515()),
                    class_3730.field_16471, null, null);
        } finally {
            INITIALIZING_SUMMON.remove();
        }
        // The empowered trait can give the summon a natural mob power on top of its normal setup.
        if (EmpoweredPowerModifiers.hasTrait(player,
                EmpoweredPowerModifiers.Trait.NECROMANCER_POWERED_SUMMONS))
            MobPowerManager.tryGrantNaturalPower(mob);
        mob.method_5971();
        // Slime size is applied after initialization so the stored size is what the summon ends up
        // with.
        if (mob instanceof class_1621 slime && soul.getSlimeSize() > 0) slime.method_7161(soul.getSlimeSize(), true);
        // The health modifier is added only when the mob has that attribute, and the mob is then
        // healed to its new maximum.
        if (mob.method_5996(class_5134.field_23716) != null) {
            var healthModifier = new class_1322(
                    UUID.fromString("B4B1B3C0-B4B1-4B1C-8A5C-9E4B3D4C2B1B"), "Summon health buff", 0.5,
                    class_1322.class_1323.field_6331);
            mob.method_5996(class_5134.field_23716).method_26837(healthModifier);
            mob.method_6033(mob.method_6063());
        }
        // Both effects use duration -1 and amplifier 1, with the two flags off.
        mob.method_6092(new class_1293(class_1294.field_5904, -1, 1, false, false));
        mob.method_6092(new class_1293(class_1294.field_5910, -1, 1, false, false));
        // Tracked before being added to the world, so getSummonData already finds the mob while it
        // spawns.
        putSummon(mob.method_5667(), new SummonData(player.method_5667(), category, soul.getEntityType(),
                soul.getSoulId(), randomFollowOffset(category), false));
        world.method_8649(mob);
        syncSummonVisual(mob, true);
        mob.method_5880(false);
        return mob;
    }

    /**
     * Two blocks ahead in the horizontal look direction and 0.15 up; looking straight up or down
     * falls back to the +Z direction.
     */
    private static class_243 summonPosition(class_3222 player) {
        var forward = player.method_5828(1.0F);
        var horizontal = new class_243(forward.field_1352, 0.0D, forward.field_1350);
        horizontal = horizontal.method_1027() < 1.0E-5D ? new class_243(0.0D, 0.0D, 1.0D)
                : horizontal.method_1029();
        return player.method_19538().method_1019(horizontal.method_1021(2.0D)).method_1031(0.0D, 0.15D, 0.0D);
    }

    /**
     * Unlimited energy pins the value at maximum. Otherwise recharge starts once the recharge
     * delay has passed since the last spend: with 10 per second the tick gain is 0.5 before
     * modifiers, capped at the maximum.
     */
    private static void tickEnergy(class_3222 player) {
        var config = NecromancerConfig.current();
        var state = energyState(player);
        if (EnergyModifiers.hasUnlimitedEnergy(player)) {
            state.energy = config.maximumEnergy;
            sendEnergy(player, state);
            return;
        }
        long now = player.method_51469().method_8510();
        if (now - state.lastUseTick >= config.rechargeDelayTicks && state.energy < config.maximumEnergy) {
            state.energy = Math.min(config.maximumEnergy, state.energy
                    + EnergyModifiers.modifyRecharge(
                            player, config.passiveRechargePerSecond / 20.0D));
        }
        sendEnergy(player, state);
    }

    /**
     * Unlimited energy reports Double.MAX_VALUE so any cost comparison passes; a negative stored
     * value reads as 0.
     */
    private static double availableEnergy(class_3222 player) {
        return EnergyModifiers.hasUnlimitedEnergy(player)
                ? Double.MAX_VALUE
                : Math.max(0.0D, energyState(player).energy);
    }

    /**
     * Zero or negative amounts are ignored. Spending resets lastUseTick, which restarts the
     * recharge delay.
     */
    private static void spendEnergy(class_3222 player, double amount) {
        if (amount <= 0 || EnergyModifiers.hasUnlimitedEnergy(player)) return;
        var state = energyState(player);
        state.energy = Math.max(0.0D, state.energy - amount);
        state.lastUseTick = player.method_51469().method_8510();
        sendEnergy(player, state);
    }

    /**
     * The -1 start value forces the first send. After that a change of at least 0.05 is needed, so
     * a 0.5 per tick recharge sends every tick, while 0.01 per tick sends only about every fifth
     * tick.
     */
    private static void sendEnergy(class_3222 player, EnergyState state) {
        var config = NecromancerConfig.current();
        if (state.lastSyncedEnergy < -0.5 || Math.abs(state.lastSyncedEnergy - state.energy) >= 0.05) {
            state.lastSyncedEnergy = state.energy;
            NecromancerNetworking.sendEnergy(player, (float) state.energy, (float) config.maximumEnergy);
        }
    }

    /**
     * New players start with full energy.
     */
    private static EnergyState energyState(class_3222 player) {
        return ENERGY_STATES.computeIfAbsent(player.method_5667(),
                ignored -> new EnergyState(NecromancerConfig.current().maximumEnergy));
    }

    public static double passiveEnergy(final class_3222 player) {
        return energyState(player).energy;
    }

    /**
     * Clamps to the range 0 to maximum; the client learns the new value through the next
     * sendEnergy call.
     */
    public static void setPassiveEnergy(final class_3222 player,
                                        final double value) {
        final NecromancerConfig config = NecromancerConfig.current();
        energyState(player).energy = Math.max(0, Math.min(
                config.maximumEnergy, value));
    }

    public static double passiveMaximumEnergy() {
        return NecromancerConfig.current().maximumEnergy;
    }

    /**
     * Expired echoes are removed and live ones resynced to viewers who joined or left. Recently
     * dead summon data lives only until this point, and each auxiliary removal counter drops by
     * one, so an entry set to 100 lasts 100 server ticks.
     */
    private static void tickEchoes(MinecraftServer server) {
        var iterator = ECHOES.values().iterator();
        while (iterator.hasNext()) {
            var echo = iterator.next();
            if (echo.expiresAt() <= echo.world().method_8510()) {
                removeEcho(echo);
                continue;
            }
            syncEchoViewers(echo);
        }
        RECENTLY_DEAD_SUMMONS.clear();
        RECENT_AUXILIARY_REMOVALS.replaceAll((uuid, ticks) -> ticks - 1);
        RECENT_AUXILIARY_REMOVALS.entrySet().removeIf(entry -> entry.getValue() <= 0);
    }

    /**
     * Set add returns false for players already holding the echo, so each eligible player gets it
     * once; the remaining lifetime sent is at least 1 tick.
     */
    private static void syncEchoViewers(final SoulEcho echo) {
        final MinecraftServer server = echo.world().method_8503();
        for (final class_3222 viewer : echo.world().method_18456()) {
            if (!PassiveAccess.hasRuntime(viewer, PassiveRegistry.SOUL_HARVEST)
                    || !echo.viewers().add(viewer.method_5667())) continue;
            NecromancerNetworking.sendEcho(viewer, echo.id(), echo.type(), echo.position(),
                    Math.max(1, (int) (echo.expiresAt() - echo.world().method_8510())), echo.slimeSize());
        }
        // Viewers who went offline, changed world or lost soul harvest are dropped, and those
        // still online are told to remove the echo.
        final Iterator<UUID> iterator = echo.viewers().iterator();
        while (iterator.hasNext()) {
            final UUID viewerId = iterator.next();
            final class_3222 viewer = server.method_3760().method_14602(viewerId);
            if (viewer != null && viewer.method_51469() == echo.world()
                    && PassiveAccess.hasRuntime(viewer, PassiveRegistry.SOUL_HARVEST)) continue;
            if (viewer != null) NecromancerNetworking.removeEcho(viewer, echo.id());
            iterator.remove();
        }
    }

    /**
     * The conditional remove makes sure viewers are cleared only by whoever actually removed the
     * echo.
     */
    private static void removeEcho(SoulEcho echo) {
        if (ECHOES.remove(echo.id(), echo))
            removeEchoFromViewers(echo.world().method_8503(), echo);
    }

    private static void removeEchoFromViewers(MinecraftServer server, SoulEcho echo) {
        for (UUID viewerId : echo.viewers()) {
            class_3222 viewer = server.method_3760().method_14602(viewerId);
            if (viewer != null) NecromancerNetworking.removeEcho(viewer, echo.id());
        }
        echo.viewers().clear();
    }

    /**
     * Does not require the power and resends the soul list only when the soul exists.
     */
    public static void renameSoul(class_3222 player, NecromancerCategory category, UUID soulId, String newName) {
        var data = PowerManager.getData(player);
        var soul = data.getNecromancerSoulById(category, soulId);
        if (soul != null) {
            soul.setCustomName(newName);
            NecromancerNetworking.syncSouls(player, data.getNecromancerSouls());
        }
    }

    /**
     * The direction is passed through to the power data, and the list is resent only when the move
     * succeeded.
     */
    public static void reorderSoul(class_3222 player, NecromancerCategory category, UUID soulId, int direction) {
        if (!PowerAbilityAccess.has(player, ModPowers.NECROMANCER)) return;
        var data = PowerManager.getData(player);
        if (data.moveNecromancerSoul(category, soulId, direction))
            NecromancerNetworking.syncSouls(player, data.getNecromancerSouls());
    }

    /**
     * The orb item is inserted first and the soul is removed only afterwards, so a full inventory
     * leaves the soul stored.
     */
    public static void orbifySoul(final class_3222 player, final NecromancerCategory category,
                                  final UUID soulId) {
        if (!PowerAbilityAccess.has(player, ModPowers.NECROMANCER)) return;
        final var data = PowerManager.getData(player);
        final var soul = data.getNecromancerSoulById(category, soulId);
        if (soul == null) return;
        final var orb = SoulOrbItem.create(category, soul);
        if (!player.method_31548().method_7394(orb)) {
            player.method_7353(class_2561.method_43471("message.compoundv.inventory_full"), true);
            return;
        }
        if (data.removeNecromancerSoulById(category, soulId)) {
            NecromancerNetworking.syncSouls(player, data.getNecromancerSouls());
            player.method_7353(class_2561.method_43471("message.compoundv.necromancer.orbified"), true);
        }
    }

    /**
     * Returns true when the wind-up starts. Capacity is checked now and again when the absorption
     * runs, because the category may fill during the 40-tick delay.
     */
    public static boolean beginSoulOrbAbsorption(final class_3222 player, final class_1268 hand) {
        if (!PowerAbilityAccess.has(player, ModPowers.NECROMANCER) || hasBlockingAction(player)) return false;
        final SoulOrbItem.StoredSoul stored = SoulOrbItem.read(player.method_5998(hand));
        if (stored == null) return false;
        if (!hasSoulSpace(player, stored.category())) {
            player.method_7353(class_2561.method_43471("message.compoundv.necromancer.category_full"), true);
            return false;
        }
        startPendingAction(player, PendingAction.consumeOrb(stored.soul().getSoulId(),
                player.method_51469().method_8510(), player.method_37908().method_27983()));
        return true;
    }

    /**
     * The orb is searched for again by soul id, since it may have been moved, used or changed
     * during the wind-up; a non-matching result stops the absorption.
     */
    private static void executeSoulOrbAbsorption(final class_3222 player,
                                                 final PendingAction action) {
        final class_1799 stack = findSoulOrb(player, action.soulId);
        final SoulOrbItem.StoredSoul stored = SoulOrbItem.read(stack);
        if (stored == null || !stored.soul().getSoulId().equals(action.soulId)) return;
        if (!hasSoulSpace(player, stored.category())) {
            player.method_7353(class_2561.method_43471("message.compoundv.necromancer.category_full"), true);
            return;
        }
        final var data = PowerManager.getData(player);
        data.addNecromancerSoul(stored.category(), stored.soul());
        // Only one orb is used from the stack.
        stack.method_7934(1);
        NecromancerNetworking.syncSouls(player, data.getNecromancerSouls());
        player.method_7353(class_2561.method_43469("message.compoundv.necromancer.absorbed",
                class_2561.method_43471("category.compoundv.necromancer."
                        + stored.category().name().toLowerCase(Locale.ROOT)),
                class_7923.field_41177.method_10223(stored.soul().getEntityType()).method_5897()), true);
        player.method_51469().method_43128(null, player.method_23317(), player.method_23318(), player.method_23321(),
                class_3417.field_14627, class_3419.field_15248, 0.8F, 1.25F);
        VanillaAbilitySoundscape.necromancerConsumeComplete(
                player.method_51469(), player.method_19538());
    }

    /**
     * Returns the first matching slot in inventory order, or the empty stack constant when none
     * holds that soul.
     */
    private static class_1799 findSoulOrb(final class_3222 player, final UUID soulId) {
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            final class_1799 stack = player.method_31548().method_5438(slot);
            final SoulOrbItem.StoredSoul stored = SoulOrbItem.read(stack);
            if (stored != null && stored.soul().getSoulId().equals(soulId)) return stack;
        }
        return class_1799.field_8037;
    }

    /**
     * Does not require the power; resends the list only when the soul was removed.
     */
    public static void deleteSoul(class_3222 player, NecromancerCategory category, UUID soulId) {
        var data = PowerManager.getData(player);
        if (data.removeNecromancerSoulById(category, soulId))
            NecromancerNetworking.syncSouls(player, data.getNecromancerSouls());
    }

    /**
     * Prunes targets every tick, and while in ATTACK_TARGET draws marks over the remaining ones.
     */
    private static void tickCommandState(class_3222 player) {
        var state = commandState(player);
        cleanTargets(player, state);
        if (state.mode() == CommandMode.ATTACK_TARGET) renderMarkedTargets(player, state);
    }

    /**
     * Each summon's visual is resent once every 20 ticks, staggered by entity id: id 45 syncs when
     * the player's age modulo 20 equals 5. Utility summons get command handling only when they
     * fight, and skip the following, movement included.
     */
    private static void tickSummons(class_3222 player) {
        var owned = ownedSummons(player);
        if (owned.isEmpty()) return;
        var config = NecromancerConfig.current();
        var state = commandState(player);
        cleanTargets(player, state);
        for (var mob : owned) {
            if (!mob.method_5805()) continue;
            if (player.field_6012 % 20 == Math.floorMod(mob.method_5628(), 20))
                syncSummonVisual(mob, true);
            if (NecromancerSummonUtilityManager.isUtilitySummon(mob)) {
                if (NecromancerSummonUtilityManager.isCombatUtilitySummon(mob)) {
                    applyCommandMode(player, mob, state);
                    var utilityTarget = getActualTarget(mob);
                    if (utilityTarget != null &&
                            (!utilityTarget.method_5805() || cannotTarget(mob, utilityTarget)))
                        clearSummonTarget(mob);
                }
                continue;
            }
            // While a summon of this specific entity type is present, the owner loses that effect
            // each tick.
            if (mob.method_5864() == class_1299.field_38095 && player.method_6059(class_1294.field_38092))
                player.method_6016(class_1294.field_38092);
            // In GUARD, each summon picks a new random follow offset once per 120 ticks, staggered
            // by entity id.
            if (state.mode() == CommandMode.GUARD
                    && player.field_6012 % 120 == Math.floorMod(mob.method_5628(), 120))
                refreshFollowOffset(mob);
            applyCommandMode(player, mob, state);
            var target = getActualTarget(mob);
            if (target != null && (!target.method_5805() || cannotTarget(mob, target))) {
                clearSummonTarget(mob);
                target = null;
            }
            // A summon beyond the teleport-back range is moved straight to its follow point and
            // loses its target for this tick.
            if (mob.method_5858(player) > config.summonTeleportBackRange * config.summonTeleportBackRange) {
                var pos = followPosition(player, SUMMONS.get(mob.method_5667()));
                mob.method_5859(pos.field_1352, pos.field_1351, pos.field_1350);
                clearSummonTarget(mob);
                continue;
            }
            // Guarding summons with no target walk to their follow point when more than 2 blocks
            // away (4 squared), at speed 1.15.
            if (target == null && state.mode() == CommandMode.GUARD) {
                var follow = followPosition(player, SUMMONS.get(mob.method_5667()));
                if (mob.method_5707(follow) > 4.0D)
                    mob.method_5942().method_6337(follow.field_1352, follow.field_1351, follow.field_1350, 1.15D);
            }
        }
    }

    /**
     * For the class_7260 type the target comes from two memory entries read in order; other mobs
     * use their plain target.
     */
    private static class_1309 getActualTarget(class_1308 mob) {
        if (mob instanceof class_7260 warden) {
            return warden.method_18868().method_18904(class_4140.field_22355)
                    .orElseGet(() -> warden.method_18868().method_18904(class_4140.field_38108).orElse(null));
        }
        return mob.method_5968();
    }

    /**
     * Only summons found in the owner's current world and passing the liveness check are returned,
     * so summons in other dimensions are left out.
     */
    private static List<class_1308> ownedSummons(class_3222 player) {
        var result = new ArrayList<class_1308>();
        for (var entry : SUMMONS.entrySet()) {
            if (!entry.getValue().ownerUuid().equals(player.method_5667())) continue;
            var entity = player.method_51469().method_14190(entry.getKey());
            if (entity instanceof class_1308 mob && mob.method_5805()) result.add(mob);
        }
        return result;
    }

    public static boolean hasLivingSummons(class_3222 player) {
        return player != null && !ownedSummons(player).isEmpty();
    }

    /**
     * In GUARD the stored target list is replaced by this one target, which keeps applyCommandMode
     * from clearing mob targets until cleanTargets drops it. Non-combat utility summons and
     * summons beyond follow range of the target are not assigned.
     */
    private static void commandSummons(class_3222 owner, class_1309 target) {
        if (!validCommandTarget(owner, target)) return;
        var state = commandState(owner);
        if (state.mode() == CommandMode.GUARD) {
            state.targets().clear();
            state.targets().add(target.method_5667());
        }
        for (var mob : ownedSummons(owner)) {
            if (NecromancerSummonUtilityManager.isUtilitySummon(mob)
                    && !NecromancerSummonUtilityManager.isCombatUtilitySummon(mob))
                continue;
            if (mob.method_5858(target) <= NecromancerConfig.current().summonFollowRange
                    * NecromancerConfig.current().summonFollowRange)
                assignSummonTarget(mob, target);
        }
    }

    /**
     * Every despawn is marked non-consuming first, so owned souls survive.
     */
    private static void despawnSummons(class_3222 player) {
        for (var mob : ownedSummons(player)) {
            NON_CONSUMING_REMOVALS.add(mob.method_5667());
            spawnDespawnParticles((class_3218) mob.method_37908(), mob);
            removeSummonTracking(mob.method_5667(), true);
            mob.method_31472();
        }
    }

    /**
     * Particle count is width squared times height times 10, clamped to 10..200: a 0.6 by 1.8 mob
     * gives 6 and rises to 10, while a 4 by 4 mob gives 640 and falls to 200.
     */
    private static void spawnDespawnParticles(final class_3218 world, final class_1297 entity) {
        final double width = entity.method_17681();
        final double height = entity.method_17682();
        int count = (int) (width * width * height * 10.0D);
        count = Math.max(10, Math.min(200, count));
        world.method_14199(class_2398.field_11237, entity.method_23317(),
                entity.method_23318() + height / 2.0D, entity.method_23321(), count, width / 2.0D,
                height / 2.0D, width / 2.0D, 0.05D);
    }

    /**
     * Iterates a snapshot because tracking is removed while looping; a matching summon not present
     * in the player's world just loses its tracking.
     */
    private static void dismissSummonsBySoulIds(class_3222 player, Set<UUID> soulIds) {
        for (var entry : List.copyOf(SUMMONS.entrySet())) {
            var data = entry.getValue();
            if (!data.ownerUuid().equals(player.method_5667()) || !soulIds.contains(data.soulId())) continue;
            var entity = player.method_51469().method_14190(entry.getKey());
            if (entity != null) {
                NON_CONSUMING_REMOVALS.add(entity.method_5667());
                spawnDespawnParticles(player.method_51469(), entity);
                removeSummonTracking(entry.getKey(), true);
                entity.method_31472();
            } else {
                removeSummonTracking(entry.getKey(), true);
            }
        }
    }

    /**
     * Local formation offsets are turned to the player's horizontal facing and placed 0.15 above
     * the player's position.
     */
    private static List<class_243> formationPositions(class_3222 player, NecromancerCategory category, int requestedCount) {
        List<class_243> baseOffsets = formationOffsets(category, requestedCount);
        List<class_243> result = new ArrayList<>();
        for (class_243 offset : baseOffsets) {
            result.add(player.method_19538().method_1019(rotateOffset(player, offset)).method_1031(0.0D, 0.15D, 0.0D));
        }
        return result;
    }

    /**
     * The first ring's radius is sized so its circumference is about spacing times count, but
     * never below the category minimum: 10 swarm souls give 2.23, raised to 3.4, and 20 basic
     * souls give about 7.96. A golden-angle spiral of at least 16 points outside the ring supplies
     * fallback slots.
     */
    private static List<class_243> formationOffsets(NecromancerCategory category, int requestedCount) {
        int count = Math.max(1, requestedCount);
        double spacing = switch (category) {
            case BOSS -> 5.0D;
            case HEAVY -> 3.6D;
            case BASIC -> 2.5D;
            case SWARM -> 1.4D;
        };
        double minimumRadius = switch (category) {
            case BOSS -> 3.5D;
            case HEAVY -> 3.2D;
            case BASIC -> 3.0D;
            case SWARM -> 3.4D;
        };
        double primaryRadius = count == 1 ? minimumRadius
                : Math.max(minimumRadius, spacing * count / (Math.PI * 2));
        List<class_243> offsets = new ArrayList<>();
        // A start of -90 degrees gives a local z of minus the radius, which rotateOffset turns
        // into the slot straight behind the player.
        offsets.addAll(ringOffsets(count, primaryRadius, -90.0D));
        int fallbackCount = Math.max(16, count * 2);
        double goldenAngle = Math.PI * (3.0D - Math.sqrt(5.0D));
        for (int index = 0; index < fallbackCount; index++) {
            double radius = primaryRadius + spacing + spacing * 0.32D * Math.sqrt(index);
            double angle = -Math.PI / 2.0D + index * goldenAngle;
            offsets.add(new class_243(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius));
        }
        return offsets;
    }

    /**
     * Evenly spaced angles: 4 slots starting at -90 fall at -90, 0, 90 and 180 degrees.
     */
    private static List<class_243> ringOffsets(int count, double radius, double startDegrees) {
        List<class_243> offsets = new ArrayList<>();
        for (int index = 0; index < count; index++) {
            double angle = Math.toRadians(startDegrees + 360.0D * index / count);
            offsets.add(new class_243(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius));
        }
        return offsets;
    }

    /**
     * Local x maps to the player's right and local z to forward; facing +Z gives a right vector of
     * (-1, 0, 0).
     */
    private static class_243 rotateOffset(class_3222 player, class_243 local) {
        var forward = horizontalForward(player);
        var right = new class_243(-forward.field_1350, 0.0D, forward.field_1352);
        return right.method_1021(local.field_1352).method_1019(forward.method_1021(local.field_1350));
    }

    /**
     * Looking straight up or down has no horizontal part, so +Z is used instead.
     */
    private static class_243 horizontalForward(class_3222 player) {
        var look = player.method_5828(1.0F);
        var forward = new class_243(look.field_1352, 0.0D, look.field_1350);
        return forward.method_1027() < 1.0E-5D ? new class_243(0.0D, 0.0D, 1.0D) : forward.method_1029();
    }

    /**
     * A probe entity of the type, sized like the slime when a size is given, is moved through
     * slots from startIndex, trying heights 0, +1 to +4, then -1 and -2 at each. The probe box is
     * grown by 0.05 for the test. The result's next index is the used slot plus one.
     */
    private static SpawnPlacement findPlacement(class_3222 player, class_1299<?> type,
                                                List<class_243> positions, int startIndex, int slimeSize) {
        if (positions.isEmpty()) return null;
        var world = player.method_51469();
        var probe = type.method_5883(world);
        if (probe == null) return null;
        if (probe instanceof class_1621 slime && slimeSize > 0) slime.method_7161(slimeSize, true);
        int firstIndex = Math.max(0, startIndex);
        for (int index = firstIndex; index < positions.size(); index++) {
            var basePosition = positions.get(index);
            for (int verticalOffset : new int[] {0, 1, 2, 3, 4, -1, -2}) {
                var position = basePosition.method_1031(0.0D, verticalOffset, 0.0D);
                probe.method_5808(position.field_1352, position.field_1351, position.field_1350, player.method_36454(), 0.0F);
                var box = probe.method_5829().method_1014(0.05D);
                if (isSafeSummonPosition(world, probe, box)) return new SpawnPlacement(position, index + 1);
            }
        }
        return null;
    }

    /**
     * Rejects a spot when the center block fails the world check, when the box goes below the
     * bottom or reaches the top build limit, when anything collides with the probe, or when any
     * block inside holds fluid matching that tag.
     */
    private static boolean isSafeSummonPosition(class_3218 world, class_1297 probe, class_238 box) {
        var center = class_2338.method_49638(box.method_1005());
        if (!world.method_22340(center) || box.field_1322 < world.method_31607() || box.field_1325 >= world.method_31600()) {
            return false;
        }
        if (world.method_20812(probe, box).iterator().hasNext()) return false;
        for (var pos : class_2338.method_10094(class_3532.method_15357(box.field_1323), class_3532.method_15357(box.field_1322),
                class_3532.method_15357(box.field_1321), class_3532.method_15357(box.field_1320), class_3532.method_15357(box.field_1325),
                class_3532.method_15357(box.field_1324))) {
            if (world.method_8316(pos).method_15767(class_3486.field_15518)) return false;
        }
        return true;
    }

    /**
     * Radius depends on category; the angle is uniform over a full turn.
     */
    private static class_243 randomFollowOffset(NecromancerCategory category) {
        double radius = switch (category) {
            case BOSS -> 5.0D;
            case HEAVY -> 4.2D;
            case BASIC -> 3.2D;
            case SWARM -> 2.5D;
        };
        double angle = RANDOM.nextDouble() * Math.PI * 2.0D;
        return new class_243(Math.cos(angle) * radius, 0.0D, Math.sin(angle) * radius);
    }

    /**
     * Without data a new random basic offset is drawn on every call. The offset is local, so the
     * follow point turns with the player.
     */
    private static class_243 followPosition(class_3222 player, SummonData data) {
        var offset = data == null ? randomFollowOffset(NecromancerCategory.BASIC) : data.followOffset();
        return player.method_19538().method_1019(rotateOffset(player, offset));
    }

    private static void refreshFollowOffset(class_1308 mob) {
        var data = SUMMONS.get(mob.method_5667());
        if (data == null) return;
        // SummonData is a record, so a new offset means replacing the whole entry.
        putSummon(mob.method_5667(), new SummonData(data.ownerUuid(), data.category(), data.soulType(),
                data.soulId(), randomFollowOffset(data.category()), data.auxiliary()));
    }

    /**
     * In GUARD a mob's own target is cleared only while no marked targets exist, so a target set
     * by commandSummons is kept.
     */
    private static void applyCommandMode(class_3222 owner, class_1308 mob, CommandState state) {
        if (state.mode() == CommandMode.ATTACK_TARGET) {
            var target = nearestMarkedTarget(owner, mob, state);
            if (target != null) assignSummonTarget(mob, target);
            return;
        }
        if (state.mode() == CommandMode.ATTACK_ALL) {
            var target = nearestAttackAllTarget(owner, mob);
            if (target != null) assignSummonTarget(mob, target);
            return;
        }
        if (mob.method_5968() != null && state.targets().isEmpty()) clearSummonTarget(mob);
    }

    /**
     * For the class_7260 type the target is also written into its memory, one memory entry is
     * cleared and a pose is switched when it has the other pose; other mobs just get the plain
     * target.
     */
    private static void assignSummonTarget(class_1308 mob, class_1309 target) {
        if (mob instanceof class_7260 warden) {
            warden.method_42212(target, 150, false);
            warden.method_18868().method_18875(class_4140.field_38108);
            warden.method_18868().method_18878(class_4140.field_22355, target);
            if (warden.method_41328(class_4050.field_38097)) warden.method_18380(class_4050.field_18076);
            return;
        }
        mob.method_5980(target);
    }

    /**
     * Mirrors assignSummonTarget: memory entries and pose for the class_7260 type, then the plain
     * target is cleared for every mob.
     */
    private static void clearSummonTarget(class_1308 mob) {
        if (mob instanceof class_7260 warden) {
            warden.method_18868().method_18875(class_4140.field_22355);
            warden.method_18868().method_18875(class_4140.field_38108);
            if (warden.method_41328(class_4050.field_38097)) warden.method_18380(class_4050.field_18076);
        }
        mob.method_5980(null);
    }

    /**
     * A current target that is still valid and still marked is kept, so summons do not switch
     * between marks; otherwise the nearest valid mark by squared distance is chosen.
     */
    private static class_1309 nearestMarkedTarget(class_3222 owner, class_1308 mob, CommandState state) {
        var current = getActualTarget(mob);
        if (current != null && current.method_5805() && !cannotTarget(mob, current)
                && state.targets().contains(current.method_5667())) return current;
        class_1309 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (var targetUuid : state.targets()) {
            var entity = owner.method_51469().method_14190(targetUuid);
            if (!(entity instanceof class_1309 living) || !living.method_5805() || cannotTarget(mob, living)) continue;
            double distance = mob.method_5858(living);
            if (distance < bestDistance) {
                best = living;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Returns the nearest valid target within follow range that the summon can see or reach,
     * keeping its current target while that one still qualifies.
     */
    private static class_1309 nearestAttackAllTarget(class_3222 owner, class_1308 mob) {
        double range = NecromancerConfig.current().summonFollowRange;
        var current = getActualTarget(mob);
        if (current != null && current.method_5805() && !cannotTarget(mob, current) && validCommandTarget(owner, current)
                && !(current instanceof class_1296) && !(current instanceof class_1421)
                && mob.method_5858(current) <= range * range && canSeeOrReach(mob, current))
            return current;

        // The search box is the mob's box grown by range on every side, so its corners reach past
        // range; entities of the two excluded types are never picked.
        var area = mob.method_5829().method_1014(range);
        class_1309 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (var target : owner.method_51469().method_8390(class_1309.class, area, class_1309::method_5805)) {
            if (target == mob || !validCommandTarget(owner, target) || cannotTarget(mob, target)
                    || target instanceof class_1296 || target instanceof class_1421) continue;
            if (!canSeeOrReach(mob, target)) continue;
            double distance = mob.method_5858(target);
            if (distance < bestDistance) {
                best = target;
                bestDistance = distance;
            }
        }
        return best;
    }

    /**
     * Line of sight is enough; otherwise a path is built toward the target and must pass its own
     * check.
     */
    private static boolean canSeeOrReach(class_1308 mob, class_1309 target) {
        if (mob.method_6057(target)) return true;
        var path = mob.method_5942().method_6349(target, 0);
        return path != null && path.method_21655();
    }

    /**
     * hadTargets is taken before pruning. Unloaded or dead targets set the died flag; invalid
     * targets or ones beyond 48 blocks from the owner are dropped silently. An emptied
     * ATTACK_TARGET list returns to GUARD with a message: a kill shows targets_killed, and only
     * losses show targets_lost.
     */
    private static void cleanTargets(final class_3222 owner, final CommandState state) {
        final boolean hadTargets = state.mode() == CommandMode.ATTACK_TARGET
                && !state.targets().isEmpty();
        boolean markedTargetDied = false;
        final Iterator<UUID> iterator = state.targets().iterator();
        while (iterator.hasNext()) {
            final UUID uuid = iterator.next();
            final var entity = owner.method_51469().method_14190(uuid);
            if (!(entity instanceof class_1309 living) || !living.method_5805()) {
                markedTargetDied = true;
                iterator.remove();
                continue;
            }
            if (!validCommandTarget(owner, living)
                    || living.method_5858(owner) > MARKED_TARGET_RANGE * MARKED_TARGET_RANGE) {
                iterator.remove();
            }
        }
        if (state.mode() == CommandMode.ATTACK_TARGET && state.targets().isEmpty()) {
            String messageKey;
            if (!hadTargets) {
                messageKey = "message.compoundv.necromancer.command.guard";
            } else if (markedTargetDied) {
                messageKey = "message.compoundv.necromancer.command.targets_killed";
            } else {
                messageKey = "message.compoundv.necromancer.command.targets_lost";
            }
            setGuard(owner, state, messageKey);
        }
    }

    private static void setGuard(class_3222 player, CommandState state) {
        setGuard(player, state, "message.compoundv.necromancer.command.guard");
    }

    /**
     * Entering GUARD clears both the stored marks and every owned summon's current target.
     */
    private static void setGuard(class_3222 player, CommandState state,
                                 String messageKey) {
        state.mode(CommandMode.GUARD);
        state.targets().clear();
        for (var mob : ownedSummons(player)) clearSummonTarget(mob);
        player.method_7353(class_2561.method_43471(messageKey), true);
    }

    /**
     * Marks are drawn only on every third tick of the player's age counter.
     */
    private static void renderMarkedTargets(class_3222 player, CommandState state) {
        if (player.field_6012 % 3 != 0) return;
        for (var targetUuid : state.targets()) {
            var entity = player.method_51469().method_14190(targetUuid);
            if (entity instanceof class_1309 target && target.method_5805())
                spawnTargetMark(player, target);
        }
    }

    /**
     * Draws an X of two diagonals, each 9 particles from t = 0 to 1 in steps of 1/8, centered at
     * 58 percent of the target's height. Because the right vector is perpendicular to the
     * horizontal direction to the player, the cross faces the player.
     */
    private static void spawnTargetMark(class_3222 player, class_1309 target) {
        var center = target.method_19538().method_1031(0.0D, target.method_17682() * 0.58D, 0.0D);
        var toPlayer = player.method_19538().method_1020(target.method_19538());
        var right = new class_243(-toPlayer.field_1350, 0.0D, toPlayer.field_1352);
        right = right.method_1027() < 1.0E-5D ? new class_243(1.0D, 0.0D, 0.0D) : right.method_1029();
        var up = new class_243(0.0D, 1.0D, 0.0D);
        double width = Math.max(0.32D, target.method_17681() * 0.42D);
        double height = Math.max(0.42D, target.method_17682() * 0.22D);
        for (int index = 0; index <= 8; index++) {
            double t = index / 8.0D;
            double horizontal = class_3532.method_16436(t, -width, width);
            double vertical = class_3532.method_16436(t, -height, height);
            var first = center.method_1019(right.method_1021(horizontal)).method_1019(up.method_1021(vertical));
            var second = center.method_1019(right.method_1021(horizontal)).method_1019(up.method_1021(-vertical));
            player.method_51469().method_14199(MARK_PARTICLE, first.field_1352, first.field_1351, first.field_1350,
                    1, 0.015D, 0.015D, 0.015D, 0.0D);
            player.method_51469().method_14199(MARK_PARTICLE, second.field_1352, second.field_1351, second.field_1350,
                    1, 0.015D, 0.015D, 0.015D, 0.0D);
        }
    }

    private static CommandState commandState(class_3222 player) {
        return COMMAND_STATES.computeIfAbsent(player.method_5667(), ignored -> new CommandState());
    }

    private static class_1309 aimedTarget(class_3222 player, double range) {
        return aimedTarget(player, range, target -> validCommandTarget(player, target));
    }

    /**
     * Accepts only summons owned by this player, using the same forgiving look search.
     */
    private static class_1309 aimedOwnedSummon(
            final class_3222 player, final double range) {
        return aimedTarget(player, range, target -> {
            final SummonData data = getSummonData(target);
            return data != null && data.ownerUuid().equals(player.method_5667());
        });
    }

    private static class_1309 aimedTarget(
            final class_3222 player, final double range,
            final Predicate<class_1309> targetFilter) {
        // 0.75 is passed through as the lookup's tolerance.
        return ForgivingTargeting.findLookTarget(player, range, 0.75D, targetFilter);
    }

    /**
     * Recorded as recently dead first, so children spawned from this death can still inherit the
     * owner this tick.
     */
    private static void onSummonDied(class_3218 world, class_1309 summon, SummonData data) {
        RECENTLY_DEAD_SUMMONS.put(summon.method_5667(), data);
        if (NON_CONSUMING_REMOVALS.remove(summon.method_5667())) {
            removeSummonTracking(summon.method_5667(), true);
            return;
        }
        removeSummonAndConsumeSoul(world, summon.method_5667(), data);
    }

    /**
     * Only the two listed removal reasons count; any other reason leaves the SUMMONS entry so the
     * entity is still a summon if it returns. An untracked entity is still cleaned up if it was
     * auxiliary.
     */
    public static void onSummonRemoved(class_1297 entity, class_1297.class_5529 reason) {
        if (!(entity.method_37908() instanceof class_3218 world)) return;
        UUID summonUuid = entity.method_5667();
        var data = SUMMONS.get(summonUuid);
        if (data == null) {
            if ((reason == class_1297.class_5529.field_26998
                    || reason == class_1297.class_5529.field_26999)
                    && AUXILIARY_SUMMONS.contains(summonUuid)) {
                syncSummonVisual(entity, false);
                removeSummonTracking(summonUuid, true);
            }
            NON_CONSUMING_REMOVALS.remove(summonUuid);
            return;
        }
        if (reason != class_1297.class_5529.field_26998
                && reason != class_1297.class_5529.field_26999) {
            NON_CONSUMING_REMOVALS.remove(summonUuid);
            return;
        }
        RECENTLY_DEAD_SUMMONS.put(summonUuid, data);
        syncSummonVisual(entity, false);
        if (NON_CONSUMING_REMOVALS.remove(summonUuid)) {
            removeSummonTracking(summonUuid, true);
            return;
        }
        removeSummonAndConsumeSoul(world, summonUuid, data);
    }

    /**
     * Tracking always ends here. Auxiliary summons never consume a soul, nothing is consumed when
     * the config disables it or the owner is offline, and a soul id that matches nothing falls
     * back to removing one soul of the same type.
     */
    private static void removeSummonAndConsumeSoul(class_3218 world, UUID summonUuid, SummonData data) {
        removeSummonTracking(summonUuid, true);
        if (data.auxiliary() || !NecromancerConfig.current().summonConsumesOnDeath) return;
        var owner = world.method_8503().method_3760().method_14602(data.ownerUuid());
        if (owner != null) {
            var powerData = PowerManager.getData(owner);
            if (!powerData.removeNecromancerSoulById(data.category(), data.soulId())) {
                powerData.removeNecromancerSoul(data.category(), data.soulType(), 1);
            }
            NecromancerNetworking.syncSouls(owner, PowerManager.getData(owner).getNecromancerSouls());
        }
    }

    /**
     * Checked in order: two excluded types and denied tags refuse, any category tag accepts, the
     * two excluded kinds refuse, boss or heavy classification accepts, and otherwise the entity
     * must be class_1569 or class_1308.
     */
    private static boolean eligibleSoul(class_1309 entity) {
        class_1299<?> type = entity.method_5864();
        if (type == class_1299.field_6116 || type == class_1299.field_6097 || isDenied(type)) return false;
        if (configuredCategory(type) != null) return true;
        if (entity instanceof class_1296 || entity instanceof class_1421) return false;
        NecromancerCategory category = classify(entity);
        if (category == NecromancerCategory.BOSS || category == NecromancerCategory.HEAVY) return true;
        return entity instanceof class_1569 || entity instanceof class_1308;
    }

    /**
     * Tags win. Slimes map by size: 1 or less is swarm, 2 basic, larger heavy. Listed boss and
     * heavy types come next, then 40 or more max health is heavy, and 8 or less max health or a
     * box at most 0.7 wide and 1.0 tall is swarm; a 20-health mob 0.6 wide and 1.95 tall is basic.
     */
    private static NecromancerCategory classify(class_1309 entity) {
        class_1299<?> type = entity.method_5864();
        var configured = configuredCategory(type);
        if (configured != null) return configured;
        if (entity instanceof class_1621 slime) return slime.method_7152() <= 1
                ? NecromancerCategory.SWARM
                : slime.method_7152() == 2 ? NecromancerCategory.BASIC : NecromancerCategory.HEAVY;
        if (type == class_1299.field_38095 || type == class_1299.field_6119 || type == class_1299.field_6086) return NecromancerCategory.BOSS;
        if (type == class_1299.field_6147 || type == class_1299.field_6134 || type == class_1299.field_21973
                || type == class_1299.field_23696 || type == class_1299.field_6107 || entity.method_6063() >= 40.0F) {
            return NecromancerCategory.HEAVY;
        }
        if (entity.method_6063() <= 8.0F || (entity.method_17681() <= 0.7F && entity.method_17682() <= 1.0F)) {
            return NecromancerCategory.SWARM;
        }
        return NecromancerCategory.BASIC;
    }

    static NecromancerCategory classifyForTesting(final class_1309 entity) {
        return classify(entity);
    }

    static boolean isEligibleSoulForTesting(final class_1309 entity) {
        return eligibleSoul(entity);
    }

    /**
     * Creates a throwaway entity only to run eligibleSoul, then discards it.
     */
    static boolean isEligibleSoulTypeForTesting(final class_3218 world,
                                                final class_1299<?> type) {
        final class_1297 entity = type.method_5883(world);
        if (entity instanceof class_1309 living) {
            final boolean eligible = eligibleSoul(living);
            entity.method_31472();
            return eligible;
        }
        if (entity != null) entity.method_31472();
        return false;
    }

    private static boolean isDenied(class_1299<?> type) {
        return type.method_20210(DENIED_TAG);
    }

    private static NecromancerCategory configuredCategory(class_1299<?> type) {
        if (type.method_20210(BOSS_TAG)) return NecromancerCategory.BOSS;
        if (type.method_20210(HEAVY_TAG)) return NecromancerCategory.HEAVY;
        if (type.method_20210(BASIC_TAG)) return NecromancerCategory.BASIC;
        if (type.method_20210(SWARM_TAG)) return NecromancerCategory.SWARM;
        return null;
    }

    public static SummonData getSummonData(class_1297 entity) {
        return entity == null ? null : SUMMONS.get(entity.method_5667());
    }

    /**
     * Also true for a short while after tracking ends, through the removal memory.
     */
    public static boolean isSummonOrAuxiliary(final class_1297 entity) {
        if (entity == null) return false;
        final UUID uuid = entity.method_5667();
        return SUMMONS.containsKey(uuid) || AUXILIARY_SUMMONS.contains(uuid)
                || RECENT_AUXILIARY_REMOVALS.containsKey(uuid);
    }

    /**
     * Untracked entities clear both thread-locals, so a previous summon's context never carries
     * over to them.
     */
    public static void beginSummonTick(class_1297 entity) {
        var data = getSummonData(entity);
        if (data == null) {
            ACTIVE_SUMMON_SPAWNER.remove();
            ACTIVE_SUMMON_ENTITY.remove();
        } else {
            ACTIVE_SUMMON_SPAWNER.set(data);
            ACTIVE_SUMMON_ENTITY.set(entity);
        }
    }

    public static void endSummonTick() {
        ACTIVE_SUMMON_SPAWNER.remove();
        ACTIVE_SUMMON_ENTITY.remove();
    }

    /**
     * With no summon active, griefing is allowed.
     */
    public static boolean shouldCurrentSummonGrief() {
        class_1297 summon = ACTIVE_SUMMON_ENTITY.get();
        return summon == null || shouldAllowBossGriefing(summon);
    }

    /**
     * Only untracked class_1308 children qualify. An owner reported by a class_8046 child is tried
     * first, then the summon whose tick is running.
     */
    public static void inheritCurrentSummonOwner(class_1297 child) {
        if (!(child instanceof class_1308) || getSummonData(child) != null) return;
        if (child instanceof class_8046 ownable && ownable.method_24921() != null) {
            inheritAuxiliary(ownable.method_24921(), child);
            if (getSummonData(child) != null) return;
        }
        inheritAuxiliary(ACTIVE_SUMMON_SPAWNER.get(), child);
    }

    /**
     * Falls back to the recently dead data, so mobs spawned as their parent dies inherit the
     * owner.
     */
    public static void inheritAuxiliary(class_1297 parent, class_1297 child) {
        var parentData = getSummonData(parent);
        if (parentData == null && parent != null) {
            parentData = RECENTLY_DEAD_SUMMONS.get(parent.method_5667());
        }
        if (parentData != null) inheritAuxiliary(parentData, child);
    }

    /**
     * The child takes the parent's owner, category and soul but is always auxiliary, so its death
     * never consumes the soul.
     */
    private static void inheritAuxiliary(SummonData parentData, class_1297 child) {
        if (parentData == null || !(child instanceof class_1308)
                || getSummonData(child) != null) return;
        putSummon(child.method_5667(), new SummonData(parentData.ownerUuid(), parentData.category(),
                parentData.soulType(), parentData.soulId(),
                randomFollowOffset(parentData.category()), true));
        syncSummonVisual(child, true);
    }

    /**
     * Retracking clears any removal memory for the UUID and syncs the auxiliary set with the flag.
     */
    private static void putSummon(UUID summonUuid, SummonData data) {
        SUMMONS.put(summonUuid, data);
        RECENT_AUXILIARY_REMOVALS.remove(summonUuid);
        if (data.auxiliary()) AUXILIARY_SUMMONS.add(summonUuid);
        else AUXILIARY_SUMMONS.remove(summonUuid);
    }

    /**
     * Forgets the entity fully, leaving no removal memory, unlike removeSummonTracking.
     */
    private static void clearSummonTracking(UUID summonUuid) {
        SUMMONS.remove(summonUuid);
        AUXILIARY_SUMMONS.remove(summonUuid);
        RECENT_AUXILIARY_REMOVALS.remove(summonUuid);
    }

    /**
     * When asked to remember and the entity was a summon, a 100-tick removal memory is set;
     * otherwise any old memory is dropped.
     */
    private static void removeSummonTracking(UUID summonUuid,
                                             boolean rememberAuxiliaryRemoval) {
        NecromancerSummonUtilityManager.onSummonDismissed(summonUuid);
        SummonData data = SUMMONS.remove(summonUuid);
        boolean auxiliary = AUXILIARY_SUMMONS.remove(summonUuid)
                || data != null && data.auxiliary();
        boolean wasSummon = data != null || auxiliary;
        if (rememberAuxiliaryRemoval && wasSummon) {
            RECENT_AUXILIARY_REMOVALS.put(summonUuid, 100);
        } else {
            RECENT_AUXILIARY_REMOVALS.remove(summonUuid);
        }
    }

    /**
     * Both sets are removed from, so the answer is true at most once per entry; the second is not
     * touched if the first matched.
     */
    private static boolean isAuxiliarySummonLineage(UUID entityUuid) {
        return AUXILIARY_SUMMONS.remove(entityUuid)
                || RECENT_AUXILIARY_REMOVALS.remove(entityUuid) != null;
    }

    /**
     * Tells every player within 128 blocks (16384 squared) whether the entity is an active summon;
     * the owner is null when no data, live or recent, exists.
     */
    private static void syncSummonVisual(class_1297 entity, boolean active) {
        if (!(entity.method_37908() instanceof class_3218 serverWorld)) return;
        SummonData data = SUMMONS.get(entity.method_5667());
        if (data == null) data = RECENTLY_DEAD_SUMMONS.get(entity.method_5667());
        UUID ownerUuid = data == null ? null : data.ownerUuid();
        for (class_3222 player : serverWorld.method_18456()) {
            if (player.method_5858(entity) <= 128.0D * 128.0D)
                NecromancerNetworking.sendSummonVisual(
                        player, entity.method_5667(), ownerUuid, active);
        }
    }

    /**
     * Excludes the owner and the owner's own summons; everything else, summons of other owners
     * included, is valid.
     */
    private static boolean validCommandTarget(class_3222 owner, class_1309 target) {
        if (target == owner) return false;
        var summonData = getSummonData(target);
        return summonData == null || !summonData.ownerUuid().equals(owner.method_5667());
    }

    /**
     * Returns null for unknown names, which makes readSummonNbt drop the entity's tracking.
     */
    private static NecromancerCategory parseCategory(String name) {
        try {
            return NecromancerCategory.valueOf(name);
        } catch (IllegalArgumentException exception) {
            return null;
        }
    }

    /**
     * -1 marks non-slimes; summonEntity and findPlacement apply a size only when it is above 0.
     */
    private static int slimeSize(class_1309 entity) {
        return entity instanceof class_1621 slime ? slime.method_7152() : -1;
    }

    /**
     * Either a pending action or a boss ritual locks input.
     */
    public static boolean isActionInputLocked(final class_3222 player) {
        return PENDING_ACTIONS.containsKey(player.method_5667()) || ACTIVE_RITUALS.containsKey(player.method_5667());
    }

    private static boolean hasBlockingAction(final class_3222 player) {
        return isActionInputLocked(player);
    }

    /**
     * Silently ignored while another action is pending. Start sounds depend on the action type,
     * and clients are told the animation started.
     */
    private static void startPendingAction(final class_3222 player, final PendingAction action) {
        if (PENDING_ACTIONS.putIfAbsent(player.method_5667(), action) != null) return;
        player.method_6075();
        switch (action.type) {
            case SUMMON -> VanillaAbilitySoundscape.necromancerSummonStart(
                    player.method_51469(), player.method_19538());
            case DISMISS_ONE, DISMISS_ALL -> VanillaAbilitySoundscape.necromancerDismissStart(
                    player.method_51469(), player.method_19538());
            case CONSUME_ORB -> VanillaAbilitySoundscape.necromancerConsumeStart(
                    player.method_51469(), player.method_19538());
        }
        NecromancerNetworking.broadcastAction(player, action.visualAction(), true);
    }

    /**
     * Cancelled when the player fails either state check or is no longer in the world where the
     * action began. The effect runs once at executeAt, and the lock ends at endAt: started at tick
     * 1000, a dismissal runs at 1010 and ends at 1031.
     */
    private static void tickPendingAction(class_3222 player) {
        var action = PENDING_ACTIONS.get(player.method_5667());
        if (action == null) return;
        if (!player.method_5805() || player.method_7325() || !player.method_37908().method_27983().equals(action.worldKey)) {
            cancelPendingAction(player);
            return;
        }
        long now = player.method_51469().method_8510();
        if (!action.executed && now >= action.executeAt) {
            action.executed = true;
            switch (action.type) {
                case SUMMON -> {
                    VanillaAbilitySoundscape.necromancerSummonExecute(
                            player.method_51469(), player.method_19538());
                    executeSummon(player, action);
                }
                case DISMISS_ONE, DISMISS_ALL -> {
                    VanillaAbilitySoundscape.necromancerDismissExecute(
                            player.method_51469(), player.method_19538());
                    executeDismiss(player, action);
                }
                case CONSUME_ORB -> executeSoulOrbAbsorption(player, action);
            }
        }
        // The conditional remove keeps a replaced action from being ended by this one's end tick.
        if (now >= action.endAt && PENDING_ACTIONS.remove(player.method_5667(), action)) {
            NecromancerNetworking.broadcastAction(player, action.visualAction(), false);
        }
    }

    /**
     * Clients are told to stop the animation only when an action was actually pending.
     */
    private static void cancelPendingAction(final class_3222 player) {
        final PendingAction action = PENDING_ACTIONS.remove(player.method_5667());
        if (action != null) NecromancerNetworking.broadcastAction(player, action.visualAction(), false);
    }

    /**
     * The viewers set is mutable and concurrent, shared by the sync, restore and removal methods.
     */
    private record SoulEcho(int id, class_3218 world, class_1299<?> type, NecromancerCategory category,
                            class_243 position, long expiresAt, int slimeSize,
                            Set<UUID> viewers) {
    }

    private record PendingCapture(SoulEcho echo, UUID collectorUuid, UUID orbUuid) {
    }

    private enum PendingActionType { SUMMON, DISMISS_ONE, DISMISS_ALL, CONSUME_ORB }

    /**
     * Only the fields relevant to each type are set by its factory; executed is the one mutable
     * field, so the effect runs once.
     */
    private static final class PendingAction {
        private final PendingActionType type;
        private final NecromancerCategory category;
        private final List<UUID> soulIds;
        private final UUID soulId;
        private final UUID targetUuid;
        private final long executeAt;
        private final long endAt;
        private final class_5321<class_1937> worldKey;
        private boolean executed;

        private PendingAction(PendingActionType type, NecromancerCategory category, List<UUID> soulIds,
                              UUID soulId, UUID targetUuid, long executeAt, long endAt,
                              class_5321<class_1937> worldKey) {
            this.type = type;
            this.category = category;
            this.soulIds = soulIds;
            this.soulId = soulId;
            this.targetUuid = targetUuid;
            this.executeAt = executeAt;
            this.endAt = endAt;
            this.worldKey = worldKey;
        }

        private static PendingAction summon(NecromancerCategory category, List<UUID> soulIds, long now,
                                            class_5321<class_1937> worldKey) {
            return new PendingAction(PendingActionType.SUMMON, category, List.copyOf(soulIds), null, null,
                    now + SUMMON_EXECUTE_TICKS, now + SUMMON_ANIMATION_TICKS, worldKey);
        }

        private static PendingAction dismissOne(UUID targetUuid, long now, class_5321<class_1937> worldKey) {
            return new PendingAction(PendingActionType.DISMISS_ONE, null, List.of(), null, targetUuid,
                    now + DISMISS_EXECUTE_TICKS, now + DISMISS_ANIMATION_TICKS, worldKey);
        }

        private static PendingAction dismissAll(long now, class_5321<class_1937> worldKey) {
            return new PendingAction(PendingActionType.DISMISS_ALL, null, List.of(), null, null,
                    now + DISMISS_EXECUTE_TICKS, now + DISMISS_ANIMATION_TICKS, worldKey);
        }

        private static PendingAction consumeOrb(UUID soulId, long now,
                                                class_5321<class_1937> worldKey) {
            return new PendingAction(PendingActionType.CONSUME_ORB, null, List.of(), soulId,
                    null, now + CONSUME_ORB_EXECUTE_TICKS, now + CONSUME_ORB_ANIMATION_TICKS, worldKey);
        }

        private NecromancerAction visualAction() {
            return switch (type) {
                case SUMMON -> NecromancerAction.SUMMON_MOBS;
                case DISMISS_ONE, DISMISS_ALL -> NecromancerAction.DISMISS;
                case CONSUME_ORB -> NecromancerAction.CONSUME_ORB;
            };
        }
    }

    /**
     * Immutable; refreshFollowOffset and putSummon replace entries instead of changing them.
     */
    public record SummonData(UUID ownerUuid, NecromancerCategory category, class_2960 soulType, UUID soulId,
                             class_243 followOffset, boolean auxiliary) {
    }

    private enum CommandMode { GUARD, ATTACK_ALL, ATTACK_TARGET }

    /**
     * targets keeps insertion order, so marks are processed in the order they were added.
     */
    private static final class CommandState {
        private CommandMode mode = CommandMode.GUARD;
        private final Set<UUID> targets = new LinkedHashSet<>();

        private CommandMode mode() {
            return mode;
        }

        private void mode(CommandMode mode) {
            this.mode = mode;
        }

        private Set<UUID> targets() {
            return targets;
        }
    }

    private record SpawnPlacement(class_243 position, int nextIndex) {
    }

    /**
     * lastSyncedEnergy starts at -1 so the first sendEnergy always sends.
     */
    private static final class EnergyState {
        private double energy;
        private double lastSyncedEnergy = -1;
        private long lastUseTick;

        private EnergyState(double energy) {
            this.energy = energy;
        }
    }

    /**
     * spawnedBoss stops a second spawn, and spawnedBossUuid lets cancelBossRitual remove the boss.
     */
    private static class BossRitualState {
        private final long startTime;
        private final class_2960 bossType;
        private final NecromancerSoul bossSoul;
        private final class_243 spawnPosition;
        private boolean spawnedBoss;
        private UUID spawnedBossUuid;

        private BossRitualState(long startTime, class_2960 bossType, NecromancerSoul bossSoul, class_243 spawnPosition) {
            this.startTime = startTime;
            this.bossType = bossType;
            this.bossSoul = bossSoul;
            this.spawnPosition = spawnPosition;
        }
    }

    public static boolean isSummoningBoss(class_3222 player) {
        return ACTIVE_RITUALS.containsKey(player.method_5667());
    }

    /**
     * Any summon already using this soul is dismissed first; energy is charged only when the
     * ritual completes.
     */
    private static void prepareBossRitual(class_3222 player, class_2960 bossType, NecromancerSoul bossSoul, class_243 spawnPosition) {
        player.method_6075();
        dismissSummonsBySoulIds(player, Set.of(bossSoul.getSoulId()));
        BossRitualState ritual = new BossRitualState(player.method_51469().method_8510(), bossType, bossSoul, spawnPosition);
        ACTIVE_RITUALS.put(player.method_5667(), ritual);
        NecromancerNetworking.broadcastBossSummonStart(player);
    }

    /**
     * Timeline from start: at age 40 the boss spawns once, and at 110 energy is charged and the
     * ritual ends. Started at tick 500, the boss appears at 540 and the ritual ends at 610. The
     * player's horizontal and upward motion is zeroed every tick.
     */
    private static void tickBossRitual(class_3222 player) {
        BossRitualState state = ACTIVE_RITUALS.get(player.method_5667());
        if (state == null) return;
        if (!player.method_5805()) {
            cancelBossRitual(player);
            return;
        }

        long age = player.method_51469().method_8510() - state.startTime;

        // Freeze player
        player.method_18800(0, Math.min(0, player.method_18798().field_1351), 0); // Allow falling but stop horizontal/jumping
        player.field_6037 = true;

        if (age >= 40 && !state.spawnedBoss) {
            class_1308 mob = summonEntity(player, class_7923.field_41177.method_10223(state.bossType), NecromancerCategory.BOSS, state.bossSoul, state.spawnPosition);
            state.spawnedBoss = true;
            if (mob != null) {
                state.spawnedBossUuid = mob.method_5667();
                // This flag is set on the new boss and cleared at age 110 for owned boss-category
                // summons under 100 ticks old that still have it.
                mob.method_5977(true);
                if (mob.method_5864() == class_1299.field_38095) {
                    mob.method_18380(class_4050.field_38099);
                }
            }
        }

        if (age >= 110) { // 40 (conjure) + 70 (emerge)
            spendEnergy(player, VSystemManager.adjustResourceCost(
                    player,
                    NecromancerConfig.current().summonEnergyCost(NecromancerCategory.BOSS)));
            NecromancerNetworking.broadcastBossSummonEnd(player);
            ACTIVE_RITUALS.remove(player.method_5667());

            for (class_1308 mob : ownedSummons(player)) {
                if (mob.field_6012 < 100 && mob.method_5987() && classify(mob) == NecromancerCategory.BOSS) {
                    mob.method_5977(false);
                }
            }
        }
    }

    /**
     * A boss already spawned by the ritual is removed without consuming its soul.
     */
    public static void cancelBossRitual(class_3222 player) {
        BossRitualState state = ACTIVE_RITUALS.remove(player.method_5667());
        if (state != null) {
            if (state.spawnedBossUuid != null) {
                class_1297 boss = player.method_51469().method_14190(state.spawnedBossUuid);
                if (boss != null) {
                    NON_CONSUMING_REMOVALS.add(boss.method_5667());
                    boss.method_31472();
                    removeSummonTracking(boss.method_5667(), true);
                }
            }
            NecromancerNetworking.broadcastBossSummonEnd(player);
        }
    }

    /**
     * Stops captures, the pending action and the ritual but leaves summons, command state and
     * energy untouched.
     */
    public static void interruptActiveActions(final class_3222 player) {
        cancelPendingCaptures(player);
        cancelPendingAction(player);
        cancelBossRitual(player);
    }

    /**
     * Clears pending echo captures and actions, command and energy state,
     * any Boss ritual, and all owned summons when the owner dies.
     */
    public static void onOwnerDeath(class_3222 player) {
        cancelPendingCaptures(player);
        cancelPendingAction(player);
        COMMAND_STATES.remove(player.method_5667());
        ENERGY_STATES.remove(player.method_5667());
        cancelBossRitual(player);
        despawnSummons(player);
    }

    // --- Boss griefing safety check ---

    /**
     * Returns true if the given entity is allowed to grief (destroy) blocks.
     * Entities that are not summons always may. A summon may not while its owner
     * cannot modify blocks; otherwise Necromancer-spawned Bosses only grief if
     * {@link NecromancerConfig#allowBossGriefing} is true.
     */
    public static boolean shouldAllowBossGriefing(class_1297 source) {
        SummonData data = getSummonData(source);
        if (data == null) return true; // Not a summon — allow griefing

        // If the owner's safe mode is active, never allow griefing
        class_3222 owner = source.method_5682() == null ? null :
                source.method_5682().method_3760().method_14602(data.ownerUuid());
        if (owner != null && !SafeModeManager.canModifyBlocks(owner)) {
            return false;
        }

        // Summon entity is a Necromancer summon — check config
        if (data.category() == NecromancerCategory.BOSS) {
            return NecromancerConfig.current().allowBossGriefing;
        }
        return true; // Non-Boss summons are allowed
    }
}
