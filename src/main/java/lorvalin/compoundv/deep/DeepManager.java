/*
 * Lets a player who holds ModPowers.THE_DEEP command nearby mobs whose type is in the
 * deep_eligible tag. It also runs a Bad Omen mechanic that turns the same kind of mobs against
 * marked players. The rally, fight and dismiss commands fill a per-owner DeepState and the shared
 * CONTROLLED map, and the per-player tick then moves each claimed mob to a formation spot or a
 * fight target and runs its attack cooldown. A server-tick hook releases owners who are offline or
 * have lost the power, and it drives OMEN_COMBATANTS, uncontrolled mobs that hunt omen-bearers in
 * range. Most releases go through releaseEntity or releaseOmenCombatant, which keep the maps in
 * step and strip the attribute modifiers.
 */
package lorvalin.compoundv.deep;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.entity.ModEntities;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveNetworking;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.passive.PassiveRuntimeRegistry;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.PowerManager;

import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1320;
import net.minecraft.class_1322;
import net.minecraft.class_1324;
import net.minecraft.class_1422;
import net.minecraft.class_1433;
import net.minecraft.class_1477;
import net.minecraft.class_1481;
import net.minecraft.class_1577;
import net.minecraft.class_1588;
import net.minecraft.class_1657;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_2394;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_3486;
import net.minecraft.class_3532;
import net.minecraft.class_3610;
import net.minecraft.class_3959;
import net.minecraft.class_3965;
import net.minecraft.class_5134;
import net.minecraft.class_5762;
import net.minecraft.class_6862;
import net.minecraft.class_7924;
import net.minecraft.server.MinecraftServer;

public final class DeepManager {
    /**
     * Type tag that decides which mob types isEligible accepts, for both commanded mobs and omen
     * hunters.
     */
    private static final class_6862<class_1299<?>> ELIGIBLE_TAG = class_6862.method_40092(class_7924.field_41266, TheBoysMod.id("deep_eligible"));
    /**
     * Owner UUID to that owner's DeepState. An entry exists only after a rally or fight command,
     * and releaseAll removes it.
     */
    private static final Map<UUID, DeepState> STATES = new ConcurrentHashMap<>();
    /**
     * Mob UUID to its ControlledEntity. This is the global view used by isControlled, damage
     * scaling and push suppression, so it must stay in step with each owner's DeepState.entities.
     */
    private static final Map<UUID, ControlledEntity> CONTROLLED = new ConcurrentHashMap<>();
    /**
     * Mob UUID to the omen-bearer it is hunting. These mobs are never also in CONTROLLED, because
     * the claim and validity checks both reject controlled mobs.
     */
    private static final Map<UUID, OmenCombatState> OMEN_COMBATANTS = new ConcurrentHashMap<>();
    public static final UUID ADMIN_BAD_OMEN_SOURCE = new UUID(0L, 0L);
    /**
     * Fixed UUIDs let applyModifier find and replace its own health and speed modifiers, and let
     * removeModifiers take them off later without touching other modifiers.
     */
    private static final UUID HEALTH_MODIFIER = UUID.fromString("1a2a0e75-5a3f-4bf2-8c9e-3e9c0e00c101");
    private static final UUID SPEED_MODIFIER = UUID.fromString("1a2a0e75-5a3f-4bf2-8c9e-3e9c0e00c102");

    private DeepManager() {
    }

