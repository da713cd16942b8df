/*
 * Keeps per-entity super-strength state on the server and turns it into movement and collision
 * effects: a toggled long jump that speeds up sprint jumps, a lunge from the ground along the
 * horizontal aim, and an airborne collision check that strikes a living entity in a box stretched
 * ahead of the velocity. All state sits in static maps and sets keyed by UUID. The tick method
 * prunes collision cooldowns, ends lunges on landing and runs the collision check, so it has to
 * run for each strength user. The stop method drops every entry for an entity. A hit deals lunge
 * damage and knockback, halts the attacker, ends the lunge, plays sound and shake, triggers the
 * automatic punch and sets cooldowns.
 */
package lorvalin.compoundv.strength;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.passive.PassiveAccess;
import lorvalin.compoundv.passive.PassiveRegistry;
import lorvalin.compoundv.power.EmpoweredPowerModifiers;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerAbilityAccess;
import lorvalin.compoundv.power.caster.PowerCaster;
import lorvalin.compoundv.sound.SpatialAbilityAudio;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_8111;

public final class SuperStrengthManager {
    /**
     * Maps an attacker–target pair to the world time before which that attacker cannot collide-hit
     * that target again. Expired entries are pruned at the start of every tick call.
     */
    private static final Map<CollisionKey, Long> COLLISION_COOLDOWNS = new HashMap<>();
    /**
     * Per-entity long-jump toggle. An absent entry counts as off.
     */
    private static final Map<UUID, Boolean> LONG_JUMP_ENABLED = new HashMap<>();
    /**
     * Last world time, inclusive, at which the lunge counts as active. It is set to launch time
     * plus 30 and removed early on landing or on a hit.
     */
    private static final Map<UUID, Long> LUNGE_ACTIVE_UNTIL = new HashMap<>();
    /**
     * World time before which a new lunge is refused. It is written only after a lunge hit that
     * neither kills the target nor has the no-cooldown trait.
     */
    private static final Map<UUID, Long> LUNGE_COOLDOWN_UNTIL = new HashMap<>();
    /**
     * These two sets detect landing. An entity awaits landing from launch and is marked as having
     * left the ground once seen airborne. The lunge ends on the first grounded tick after that.
     */
    private static final Set<UUID> LUNGE_AWAITING_LANDING = new HashSet<>();
    private static final Set<UUID> LUNGE_HAS_LEFT_GROUND = new HashSet<>();
    private static final int LUNGE_LANDING_COOLDOWN_TICKS = 4;
    private static final long LUNGE_HIT_COOLDOWN_TICKS = 60L;

    private SuperStrengthManager() {
    }

    public static boolean hasStrength(class_1657 player) {
        return hasStrength((class_1309) player);
    }

    /**
     * True only for a non-null, alive entity that holds the super strength power. The player
     * overload above only widens the type.
     */
    @SuppressWarnings("deprecation")
    public static boolean hasStrength(class_1309 player) {
        return player != null && player.method_5805() && PowerAbilityAccess.has(player, ModPowers.SUPER_STRENGTH);
    }

    /**
     * Checks the runtime super strength passive rather than the power, and gates the automatic
     * punch in onSuccessfulNormalMelee.
     */
    @SuppressWarnings("deprecation")
    public static boolean hasSuperPunch(class_1309 entity) {
        return entity != null
                && entity.method_5805()
                && PassiveAccess.hasRuntime(entity, PassiveRegistry.SUPER_STRENGTH);
    }

    /**
     * Requires the attacker to be a living entity that is also the direct source, so damage dealt
     * through another entity is excluded. The damage type must also match one of three listed
     * types.
     */
    public static boolean isNormalMelee(class_1282 source) {
        if (source == null
                || !(source.method_5529() instanceof class_1309 attacker)
                || source.method_5526() != attacker) {
            return false;
        }

        return source.method_49708(class_8111.field_42320)
                || source.method_49708(class_8111.field_42360)
                || source.method_49708(class_8111.field_42319);
    }

    /**
     * Same test, narrowed to attackers that are class_1308 instances.
     */
    public static boolean isBasicMobMelee(class_1282 source) {
        return isNormalMelee(source) && source.method_5529() instanceof class_1308;
    }

    /**
     * Proceeds only on the server side, with both entities in the same world and the attacker
     * holding the passive. When fistOnly is set, a non-empty main hand also cancels the punch.
     */
    public static void onSuccessfulNormalMelee(class_1309 attacker, class_1309 target) {
        if (attacker == null
                || target == null
                || attacker.method_37908().method_8608()
                || attacker.method_37908() != target.method_37908()
                || !hasSuperPunch(attacker)) {
            return;
        }

        SuperStrengthConfig config = SuperStrengthConfig.current();
        if (config.fistOnly && !attacker.method_6047().method_7960()) {
            return;
        }

        SuperStrengthShockwave.triggerAutomaticPunch(attacker, target, config);
    }

    public static float modifyMobMeleeDamage(class_1297 attacker, class_1282 source, float amount) {
        return amount;
    }

    @SuppressWarnings("deprecation")
    public static boolean isKnockbackImmune(class_1297 entity) {
        return entity instanceof class_1309 living
                && PassiveAccess.hasRuntime(living, PassiveRegistry.KNOCKBACK_IMMUNITY);
    }

    /**
     * Flips the stored flag, treating an absent entry as off, and shows the matching translated
     * message as an overlay.
     */
    public static void toggleLongJump(class_3222 player) {
        if (!hasStrength(player)) {
            return;
        }

        boolean enabled = !LONG_JUMP_ENABLED.getOrDefault(player.method_5667(), false);
        LONG_JUMP_ENABLED.put(player.method_5667(), enabled);
        player.method_7353(class_2561.method_43471(enabled
                ? "message.compoundv.long_jump.activated"
                : "message.compoundv.long_jump.deactivated"), true);
    }

    public static boolean performLunge(class_3222 player) {
        return performLunge(player, horizontalLook(player));
    }

    /**
     * The aim keeps its horizontal part unnormalized, and performLunge scales it by launch speed
     * as is. So if the aim is a unit vector, pitching it 60 degrees up halves the horizontal
     * speed.
     */
    public static boolean performLunge(PowerCaster caster) {
        if (caster == null) {
            return false;
        }

        class_1309 player = caster.entity();
        var aim = caster.aimDirection();
        class_243 direction = new class_243(aim.field_1352, 0.0D, aim.field_1350);
        return performLunge(player, direction);
    }

    @SuppressWarnings("deprecation")
    private static boolean performLunge(class_1309 player, class_243 requestedDirection) {
        long worldTime = player.method_37908().method_8510();
        boolean noCooldown = EmpoweredPowerModifiers.hasTrait(player,
                EmpoweredPowerModifiers.Trait.MAEVE_LUNGE_NO_COOLDOWN);
        // Refuses a lunge when the entity lacks strength, is riding, is off the ground, or is
        // still in its lunge cooldown. The no-cooldown trait skips only the cooldown test.
        if (!hasStrength(player)
                || player.method_5765()
                || !player.method_24828()
                || (!noCooldown
                && LUNGE_COOLDOWN_UNTIL.getOrDefault(player.method_5667(), 0L) > worldTime)) {
            return false;
        }

        SuperStrengthConfig config = SuperStrengthConfig.current();
        double speedMultiplier = EmpoweredPowerModifiers.effective(
                player,
                EmpoweredPowerModifiers.Numeric.MAEVE_LUNGE_SPEED_MULTIPLIER,
                1.0D
        );
        // Launch speed is the configured sprint-jump speed times the empowered multiplier (default
        // 1), clamped at zero. For example, 1.2 times 1.5 gives 1.8. A zero result refuses the
        // lunge.
        double launchSpeed = Math.max(0.0D, config.sprintJumpLaunchSpeed * speedMultiplier);
        if (launchSpeed <= 0.0D) {
            return false;
        }

        class_243 direction = requestedDirection;
        // A near-zero requested direction falls back to the horizontal look. If that is zero too,
        // as when looking straight down, the lunge is refused.
        if (direction.method_1027() < 1.0E-5D) {
            direction = horizontalLook(player);
        }
        if (direction.method_1027() < 1.0E-5D) {
            return false;
        }

        // Looking upward adds a little extra lift to the lunge.
        double verticalVelocity;
        // A level look gives 0.78 times 2/3, which is 0.52. Looking straight up gives (0.78 +
        // 0.25) times 2/3, about 0.687. A downward look adds nothing because of the max.
        verticalVelocity = (0.78D + Math.max(0.0D, player.method_5828(1.0F).field_1351) * 0.25D) * (2.0D / 3.0D);
        player.method_18800(direction.field_1352 * launchSpeed, verticalVelocity,
                direction.field_1350 * launchSpeed);
        // Flags the velocity change and clears accumulated fall distance at launch.
        player.field_6037 = true;
        player.field_6017 = 0.0F;
        // The left-ground mark is cleared so that the launch tick, still grounded, does not end
        // the lunge at once. A lunge started at time 100 stays active through 130 unless it lands
        // or hits first.
        LUNGE_ACTIVE_UNTIL.put(player.method_5667(), worldTime + 30L);
        LUNGE_AWAITING_LANDING.add(player.method_5667());
        LUNGE_HAS_LEFT_GROUND.remove(player.method_5667());
        SuperStrengthNetworking.broadcastLungeAnimation(player, true);
        return true;
    }