    public static void register() {
        // Owners who disconnect lose all their mobs at once, so no mob keeps its modifiers with no
        // owner to tick it.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> releaseAll(handler.field_14140));
        ServerLifecycleEvents.SERVER_STOPPING.register(DeepManager::onServerStopping);
        // Per-player ticks stop for players who are offline, so this server-wide pass catches
        // owners who left without a disconnect event or lost the power, and it releases their mobs
        // by UUID across all worlds.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            // The keys are copied because releaseAll removes entries from STATES while the loop
            // runs.
            for (UUID ownerUuid : List.copyOf(STATES.keySet())) {
                class_3222 owner = server.method_3760().method_14602(ownerUuid);
                if (owner == null || !PowerAbilityAccess.has(owner, ModPowers.THE_DEEP)) {
                    releaseAll(ownerUuid, server.method_3738());
                }
            }
            tickBadOmenCombat(server);
        });
    }

    /**
     * Controlled mobs are searched across every world so their modifiers come off before the maps
     * are cleared. A mob that is not found keeps its modifiers, but its entry is dropped anyway.
     */
    private static void onServerStopping(MinecraftServer server) {
        for (UUID entityUuid : List.copyOf(CONTROLLED.keySet())) {
            for (class_3218 world : server.method_3738()) {
                class_1297 entity = world.method_14190(entityUuid);
                if (entity instanceof class_1308 mob) {
                    releaseEntity(entityUuid, mob);
                    break;
                }
            }
        }
        STATES.clear();
        CONTROLLED.clear();
        OMEN_COMBATANTS.clear();
    }

    /**
     * A player who carries Bad Omen cannot command at all, and any mobs they still hold are
     * released on the attempt.
     */
    public static void handleCommand(class_3222 player, DeepCommand command) {
        if (!PowerAbilityAccess.has(player, ModPowers.THE_DEEP)) {
            return;
        }
        if (hasBadOmen(player)) {
            failBecauseSeaHates(player);
            releaseAll(player);
            return;
        }

        switch (command) {
            case RALLY -> rally(player);
            case FIGHT -> fight(player);
            case DISMISS -> dismiss(player);
            default -> {
            }
        }
    }

    /**
     * Aims along the player's view up to commandRange and toggles this player's Bad Omen mark on
     * the first player hit. Applying a mark is refused for a target that SeaReputationManager
     * finds fond, but removing an existing mark from this source is always allowed.
     */
    public static void handleBadOmenAbility(class_3222 player) {
        if (!PowerAbilityAccess.has(player, ModPowers.THE_DEEP)) {
            return;
        }
        if (hasBadOmen(player)) {
            failBecauseSeaHates(player);
            releaseAll(player);
            return;
        }

        class_3222 target = raycastPlayer(player, DeepConfig.current().commandRange);
        if (target == null) {
            player.method_7353(class_2561.method_43471("message.compoundv.deep.bad_omen.no_target"), true);
            return;
        }

        UUID sourceUuid = player.method_5667();
        // The fond check is skipped when this source already marked the target, so the toggle
        // below can still remove it.
        if (!PowerManager.getData(target).hasBadOmenFrom(sourceUuid) && SeaReputationManager.isFond(target)) {
            player.method_7353(class_2561.method_43471("message.compoundv.deep.bad_omen.target_fond"), true);
            return;
        }

        // toggleBadOmenSource changes the data first. The enum it returns then decides which side
        // effects run, so passive state and the client snapshot change only when the target goes
        // from no sources to some, or back.
        BadOmenSourceToggle toggle = toggleBadOmenSource(PowerManager.getData(target), sourceUuid);
        if (toggle.removed()) {
            // Only the last removal ends the omen, so only then are hunting mobs called off and
            // the lifted effect played. REMOVED_REMAINS just reports to the caster.
            if (toggle == BadOmenSourceToggle.REMOVED_FINAL) {
                clearOmenCombatTarget(target.method_5667(), target.method_5682());
                playBadOmenEffect(target, false);
                PassiveRuntimeRegistry.reconcile(target);
                PassiveNetworking.sendSnapshot(target);
            }
            player.method_7353(class_2561.method_43469("message.compoundv.deep.bad_omen.removed", target.method_5476()), true);
            if (toggle.targetOmenLifted()) {
                target.method_7353(class_2561.method_43471("message.compoundv.deep.bad_omen.lifted"), true);
            }
        } else {
            // A newly marked target that also holds THE_DEEP loses its own mobs right away, which
            // matches handleCommand refusing omen-bearers.
            if (PowerAbilityAccess.has(target, ModPowers.THE_DEEP)) {
                releaseAll(target);
            }
            playBadOmenEffect(target, true);
            // ADDED_ADDITIONAL means the target was already marked by another source, so passives
            // need no reconcile.
            if (toggle == BadOmenSourceToggle.ADDED_FIRST) {
                PassiveRuntimeRegistry.reconcile(target);
                PassiveNetworking.sendSnapshot(target);
            }
            player.method_7353(class_2561.method_43469("message.compoundv.deep.bad_omen.applied", target.method_5476()), true);
            target.method_7353(class_2561.method_43471("message.compoundv.deep.bad_omen.received"), true);
        }
    }

    /**
     * Adds sourceUuid when it is absent and removes it when it is present, then reports whether
     * the omen as a whole started, grew, shrank or ended. For example, with sources {A}, toggling
     * A gives REMOVED_FINAL, while with {A, B} toggling A gives REMOVED_REMAINS.
     */
    static BadOmenSourceToggle toggleBadOmenSource(PlayerPowerData data, UUID sourceUuid) {
        if (data.hasBadOmenFrom(sourceUuid)) {
            data.removeBadOmen(sourceUuid);
            return data.hasBadOmen() ? BadOmenSourceToggle.REMOVED_REMAINS : BadOmenSourceToggle.REMOVED_FINAL;
        }
        boolean previouslyActive = data.hasBadOmen();
        data.addBadOmen(sourceUuid);
        return previouslyActive ? BadOmenSourceToggle.ADDED_ADDITIONAL : BadOmenSourceToggle.ADDED_FIRST;
    }

    /**
     * Result of a toggle. removed and targetOmenLifted let callers branch without listing the
     * constants again.
     */
    enum BadOmenSourceToggle {
        ADDED_FIRST,
        ADDED_ADDITIONAL,
        REMOVED_REMAINS,
        REMOVED_FINAL;

        boolean removed() {
            return this == REMOVED_REMAINS || this == REMOVED_FINAL;
        }

        boolean targetOmenLifted() {
            return this == REMOVED_FINAL;
        }
    }

    public static boolean applyBadOmen(class_3222 target, UUID sourceUuid) {
        return applyBadOmen(target, sourceUuid, true);
    }

    /**
     * The return value is whatever addBadOmen reports. When it is false nothing else runs, so a
     * repeated source neither replays the effect nor releases mobs.
     */
    static boolean applyBadOmen(class_3222 target, UUID sourceUuid, boolean playEffect) {
        boolean previouslyActive = PowerManager.getData(target).hasBadOmen();
        boolean added = PowerManager.getData(target).addBadOmen(sourceUuid);
        if (added) {
            if (PowerAbilityAccess.has(target, ModPowers.THE_DEEP)) {
                releaseAll(target);
            }
            if (playEffect) {
                playBadOmenEffect(target, true);
            }
            // previouslyActive is read before the add, so the reconcile and snapshot happen only
            // on the first source.
            if (!previouslyActive) {
                PassiveRuntimeRegistry.reconcile(target);
                PassiveNetworking.sendSnapshot(target);
            }
        }
        return added;
    }

    /**
     * Drops every source at once and returns how many there were. With zero, no effect or resync
     * happens.
     */
    public static int clearBadOmen(class_3222 target) {
        int removed = PowerManager.getData(target).clearBadOmen();
        if (removed > 0) {
            clearOmenCombatTarget(target.method_5667(), target.method_5682());
            playBadOmenEffect(target, false);
            PassiveRuntimeRegistry.reconcile(target);
            PassiveNetworking.sendSnapshot(target);
        }
        return removed;
    }

    public static boolean removeBadOmen(class_3222 target, UUID sourceUuid) {
        return removeBadOmen(target, sourceUuid, true);
    }

    /**
     * Effects run only when this removal left the target with no sources. Removing one of several
     * sources changes data and nothing else.
     */
    static boolean removeBadOmen(class_3222 target, UUID sourceUuid, boolean playEffect) {
        boolean removed = PowerManager.getData(target).removeBadOmen(sourceUuid);
        if (removed && !PowerManager.getData(target).hasBadOmen()) {
            clearOmenCombatTarget(target.method_5667(), target.method_5682());
            if (playEffect) {
                playBadOmenEffect(target, false);
            }
            PassiveRuntimeRegistry.reconcile(target);
            PassiveNetworking.sendSnapshot(target);
        }
        return removed;
    }

    /**
     * Reads the passive layer through PassiveAccess, not PlayerPowerData, which is why the add and
     * remove paths reconcile passives after changing the data.
     */
    public static boolean hasBadOmen(class_1657 player) {
        return player != null && PassiveAccess.has(player, PassiveRegistry.BAD_OMEN);
    }

    public static boolean isBadOmenSuppressed(class_1657 player) {
        return EmpoweredPowerModifiers.hasTrait(player, EmpoweredPowerModifiers.Trait.DEEP_SUPPRESS_BAD_OMEN);
    }

    /**
     * Per-owner tick. Losing the power or gaining Bad Omen releases everything before any state
     * lookup, so a stale DeepState never keeps steering mobs.
     */
    public static void tick(class_3222 player) {
        if (!PowerAbilityAccess.has(player, ModPowers.THE_DEEP)) {
            releaseAll(player);
            return;
        }
        if (hasBadOmen(player)) {
            releaseAll(player);
            return;
        }

        // An owner with no DeepState has never issued a command and has nothing to do.
        DeepState state = STATES.get(player.method_5667());
        if (state == null || !player.method_5805() || !(player.method_37908() instanceof class_3218 world)) {
            return;
        }

        // In fight mode new mobs are pulled in when player.field_6012 is a multiple of 10, which
        // for a value that rises by one per tick is every tenth tick. Rally mode only claims when
        // the command is given.
        if (state.mode == DeepMode.FIGHT && player.field_6012 % 10 == 0) {
            claimNearby(player, state);
        }

        // The key set is copied because releaseEntity removes from state.entities in the middle of
        // the loop.
        for (UUID entityUuid : List.copyOf(state.entities.keySet())) {
            ControlledEntity controlled = CONTROLLED.get(entityUuid);
            class_1297 entity = findEntity(player.method_5682(), entityUuid);
            // A mob is dropped if it can no longer be found, is not alive, lost its CONTROLLED
            // entry, or is recorded under another owner.
            if (!(entity instanceof class_1308 mob) || !mob.method_5805() || controlled == null || !player.method_5667().equals(controlled.ownerUuid)) {
                releaseEntity(entityUuid, entity instanceof class_1308 existing ? existing : null);
                continue;
            }

            // Applied every tick, but applyModifier returns early when the value has not changed,
            // so this only costs a lookup.
            applyModifiers(mob);
            if (state.mode == DeepMode.RALLY) {
                tickRally(player, mob, controlled);
            } else {
                tickFight(player, mob, controlled);
            }
        }

        // Ambient particles around an active owner every twentieth field_6012 value.
        if (player.field_6012 % 20 == 0) {
            world.method_14199(class_2398.field_11247, player.method_23317(), player.method_23318() + 1.0, player.method_23321(), 2, 0.35, 0.35, 0.35, 0.02);
        }
    }

    public static void onPowerRevoked(class_3222 player) {
        releaseAll(player);
    }

    public static void onCopied(class_3222 player) {
        releaseAll(player);
    }

    public static void onOwnerDeath(class_3222 player) {
        releaseAll(player);
    }

    /**
     * Called with any entity. Controlled mobs are released and omen hunters forgotten, and for
     * other entities both removals do nothing.
     */
    public static void onEntityRemoved(class_1297 entity) {
        if (entity == null) {
            return;
        }
        releaseEntity(entity.method_5667(), entity instanceof class_1308 mob ? mob : null);
        OMEN_COMBATANTS.remove(entity.method_5667());
    }

    public static boolean isControlled(class_1297 entity) {
        return entity != null && CONTROLLED.containsKey(entity.method_5667());
    }

    /**
     * Only controlled attackers are scaled. For example, with damageMultiplier 1.5, a hit of 4
     * becomes 6.
     */
    public static float modifyOutgoingDamage(class_1297 attacker, float amount) {
        return isControlled(attacker) ? amount * (float) DeepConfig.current().damageMultiplier : amount;
    }

    /**
     * Returns true for two mobs of the same owner, or for a mob and its own owner, so the swarm
     * does not shove itself or its owner. Entities in different worlds are never suppressed.
     */
    public static boolean shouldSuppressPush(class_1297 first, class_1297 second) {
        if (first == null || second == null || first.method_37908() != second.method_37908()) {
            return false;
        }
        ControlledEntity firstControl = CONTROLLED.get(first.method_5667());
        ControlledEntity secondControl = CONTROLLED.get(second.method_5667());
        if (firstControl != null && secondControl != null) {
            return firstControl.ownerUuid.equals(secondControl.ownerUuid);
        }
        if (firstControl != null && firstControl.ownerUuid.equals(second.method_5667())) {
            return true;
        }
        return secondControl != null && secondControl.ownerUuid.equals(first.method_5667());
    }

    // Divides out the outgoing damage multiplier so the target ends up taking exactly finalAmount.
    public static boolean damageWithFinalAmount(class_1309 target, class_1282 source, float finalAmount) {
        class_1297 attacker = source.method_5529();
        float multiplier = isControlled(attacker) ? (float) DeepConfig.current().damageMultiplier : 1.0f;
        // Example: damageMultiplier 1.5 and finalAmount 6 pass 4 here, and modifyOutgoingDamage
        // then turns it back into 6. The 0.0001 floor keeps a multiplier of 0 from dividing by
        // zero.
        return target.method_5643(source, finalAmount / Math.max(0.0001f, multiplier));
    }

    /**
     * Rally resets every formation target and clears mob targets so fighting stops, then adds
     * nearby mobs up to the cap.
     */
    private static void rally(class_3222 player) {
        DeepState state = state(player);
        state.mode = DeepMode.RALLY;
        resetRallyTargets(state);
        clearTargets(state, player);
        int before = state.entities.size();
        claimNearby(player, state);
        playCommandEffect(player, class_2398.field_11247);
        // The no-targets message shows only when the owner held nothing before and claimed nothing
        // now. An owner with existing mobs always gets the count.
        if (state.entities.size() == before && before == 0) {
            player.method_7353(class_2561.method_43471("message.compoundv.deep.no_targets"), true);
        } else {
            player.method_7353(class_2561.method_43469("message.compoundv.deep.rally", state.entities.size()), true);
        }
    }

    /**
     * Fight keeps current targets and only resets rally positions, which are used again when a mob
     * has no enemy and falls back to tickRally.
     */
    private static void fight(class_3222 player) {
        DeepState state = state(player);
        state.mode = DeepMode.FIGHT;
        resetRallyTargets(state);
        int before = state.entities.size();
        claimNearby(player, state);
        playCommandEffect(player, class_2398.field_11233);
        if (state.entities.size() == before && before == 0) {
            player.method_7353(class_2561.method_43471("message.compoundv.deep.no_targets"), true);
        } else {
            player.method_7353(class_2561.method_43469("message.compoundv.deep.fight", state.entities.size()), true);
        }
    }

    /**
     * Reports how many mobs were released, which can be zero when no DeepState existed.
     */
    private static void dismiss(class_3222 player) {
        int count = releaseAll(player);
        playCommandEffect(player, class_2398.field_11241);
        player.method_7353(class_2561.method_43469("message.compoundv.deep.dismiss", count), true);
    }

    /**
     * Creates the DeepState on first use. This is the only place STATES gains an entry.
     */
    private static DeepState state(class_3222 player) {
        return STATES.computeIfAbsent(player.method_5667(), ignored -> new DeepState());
    }

    /**
     * Claims mobs within commandRange of the owner, nearest first, until state.entities reaches
     * maxControlled. Mobs owned by someone else are skipped, and ones already owned by this player
     * are not claimed again.
     */
    private static void claimNearby(class_3222 player, DeepState state) {
        DeepConfig config = DeepConfig.current();
        if (state.entities.size() >= config.maxControlled) {
            return;
        }

        class_3218 world = player.method_51469();
        class_238 area = player.method_5829().method_1014(config.commandRange);
        List<class_1308> candidates = world.method_8390(class_1308.class, area, candidate -> isEligible(candidate) && !isControlledByAnother(candidate, player));
        // Sorting by the owner's squared distance means a partial fill takes the closest mobs.
        candidates.sort(Comparator.comparingDouble(player::method_5858));
        for (class_1308 mob : candidates) {
            if (state.entities.size() >= config.maxControlled) {
                break;
            }
            if (state.entities.containsKey(mob.method_5667())) {
                continue;
            }
            // nextSlot only grows, so slots stay unique for the life of the state. For example,
            // after slots 0–2 are claimed and slot 1 released, the next claim gets 3, not 1.
            int slot = state.nextSlot++;
            state.entities.put(mob.method_5667(), slot);
            CONTROLLED.put(mob.method_5667(), new ControlledEntity(player.method_5667(), slot));
        }
    }

    /**
     * Needs the tag, excludes the single type class_1299.field_6123 (the same type that ranks
     * first as a fight target), and needs method_5799 to hold.
     */
    private static boolean isEligible(class_1297 entity) {
        return entity instanceof class_1308 mob
                && mob.method_5864().method_20210(ELIGIBLE_TAG)
                && mob.method_5864() != class_1299.field_6123
                && mob.method_5799();
    }

    private static boolean isControlledByAnother(class_1297 entity, class_3222 player) {
        ControlledEntity controlled = CONTROLLED.get(entity.method_5667());
        return controlled != null && !controlled.ownerUuid.equals(player.method_5667());
    }

    /**
     * Clears the mob's target each tick before steering, so nothing left over from combat carries
     * into the formation.
     */
    private static void tickRally(class_3222 player, class_1308 mob, ControlledEntity controlled) {
        mob.method_5980(null);
        mob.method_19540(false);
        mob.method_5942().method_6340();

        class_3218 world = player.method_51469();
        long now = world.method_8510();
        DeepConfig config = DeepConfig.current();
        // A new formation spot is chosen when none exists, when rallyFormationUpdateIntervalTicks
        // have passed, or when the stored spot fails isWaterSafePosition. A null rallyTarget
        // short-circuits first, so the Long.MIN_VALUE starting tick is never used in the
        // subtraction.
        if (controlled.rallyTarget == null
                || now - controlled.rallyTargetTick >= config.rallyFormationUpdateIntervalTicks
                || !isWaterSafePosition(world, mob, controlled.rallyTarget)) {
            class_243 desired = formationTarget(player, mob, controlled.slot);
            controlled.rallyTarget = nearestWaterTarget(world, mob, desired);
            controlled.rallyTargetTick = now;
        }

        class_243 waterTarget = controlled.rallyTarget;
        // nearestWaterTarget found no usable block near the formation point, so the mob is only
        // slowed instead of being steered onto land.
        if (waterTarget == null) {
            slowAquaticMob(mob);
            return;
        }

        steerAquaticMob(mob, waterTarget, config.rallyArrivalDistance);
    }

    /**
     * With no valid enemy, the mob behaves exactly as in rally mode, so fight mode also keeps the
     * swarm in formation.
     */
    private static void tickFight(class_3222 player, class_1308 mob, ControlledEntity controlled) {
        class_1309 target = findFightTarget(player, mob);
        if (target == null) {
            mob.method_5980(null);
            tickRally(player, mob, controlled);
            return;
        }

        mob.method_5980(target);
        // method_6340 on the mob's method_5942 object is skipped only for class_1577 mobs. The
        // target is still set for all types.
        if (!(mob instanceof class_1577)) {
            mob.method_5942().method_6340();
        }

        class_243 approachTarget = fightMovementTarget(player.method_51469(), mob, target);
        if (approachTarget != null) {
            steerAquaticMob(mob, approachTarget, DeepConfig.current().fightArrivalDistance);
        } else {
            slowAquaticMob(mob);
        }

        // Types not matched by these checks move toward the target but never attack. The fish
        // branch bypasses field_6008 and keeps the target's velocity, while the dolphin branch
        // uses damageWithFinalAmount.
        if (mob instanceof class_1422) {
            tryContactAttack(player.method_51469(), mob, target, controlled, DeepConfig.current().fishAttackDamage, DeepConfig.current().fishAttackIntervalTicks, 2.0, false, true, true);
        } else if (mob instanceof class_1477) {
            tryInkAttack(player.method_51469(), (class_1477) mob, target, controlled);
        } else if (mob instanceof class_1433) {
            tryContactAttack(player.method_51469(), mob, target, controlled, DeepConfig.current().dolphinAttackDamage, DeepConfig.current().meleeAttackIntervalTicks, DeepConfig.current().dolphinAttackRange, true, false, false);
        } else if (mob instanceof class_1481 || mob instanceof class_5762) {
            tryContactAttack(player.method_51469(), mob, target, controlled, DeepConfig.current().meleeAttackDamage, DeepConfig.current().meleeAttackIntervalTicks, 2.0, false, false, false);
        }
    }

    /**
     * Shared melee routine. It needs the cooldown to have expired and the target to be within
     * range, comparing squared distance against range squared, so a range of 2.0 means within 4.0
     * squared.
     */
    private static void tryContactAttack(class_3218 world, class_1308 attacker, class_1309 target, CombatState combatState, double damage, int baseInterval, double range, boolean finalDamage, boolean bypassInvulnerability, boolean suppressKnockback) {
        long now = world.method_8510();
        if (now < combatState.nextAttackTick || attacker.method_5858(target) > range * range) {
            return;
        }
        // The cooldown is set before damage, so even a hit the target ignores still waits the full
        // interval.
        combatState.nextAttackTick = now + attackInterval(baseInterval);
        class_1282 source = attacker.method_48923().method_48812(attacker);
        // Velocity is captured before the hit and restored after it, which undoes any velocity
        // change the damage call made.
        class_243 originalVelocity = suppressKnockback ? target.method_18798() : null;
        if (bypassInvulnerability) {
            // Zeroing field_6008 lets a fast attack land even when the target was hit moments ago
            // by something else.
            target.field_6008 = 0;
        }
        if (finalDamage) {
            damageWithFinalAmount(target, source, (float) damage);
        } else {
            target.method_5643(source, (float) damage);
        }
        if (originalVelocity != null) {
            target.method_18799(originalVelocity);
        }
    }

    /**
     * Fires a DeepInkProjectileEntity from the squid toward the center of the target's box. The
     * range is fixed at 30 blocks and does not come from DeepConfig.
     */
    private static void tryInkAttack(class_3218 world, class_1477 squid, class_1309 target, CombatState combatState) {
        long now = world.method_8510();
        if (now < combatState.nextAttackTick || squid.method_5858(target) > 30.0 * 30.0) {
            return;
        }
        combatState.nextAttackTick = now + attackInterval(DeepConfig.current().inkAttackIntervalTicks);
        class_243 direction = target.method_5829().method_1005().method_1020(squid.method_33571());
        // A near-zero direction (target center almost at the launch point) fires nothing, though
        // the cooldown is already spent.
        if (direction.method_1027() < 0.00001) {
            return;
        }
        DeepInkProjectileEntity projectile = new DeepInkProjectileEntity(ModEntities.DEEP_INK, world);
        projectile.initialize(squid, squid.method_33571(), direction);
        world.method_8649(projectile);
    }

    /**
     * Divides the base interval by attackSpeedMultiplier and rounds. For example, 20 ticks at 2.0
     * gives 10, and very large multipliers still give at least 1.
     */
    private static int attackInterval(int baseInterval) {
        return Math.max(1, (int) Math.round(baseInterval / DeepConfig.current().attackSpeedMultiplier));
    }

    /**
     * Heads straight for the target's box center when that spot passes isWaterSafePosition, and
     * otherwise for the closest safe water block nearby. Returns null when there is none.
     */
    private static class_243 fightMovementTarget(class_3218 world, class_1308 mob, class_1309 target) {
        class_243 targetPosition = target.method_5829().method_1005();
        if (isWaterSafePosition(world, mob, targetPosition)) {
            return targetPosition;
        }
        return nearestWaterTarget(world, mob, targetPosition);
    }

    /**
     * The search box is centered on the mob, but validFightTarget also limits candidates to
     * commandRange from the owner.
     */
    private static class_1309 findFightTarget(class_3222 owner, class_1308 mob) {
        class_238 area = mob.method_5829().method_1014(DeepConfig.current().commandRange);
        // The lowest priority wins, and distance to the mob only breaks ties. A field_6123 entity
        // farther away is chosen over a closer class_1588 one.
        return owner.method_51469().method_8390(class_1309.class, area, candidate -> validFightTarget(owner, mob, candidate)).stream()
                .min(Comparator
                        .comparingInt((class_1309 target) -> targetPriority(target))
                        .thenComparingDouble(mob::method_5858))
                .orElse(null);
    }

    /**
     * Excludes the owner, the mob itself, entities that are not alive or that pass method_7325,
     * and any controlled mob. Players are always valid, including other players, while other
     * entities qualify only as class_1299.field_6123 or class_1588.
     */
    private static boolean validFightTarget(class_3222 owner, class_1308 mob, class_1309 target) {
        if (target == owner || target == mob || !target.method_5805() || target.method_7325()
                || isControlled(target)
                || owner.method_5858(target) > DeepConfig.current().commandRange * DeepConfig.current().commandRange) {
            return false;
        }
        if (target instanceof class_1657) {
            return true;
        }
        return target.method_5864() == class_1299.field_6123 || target instanceof class_1588;
    }

    /**
     * Priority order for findFightTarget: field_6123 is 0, class_1588 is 1, and anything else (in
     * practice players) is 2.
     */
    private static int targetPriority(class_1309 target) {
        if (target.method_5864() == class_1299.field_6123) {
            return 0;
        }
        if (target instanceof class_1588) {
            return 1;
        }
        return 2;
    }

    /**
     * New hunters are claimed on every fifth server tick, while existing ones are checked and
     * driven every tick.
     */
    private static void tickBadOmenCombat(MinecraftServer server) {
        if (server.method_3780() % 5 == 0) {
            claimBadOmenCombatants(server);
        }

        // Entries are copied because releaseOmenCombatant removes from OMEN_COMBATANTS during the
        // loop.
        for (Map.Entry<UUID, OmenCombatState> entry : List.copyOf(OMEN_COMBATANTS.entrySet())) {
            UUID mobUuid = entry.getKey();
            OmenCombatState combat = entry.getValue();
            class_1297 entity = findEntity(server, mobUuid);
            class_3222 target = server.method_3760().method_14602(combat.targetUuid);
            // A hunter is dropped when its entity is gone, its target is offline, or
            // validBadOmenCombat fails, for example after the mob became controlled or the target
            // left range.
            if (!(entity instanceof class_1308 mob) || target == null || !validBadOmenCombat(mob, target)) {
                releaseOmenCombatant(mobUuid, entity instanceof class_1308 existing ? existing : null, combat);
                continue;
            }
            tickBadOmenFight(target, mob, combat);
        }
    }

    /**
     * For each world, finds living omen-bearers for which method_5799 holds and method_7325 does
     * not, then gives every eligible, uncontrolled mob within commandRange of each one an entry in
     * OMEN_COMBATANTS.
     */
    private static void claimBadOmenCombatants(MinecraftServer server) {
        double range = DeepConfig.current().commandRange;
        double rangeSquared = range * range;
        for (class_3218 world : server.method_3738()) {
            // The filter is the same one validBadOmenCombat applies later, so a freshly claimed
            // hunter is not released on the same tick.
            List<class_3222> targets = world.method_18766(player ->
                    player.method_5805() && !player.method_7325() && player.method_5799() && hasBadOmen(player));
            for (class_3222 target : targets) {
                class_238 area = target.method_5829().method_1014(range);
                List<class_1308> mobs = world.method_8390(class_1308.class, area, mob ->
                        isEligible(mob)
                                && !isControlled(mob)
                                && mob.method_5858(target) <= rangeSquared);
                for (class_1308 mob : mobs) {
                    // Each mob keeps attacking the closest online omen-bearer in range.
                    OMEN_COMBATANTS.compute(mob.method_5667(), (uuid, existing) -> {
                        if (existing == null) {
                            return new OmenCombatState(target.method_5667());
                        }
                        class_3222 existingTarget = server.method_3760().method_14602(existing.targetUuid);
                        // Example: a mob 4 blocks from its current target and 3 from this one
                        // switches, and a mob whose recorded target went offline switches as well.
                        if (existingTarget == null || mob.method_5858(target) < mob.method_5858(existingTarget)) {
                            existing.targetUuid = target.method_5667();
                        }
                        return existing;
                    });
                }
            }
        }
    }

    /**
     * Re-checks every claim condition and also needs both entities in the same world, since a
     * hunter only makes sense next to its target.
     */
    private static boolean validBadOmenCombat(class_1308 mob, class_3222 target) {
        double range = DeepConfig.current().commandRange;
        return mob.method_5805()
                && target.method_5805()
                && !target.method_7325()
                && mob.method_37908() == target.method_37908()
                && target.method_5799()
                && hasBadOmen(target)
                && isEligible(mob)
                && !isControlled(mob)
                && mob.method_5858(target) <= range * range;
    }

    /**
     * Works like tickFight with the target fixed to the omen-bearer and no rally fallback. The
     * attack routines and distances for each type are the same.
     */
    private static void tickBadOmenFight(class_3222 target, class_1308 mob, OmenCombatState combat) {
        class_3218 world = target.method_51469();
        mob.method_5980(target);
        if (!(mob instanceof class_1577)) {
            mob.method_5942().method_6340();
        }

        class_243 approachTarget = fightMovementTarget(world, mob, target);
        if (approachTarget != null) {
            steerAquaticMob(mob, approachTarget, DeepConfig.current().fightArrivalDistance);
        } else {
            slowAquaticMob(mob);
        }

        if (mob instanceof class_1422) {
            tryContactAttack(world, mob, target, combat, DeepConfig.current().fishAttackDamage, DeepConfig.current().fishAttackIntervalTicks, 2.0, false, true, true);
        } else if (mob instanceof class_1477 squid) {
            tryInkAttack(world, squid, target, combat);
        } else if (mob instanceof class_1433) {
            tryContactAttack(world, mob, target, combat, DeepConfig.current().dolphinAttackDamage, DeepConfig.current().meleeAttackIntervalTicks, DeepConfig.current().dolphinAttackRange, true, false, false);
        } else if (mob instanceof class_1481 || mob instanceof class_5762) {
            tryContactAttack(world, mob, target, combat, DeepConfig.current().meleeAttackDamage, DeepConfig.current().meleeAttackIntervalTicks, 2.0, false, false, false);
        }
    }

    /**
     * Releases every hunter aimed at this player. A null server means the player is not attached
     * to one, so there is nothing to search.
     */
    private static void clearOmenCombatTarget(UUID targetUuid, MinecraftServer server) {
        if (server == null) {
            return;
        }
        for (Map.Entry<UUID, OmenCombatState> entry : List.copyOf(OMEN_COMBATANTS.entrySet())) {
            if (!entry.getValue().targetUuid.equals(targetUuid)) {
                continue;
            }
            class_1297 entity = findEntity(server, entry.getKey());
            releaseOmenCombatant(entry.getKey(), entity instanceof class_1308 mob ? mob : null, entry.getValue());
        }
    }

    /**
     * The two-argument remove only succeeds for this exact state, so a second release of the same
     * entry does nothing.
     */
    private static void releaseOmenCombatant(UUID mobUuid, class_1308 mob, OmenCombatState combat) {
        if (!OMEN_COMBATANTS.remove(mobUuid, combat)) {
            return;
        }
        // The mob's target is cleared only if it still points at the omen-bearer, so a target set
        // by something else is left in place.
        if (mob != null && mob.method_5968() != null && mob.method_5968().method_5667().equals(combat.targetUuid)) {
            mob.method_5980(null);
            mob.method_19540(false);
            mob.method_5942().method_6340();
        }
    }

    /**
     * Returns the nearest other living player whose box, grown by 0.2, crosses the view line
     * before any block does. Returns null if none is hit.
     */
    private static class_3222 raycastPlayer(class_3222 player, double range) {
        class_243 start = player.method_5836(1.0f);
        // end is start plus the normalized view direction scaled by range.
        class_243 end = start.method_1019(player.method_5828(1.0f).method_1029().method_1021(range));
        class_3965 blockHit = player.method_51469().method_17742(new class_3959(start, end, class_3959.class_3960.field_17558, class_3959.class_242.field_1348, player));
        // A block hit shortens the line, so players behind walls cannot be chosen.
        if (blockHit.method_17783() != class_239.class_240.field_1333) {
            end = blockHit.method_17784();
        }

        class_3222 closest = null;
        // The limit is the squared length of the line plus a small margin, so a player hit exactly
        // at the end still counts.
        double closestDistance = start.method_1025(end) + 0.00001;
        for (class_3222 candidate : player.method_51469().method_18456()) {
            if (candidate == player || !candidate.method_5805() || candidate.method_7325()) {
                continue;
            }
            class_238 hitbox = candidate.method_5829().method_1014(0.2);
            // When the first box test on start passes, the hit is taken at start itself, at
            // distance zero.
            Optional<class_243> hit = hitbox.method_1006(start) ? Optional.of(start) : hitbox.method_992(start, end);
            if (hit.isEmpty()) {
                continue;
            }
            double distance = start.method_1025(hit.get());
            if (distance < closestDistance) {
                closest = candidate;
                closestDistance = distance;
            }
        }
        return closest;
    }

    private static void failBecauseSeaHates(class_3222 player) {
        player.method_7353(class_2561.method_43471("message.compoundv.deep.sea_hates_you"), true);
        player.method_17356(class_3417.field_15203, class_3419.field_15248, 0.65f, 0.75f);
    }

    /**
     * Applied and lifted versions differ only in particle type, count (28 against 16), spread
     * speed, and sound and pitch.
     */
    private static void playBadOmenEffect(class_3222 target, boolean applied) {
        class_3218 world = target.method_51469();
        world.method_14199(applied ? class_2398.field_11229 : class_2398.field_11241,
                target.method_23317(), target.method_23318() + 1.0, target.method_23321(),
                applied ? 28 : 16, 0.55, 0.8, 0.55, applied ? 0.08 : 0.04);
        world.method_8396(null, target.method_24515(), applied ? class_3417.field_15203 : class_3417.field_14972,
                class_3419.field_15248, 0.8f, applied ? 0.75f : 1.2f);
    }

    /**
     * Clears target and flag on each owned mob that can be found. It does not remove entries, so
     * iterating the live key set is fine here.
     */
    private static void clearTargets(DeepState state, class_3222 player) {
        for (UUID uuid : state.entities.keySet()) {
            class_1297 entity = findEntity(player.method_5682(), uuid);
            if (entity instanceof class_1308 mob) {
                mob.method_5980(null);
                mob.method_19540(false);
            }
        }
    }

    /**
     * Each config multiplier is stored as its excess over 1, so healthMultiplier 2.0 gives a
     * modifier value of 1.0 and 1.0 gives 0.
     */
    private static void applyModifiers(class_1308 mob) {
        DeepConfig config = DeepConfig.current();
        applyModifier(mob, class_5134.field_23716, HEALTH_MODIFIER, "The Deep rally health", config.healthMultiplier - 1.0);
        applyModifier(mob, class_5134.field_23719, SPEED_MODIFIER, "The Deep rally speed", config.movementSpeedMultiplier - 1.0);
    }

    /**
     * Replaces the modifier only when its value changed by more than 1e-6, which keeps the
     * per-tick call cheap and means the health rescale below runs once per change.
     */
    private static void applyModifier(class_1308 mob, class_1320 attribute, UUID uuid, String name, double value) {
        class_1324 instance = mob.method_5996(attribute);
        if (instance == null) {
            return;
        }

        class_1322 existing = instance.method_6199(uuid);
        if (existing != null && Math.abs(existing.method_6186() - value) < 0.000001) {
            return;
        }
        if (existing != null) {
            instance.method_6200(uuid);
        }
        instance.method_26835(new class_1322(uuid, name, value, class_1322.class_1323.field_6331));
        // Current health is scaled by the same factor and capped at method_6063. For example,
        // value 1.0 with health 10 becomes 20 unless the cap is lower.
        if (attribute == class_5134.field_23716) {
            mob.method_6033(Math.min(mob.method_6063(), mob.method_6032() * (1.0f + (float) value)));
        }
    }

    /**
     * Removes only this class's two modifiers, then caps current health at method_6063 so a mob
     * does not keep more health than its cap allows.
     */
    private static void removeModifiers(class_1308 mob) {
        class_1324 health = mob.method_5996(class_5134.field_23716);
        if (health != null && health.method_6199(HEALTH_MODIFIER) != null) {
            health.method_6200(HEALTH_MODIFIER);
        }
        class_1324 speed = mob.method_5996(class_5134.field_23719);
        if (speed != null && speed.method_6199(SPEED_MODIFIER) != null) {
            speed.method_6200(SPEED_MODIFIER);
        }
        mob.method_6033(Math.min(mob.method_6032(), mob.method_6063()));
    }

    /**
     * Once within arrivalDistance of the mob's vertical midpoint, the mob is only slowed.
     * Otherwise its velocity is pushed toward the target and its yaw turned to face it.
     */
    private static void steerAquaticMob(class_1308 mob, class_243 target, double arrivalDistance) {
        class_243 center = mob.method_19538().method_1031(0.0, mob.method_17682() * 0.5, 0.0);
        class_243 delta = target.method_1020(center);
        double distance = delta.method_1033();
        if (distance <= arrivalDistance) {
            slowAquaticMob(mob);
            return;
        }

        DeepConfig config = DeepConfig.current();
        double attributeSpeed = mob.method_26825(class_5134.field_23719);
        // Speed is 2.5 times the attribute value, clamped between 0.12 and
        // aquaticMaxSteeringSpeed. An attribute of 0.1 gives 0.25 if the cap allows.
        double maxSpeed = class_3532.method_15350(attributeSpeed * 2.5, 0.12, config.aquaticMaxSteeringSpeed);
        class_243 desiredVelocity = delta.method_1029().method_1021(maxSpeed);
        class_243 currentVelocity = mob.method_18798();
        // Combines the current and desired velocities using aquaticSteeringStrength, instead of
        // setting the desired velocity outright.
        class_243 nextVelocity = currentVelocity.method_35590(desiredVelocity, config.aquaticSteeringStrength);
        mob.method_18799(nextVelocity);

        // The angle from delta's z and x components is converted from radians to degrees, then
        // offset by 90 degrees.
        float yaw = (float) (class_3532.method_15349(delta.field_1350, delta.field_1352) * 180.0 / Math.PI) - 90.0f;
        mob.method_36456(yaw);
    }

    /**
     * Each call keeps 55% of the velocity, so about three calls take it to roughly 17%.
     */
    private static void slowAquaticMob(class_1308 mob) {
        mob.method_18799(mob.method_18798().method_18805(0.55, 0.55, 0.55));
    }

    /**
     * Positions slot number slot around the owner, starting from the owner's yaw. Smaller types
     * sit on a tighter, three-step ring and larger ones on a wider, two-step ring, each at a
     * height that varies with the slot.
     */
    private static class_243 formationTarget(class_3222 owner, class_1308 mob, int slot) {
        boolean small = mob instanceof class_1422 || mob instanceof class_1477 || mob instanceof class_5762;
        double ownerYaw = Math.toRadians(owner.method_36454());
        // Golden-angle spacing spreads the slots evenly around the owner.
        double angle = ownerYaw + slot * 2.3999632297;
        // Example for a small type: slots 0, 1, 2 and 3 use radii 2.0, 2.6, 3.2 and then 2.0
        // again.
        double radius = small ? 2.0 + (slot % 3) * 0.6 : 3.5 + (slot % 2) * 0.8;
        double vertical = small ? 0.75 + (slot % 4) * 0.45 : 0.9 + (slot % 2) * 0.65;
        return owner.method_19538().method_1031(Math.cos(angle) * radius, vertical, Math.sin(angle) * radius);
    }

    /**
     * Scans a 9×7×9 box of 567 blocks around desired and returns the center of the block that
     * passes both water checks and lies nearest desired. Returns null when none does.
     */
    private static class_243 nearestWaterTarget(class_3218 world, class_1308 mob, class_243 desired) {
        class_2338 center = class_2338.method_49638(desired);
        class_243 best = null;
        double bestDistance = Double.MAX_VALUE;
        for (int x = -4; x <= 4; x++) {
            for (int y = -3; y <= 3; y++) {
                for (int z = -4; z <= 4; z++) {
                    class_2338 candidate = center.method_10069(x, y, z);
                    class_3610 fluid = world.method_8316(candidate);
                    if (!fluid.method_15767(class_3486.field_15517)) {
                        continue;
                    }
                    class_243 position = candidate.method_46558();
                    if (!isWaterSafePosition(world, mob, position)) {
                        continue;
                    }
                    double distance = desired.method_1025(position);
                    if (distance < bestDistance) {
                        bestDistance = distance;
                        best = position;
                    }
                }
            }
        }
        return best;
    }

    /**
     * The block at position must pass the fluid test, and the mob's box, shifted so its position
     * lands on position, must pass the world's method_8587 check.
     */
    private static boolean isWaterSafePosition(class_3218 world, class_1308 mob, class_243 position) {
        if (!world.method_8316(class_2338.method_49638(position)).method_15767(class_3486.field_15517)) {
            return false;
        }
        class_238 shifted = mob.method_5829().method_997(position.method_1020(mob.method_19538()));
        return world.method_8587(mob, shifted);
    }

    /**
     * Forces each owned mob to pick a new formation spot on its next rally tick.
     */
    private static void resetRallyTargets(DeepState state) {
        for (UUID entityUuid : state.entities.keySet()) {
            ControlledEntity controlled = CONTROLLED.get(entityUuid);
            if (controlled != null) {
                controlled.rallyTarget = null;
                controlled.rallyTargetTick = Long.MIN_VALUE;
            }
        }
    }

    private static void playCommandEffect(class_3222 player, class_2394 particle) {
        class_3218 world = player.method_51469();
        world.method_14199(particle, player.method_23317(), player.method_23318() + 1.0, player.method_23321(),
                20, 0.8, 0.6, 0.8, 0.08);
        world.method_8396(null, player.method_24515(), class_3417.field_14972, class_3419.field_15248, 0.8f, 0.8f + player.method_6051().method_43057() * 0.4f);
    }

    /**
     * Without a server, only the player's own world is searched, so mobs in other worlds just lose
     * their CONTROLLED entry.
     */
    private static int releaseAll(class_3222 player) {
        MinecraftServer server = player.method_5682();
        return server == null
            ? releaseAll(player.method_5667(), List.of(player.method_51469()))
            : releaseAll(player.method_5667(), server.method_3738());
    }

    /**
     * Removes the DeepState first, so releaseEntity finds no state and the copied key list is the
     * only record still walked. The count includes mobs that could not be found.
     */
    private static int releaseAll(UUID ownerUuid, Iterable<class_3218> worlds) {
        DeepState state = STATES.remove(ownerUuid);
        if (state == null) {
            return 0;
        }
        int count = 0;

        for (UUID entityUuid : List.copyOf(state.entities.keySet())) {
            class_1297 entity = findEntity(worlds, entityUuid);
            if (entity instanceof class_1308 mob) {
                releaseEntity(entityUuid, mob);
            } else {
                // A mob that cannot be found still loses its CONTROLLED entry, but its modifiers
                // stay on it.
                CONTROLLED.remove(entityUuid);
            }
            count++;
        }
        return count;
    }

    private static class_1297 findEntity(MinecraftServer server, UUID entityUuid) {
        if (server == null) {
            return null;
        }
        return findEntity(server.method_3738(), entityUuid);
    }

    /**
     * Returns the first match across the worlds in iteration order, or null.
     */
    private static class_1297 findEntity(Iterable<class_3218> worlds, UUID entityUuid) {
        for (class_3218 world : worlds) {
            class_1297 entity = world.method_14190(entityUuid);
            if (entity != null) {
                return entity;
            }
        }
        return null;
    }

    /**
     * Modifiers and target come off only when the mob was really in CONTROLLED, so calls for
     * unrelated entities, such as from onEntityRemoved, do nothing.
     */
    private static void releaseEntity(UUID entityUuid, class_1308 mob) {
        ControlledEntity controlled = CONTROLLED.remove(entityUuid);
        if (mob != null && controlled != null) {
            removeModifiers(mob);
            mob.method_5980(null);
            mob.method_19540(false);
        }
        // The owner lookup uses the removed entry, keeping the owner's entity list in step with
        // CONTROLLED.
        if (controlled != null) {
            DeepState state = STATES.get(controlled.ownerUuid);
            if (state != null) {
                state.entities.remove(entityUuid);
            }
        }
    }

    private enum DeepMode {
        RALLY,
        FIGHT
    }

    /**
     * Per-owner command state. mode starts as RALLY, but rally and fight both set it explicitly.
     */
    private static final class DeepState {
        private DeepMode mode = DeepMode.RALLY;
        private int nextSlot;
        /**
         * Mob UUID to slot, kept in claim order so the per-tick loop visits mobs in the order they
         * were claimed.
         */
        private final Map<UUID, Integer> entities = new LinkedHashMap<>();
    }

    /**
     * nextAttackTick starts at 0, so a newly claimed mob can attack on its first tick in range.
     */
    private static class CombatState {
        private long nextAttackTick;
    }

    /**
     * Owner and slot are fixed at claim time. rallyTarget and rallyTargetTick cache the current
     * formation spot between recomputations.
     */
    private static final class ControlledEntity extends CombatState {
        private final UUID ownerUuid;
        private final int slot;
        private class_243 rallyTarget;
        /**
         * Starts at Long.MIN_VALUE together with a null rallyTarget, and resetRallyTargets
         * restores that pair.
         */
        private long rallyTargetTick = Long.MIN_VALUE;

        private ControlledEntity(UUID ownerUuid, int slot) {
            this.ownerUuid = ownerUuid;
            this.slot = slot;
        }
    }

    /**
     * targetUuid is mutable so claimBadOmenCombatants can retarget a hunter without replacing its
     * entry, which keeps its attack cooldown.
     */
    private static final class OmenCombatState extends CombatState {
        private UUID targetUuid;

        private OmenCombatState(UUID targetUuid) {
            this.targetUuid = targetUuid;
        }
    }
}