    /**
     * Uses the same inclusive comparison as tick, so both agree on the final active tick.
     */
    public static boolean isLungeActive(PowerCaster caster) {
        return caster != null
                && LUNGE_ACTIVE_UNTIL.getOrDefault(caster.uuid(), 0L)
                >= caster.world().method_8510();
    }

    /**
     * Scales mining speed by the configured multiplier for strength holders only. Everyone else
     * gets the speed unchanged.
     */
    public static float modifyMiningSpeed(class_1657 player, float speed) {
        if (!hasStrength(player)) {
            return speed;
        }

        return (float) (speed * SuperStrengthConfig.current().miningSpeedMultiplier);
    }

    /**
     * Only for a sprinting, unmounted strength holder with long jump on. It replaces horizontal
     * velocity with the configured launch speed along the look and keeps the jump's vertical
     * velocity. Unlike a lunge, no empowered multiplier applies and no lunge state is recorded.
     */
    public static void onJump(class_1657 player) {
        if (!hasStrength(player) || !isLongJumpEnabled(player) || !player.method_5624() || player.method_5765()) {
            return;
        }

        SuperStrengthConfig config = SuperStrengthConfig.current();
        if (config.sprintJumpLaunchSpeed <= 0.0D) {
            return;
        }

        class_243 forward = horizontalLook(player);
        if (forward.method_1027() < 1.0E-5D) {
            return;
        }

        class_243 velocity = player.method_18798();
        player.method_18800(forward.field_1352 * config.sprintJumpLaunchSpeed, velocity.field_1351,
                forward.field_1350 * config.sprintJumpLaunchSpeed);
        player.field_6037 = true;
    }

    public static void tick(class_3222 player) {
        tick((class_1309) player);
    }

    public static void tick(class_1309 player) {
        tick(player, null);
    }

    /**
     * The landing check runs before lungeActive is read, so a lunge that just landed no longer
     * counts. Collision hits happen only while airborne and either mid-lunge or, for a player,
     * sprinting with long jump on. A non-null lockedTarget limits hits to that one entity.
     */
    public static void tick(class_1309 player, class_1309 lockedTarget) {
        long worldTime = player.method_37908().method_8510();
        cleanupCollisionCooldowns(worldTime);
        tickLungeLandingCooldown(player, worldTime);

        boolean lungeActive = LUNGE_ACTIVE_UNTIL.getOrDefault(player.method_5667(), 0L) >= worldTime;
        if (player.method_24828()
                || (!lungeActive && !(player instanceof class_1657 playerWithLongJump
                && playerWithLongJump.method_5624() && isLongJumpEnabled(playerWithLongJump)))) {
            return;
        }

        hitLaunchCollisions(player, SuperStrengthConfig.current(), worldTime, lockedTarget);
    }

    public static void stop(class_1309 player) {
        // Removes every collision cooldown where this entity is the attacker. The animation-off
        // broadcast goes out only while a lunge timestamp is still stored.
        COLLISION_COOLDOWNS.keySet().removeIf(key -> key.playerUuid().equals(player.method_5667()));
        LONG_JUMP_ENABLED.remove(player.method_5667());
        if (LUNGE_ACTIVE_UNTIL.containsKey(player.method_5667())) {
            SuperStrengthNetworking.broadcastLungeAnimation(player, false);
        }
        LUNGE_ACTIVE_UNTIL.remove(player.method_5667());
        LUNGE_COOLDOWN_UNTIL.remove(player.method_5667());
        LUNGE_AWAITING_LANDING.remove(player.method_5667());
        LUNGE_HAS_LEFT_GROUND.remove(player.method_5667());
    }

    // Ends the lunge once the entity has left the ground and landed again.
    private static void tickLungeLandingCooldown(class_1309 player, long worldTime) {
        UUID uuid = player.method_5667();
        if (!LUNGE_AWAITING_LANDING.contains(uuid)) {
            return;
        }

        // Any airborne tick while awaiting landing marks the entity as having left the ground.
        if (!player.method_24828()) {
            LUNGE_HAS_LEFT_GROUND.add(uuid);
            return;
        }

        // Grounded but never seen airborne, as on the launch tick itself, so keep waiting.
        if (!LUNGE_HAS_LEFT_GROUND.contains(uuid)) {
            return;
        }

        SuperStrengthNetworking.broadcastLungeAnimation(player, false);
        LUNGE_AWAITING_LANDING.remove(uuid);
        LUNGE_HAS_LEFT_GROUND.remove(uuid);
        LUNGE_ACTIVE_UNTIL.remove(uuid);
    }

    private static void hitLaunchCollisions(class_1309 player, SuperStrengthConfig config, long worldTime,
                                            class_1309 lockedTarget) {
        class_243 velocity = player.method_18798();
        if (config.sprintJumpCollisionRadius <= 0.0D) {
            return;
        }

        // The entity's bounds are stretched along 1.35 times the horizontal and 0.35 times the
        // vertical velocity, then grown by the configured radius sideways and 0.65 vertically.
        class_238 collisionBox = player.method_5829()
                .method_1012(velocity.field_1352 * 1.35D, velocity.field_1351 * 0.35D, velocity.field_1350 * 1.35D)
                .method_1009(config.sprintJumpCollisionRadius, 0.65D, config.sprintJumpCollisionRadius);

        class_1309 target = null;
        double closestDistance = Double.MAX_VALUE;
        // The cast requires a server world, so this path must run on the server side only.
        class_3218 world = (class_3218) player.method_37908();

        // A locked target is hit only if it is another alive entity in the same world whose bounds
        // meet the box, and no other candidates are considered. Without one, the alive living
        // entity closest by squared distance wins.
        if (lockedTarget != null) {
            if (lockedTarget != player
                    && lockedTarget.method_5805()
                    && lockedTarget.method_37908() == world
                    && collisionBox.method_994(lockedTarget.method_5829())) {
                target = lockedTarget;
            }
        } else {
            for (class_1297 entity : world.method_8333(player, collisionBox,
                    candidate -> candidate instanceof class_1309 living && living.method_5805())) {
                double distance = entity.method_5858(player);
                if (distance < closestDistance) {
                    target = (class_1309) entity;
                    closestDistance = distance;
                }
            }
        }
        if (target == null) {
            return;
        }

        CollisionKey key = new CollisionKey(player.method_5667(), target.method_5667());
        // The pair's stored time must have passed before it can be hit again.
        if (COLLISION_COOLDOWNS.getOrDefault(key, 0L) > worldTime) {
            return;
        }

        class_243 center = target.method_19538().method_1031(0.0D, target.method_17682() * 0.5D, 0.0D);
        // Knockback direction is the normalized horizontal velocity. It falls back to the
        // horizontal look, then to +Z.
        class_243 impactDirection = new class_243(velocity.field_1352, 0.0D, velocity.field_1350);
        if (impactDirection.method_1027() < 1.0E-5D) {
            impactDirection = horizontalLook(player);
        } else {
            impactDirection = impactDirection.method_1029();
        }
        if (impactDirection.method_1027() < 1.0E-5D) {
            impactDirection = new class_243(0.0D, 0.0D, 1.0D);
        }

        target.field_6008 = 0;
        target.method_5643(ModDamageTypes.source(world,
                ModDamageTypes.QUEEN_MAEVE_PUNCH, player), (float) config.lungeDamage);
        // Death is read right after damage, before knockback. It later decides whether the lunge
        // cooldown is waived.
        boolean targetKilled = !target.method_5805() || target.method_6032() <= 0.0F;
        // Horizontal knockback uses the shockwave knockback setting, with a fixed 0.20 upward.
        target.method_5762(impactDirection.field_1352 * GeneralConfig.current().superPunchShockwaveKnockback, 0.20D,
                impactDirection.field_1350 * GeneralConfig.current().superPunchShockwaveKnockback);
        target.field_6037 = true;
        if (player instanceof class_3222 serverPlayer) {
            CopiedStrengthAbilityMechanics.registerThrown(serverPlayer, target,
                    CopiedStrengthAbilityMechanics.LaunchSource.MAEVE_LUNGE);
        }

        // The attacker stops dead and all lunge state ends here, so the lunge does not carry on
        // after its hit.
        player.method_18799(class_243.field_1353);
        player.field_6037 = true;
        player.field_6017 = 0.0F;
        SuperStrengthNetworking.broadcastLungeAnimation(player, false);
        LUNGE_ACTIVE_UNTIL.remove(player.method_5667());
        LUNGE_AWAITING_LANDING.remove(player.method_5667());
        LUNGE_HAS_LEFT_GROUND.remove(player.method_5667());

        world.method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_14649,
                class_3419.field_15248, 1.55F, 0.52F);
        // The explosion sound carries at least 3 blocks even if the shockwave radius is smaller.
        SpatialAbilityAudio.explosion(world, center, 0.78F,
                Math.max(3.0D, GeneralConfig.current().superPunchShockwaveRadius));
        if (player instanceof class_3222 shakenPlayer) {
            ScreenShakeNetworking.send(shakenPlayer, 0.70F, 7);
        }
        // Server-player attackers get their own shake (0.70 for 7), and players within 32 blocks
        // of the impact get a broadcast shake.
        ScreenShakeNetworking.broadcast(world, center, 32.0D, 1.0F, 8, null);
        SuperStrengthShockwave.triggerAutomaticPunch(player, target, config);
        SuperStrengthNetworking.broadcastShockwave(player, center,
                safeNormal(player.method_33571().method_1020(center)),
                GeneralConfig.current().superPunchShockwaveRadius);
        // For example, a non-lethal hit at time 500 blocks the next lunge until 560, while the
        // pair waits out the configured collision cooldown.
        COLLISION_COOLDOWNS.put(key, worldTime + config.sprintJumpCollisionCooldownTicks);
        if (targetKilled || EmpoweredPowerModifiers.hasTrait(player,
                EmpoweredPowerModifiers.Trait.MAEVE_LUNGE_NO_COOLDOWN)) {
            LUNGE_COOLDOWN_UNTIL.remove(player.method_5667());
        } else {
            LUNGE_COOLDOWN_UNTIL.put(player.method_5667(), worldTime + LUNGE_HIT_COOLDOWN_TICKS);
        }
    }

    private static boolean isLongJumpEnabled(class_1657 player) {
        return LONG_JUMP_ENABLED.getOrDefault(player.method_5667(), false);
    }

    /**
     * Returns the unit horizontal look, or the zero vector when the look has no horizontal part.
     * Callers test for that with the 1.0E-5 threshold.
     */
    private static class_243 horizontalLook(class_1309 player) {
        class_243 look = player.method_5828(1.0F);
        class_243 forward = new class_243(look.field_1352, 0.0D, look.field_1350);
        if (forward.method_1027() < 1.0E-5D) {
            return class_243.field_1353;
        }
        return forward.method_1029();
    }

    /**
     * Falls back to straight up when the vector is too short to normalize.
     */
    private static class_243 safeNormal(class_243 vector) {
        if (vector.method_1027() < 1.0E-5D) {
            return new class_243(0.0D, 1.0D, 0.0D);
        }
        return vector.method_1029();
    }

    /**
     * Removes entries whose time has passed, mirroring the strict greater-than test in
     * hitLaunchCollisions. Each call scans every stored pair.
     */
    private static void cleanupCollisionCooldowns(long worldTime) {
        Iterator<Map.Entry<CollisionKey, Long>> iterator = COLLISION_COOLDOWNS.entrySet().iterator();
        while (iterator.hasNext()) {
            if (iterator.next().getValue() <= worldTime) {
                iterator.remove();
            }
        }
    }

    /**
     * Equality uses both UUIDs in order, so cooldowns are per attacker–target pair and per
     * direction.
     */
    private record CollisionKey(UUID playerUuid, UUID targetUuid) {
    }
}
