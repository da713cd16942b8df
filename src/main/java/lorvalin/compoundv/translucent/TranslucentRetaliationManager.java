/*
 * Lets a mob that was hurt by an attacker concealed from mobs strike back blindly.
 * onSuccessfulDamage records or refreshes a Retaliation keyed by the mob's UUID. The per-tick
 * handler arms it after the configured delay, then each tick steers the mob toward the attacker's
 * last hit position. Once armed, a class_1528 fires skulls, and any other mob melees only when the
 * attacker is in front and unobstructed. Entries are dropped when either side becomes invalid,
 * when memory expires, when the spot is reached, when the attacker disconnects, or when the server
 * stops.
 */
package lorvalin.compoundv.translucent;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.UUID;

import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.class_1282;
import net.minecraft.class_1297;
import net.minecraft.class_1308;
import net.minecraft.class_1309;
import net.minecraft.class_1324;
import net.minecraft.class_1528;
import net.minecraft.class_1687;
import net.minecraft.class_1937;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3532;
import net.minecraft.class_3959;
import net.minecraft.class_5134;
import net.minecraft.class_5321;
import net.minecraft.class_7260;
import net.minecraft.server.MinecraftServer;

public final class TranslucentRetaliationManager {
    /**
     * Minimum ticks between blind melee hits, one second at the standard 20 ticks per second.
     */
    private static final int BLIND_ATTACK_INTERVAL_TICKS = 20;
    private static final int WITHER_ATTACK_INTERVAL_TICKS = 20;
    private static final double INVESTIGATION_SPEED = 1.0;
    /**
     * Cosine threshold for the attack cone: a dot product of at least 0.2 puts the attacker within
     * roughly 78 degrees of the mob's look direction.
     */
    private static final double MIN_ATTACK_DOT = 0.2;
    /**
     * Compared against a squared distance, so arrival means within 1.5 blocks.
     */
    private static final double ARRIVAL_DISTANCE_SQUARED = 2.25;
    /**
     * Keyed by the retaliating mob's UUID, so each mob holds at most one retaliation, against a
     * single attacker.
     */
    private static final Map<UUID, Retaliation> RETALIATIONS = new HashMap<>();

    private TranslucentRetaliationManager() {
    }

    public static void register() {
        ServerTickEvents.END_SERVER_TICK.register(TranslucentRetaliationManager::tick);
        // On disconnect, every entry whose attacker is the leaving player is cleared.
        ServerPlayConnectionEvents.DISCONNECT.register((handler, server) -> clearForPlayer(handler.field_14140.method_5667()));
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> RETALIATIONS.clear());
    }

    /**
     * Ignores client-side calls and any hit where the target isn't a class_1308 able to retaliate,
     * or the source's attacker isn't a class_1309 that passes method_5805, isn't concealed, or is
     * in a different world.
     */
    public static void onSuccessfulDamage(class_1309 target, class_1282 source) {
        if (target.method_37908().method_8608() || !(target instanceof class_1308 mob) || !canBlindRetaliate(mob)
                || !(source.method_5529() instanceof class_1309 attacker)
                || !attacker.method_5805()
                || !TranslucentManager.isConcealedFromMobs(attacker)
                || mob.method_37908() != attacker.method_37908()) {
            return;
        }

        long now = mob.method_37908().method_8510();
        // The recorded point is raised by half of method_17682; a value of 1.8 at y=64 gives
        // y=64.9.
        class_243 hitPosition = attacker.method_19538().method_1031(0.0, attacker.method_17682() * 0.5, 0.0);
        Retaliation retaliation = RETALIATIONS.get(mob.method_5667());
        // A different attacker replaces the entry outright, restarting the delay and discarding
        // any active state.
        if (retaliation == null || !retaliation.attackerUuid.equals(attacker.method_5667())) {
            retaliation = new Retaliation(
                    attacker.method_5667(),
                    mob.method_37908().method_27983(),
                    hitPosition,
                    now + TranslucentConfig.current().mobRetaliationDelayTicks);
            RETALIATIONS.put(mob.method_5667(), retaliation);
            return;
        }

        retaliation.lastKnownPosition = hitPosition;
        if (!retaliation.active) {
            // Repeated hits before activation can only pull readyAt earlier. With a delay of 40, a
            // hit at tick 100 gives 140; a later hit at tick 120 computes 160, and 140 is kept.
            retaliation.readyAt = Math.min(retaliation.readyAt, now + TranslucentConfig.current().mobRetaliationDelayTicks);
        } else {
            // Once active, each further hit pushes expiry to now plus the configured memory.
            retaliation.expiresAt = now + TranslucentConfig.current().mobRetaliationMemoryTicks;
        }
    }

    private static void tick(MinecraftServer server) {
        // An explicit iterator lets entries be removed during the loop without a
        // ConcurrentModificationException.
        Iterator<Map.Entry<UUID, Retaliation>> iterator = RETALIATIONS.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<UUID, Retaliation> entry = iterator.next();
            Retaliation retaliation = entry.getValue();
            class_3218 world = server.method_3847(retaliation.worldKey);
            // Both mob and attacker are looked up by UUID in the stored world on every tick; a
            // missing world or entity fails the checks below.
            class_1297 entity = world == null ? null : world.method_14190(entry.getKey());
            class_1309 attacker = null;
            if (world != null && world.method_14190(retaliation.attackerUuid) instanceof class_1309 living) {
                attacker = living;
            }

            // Repeats the damage-time checks, because either side may have died, changed world or
            // stopped being concealed since.
            if (!(entity instanceof class_1308 mob)
                    || !canBlindRetaliate(mob)
                    || attacker == null
                    || !mob.method_5805()
                    || !attacker.method_5805()
                    || !TranslucentManager.isConcealedFromMobs(attacker)
                    || mob.method_37908() != attacker.method_37908()) {
                iterator.remove();
                continue;
            }

            long now = world.method_8510();
            // The entry waits until readyAt. On activation it starts the memory window and turns
            // the mob once.
            if (!retaliation.active) {
                if (now < retaliation.readyAt) {
                    continue;
                }
                retaliation.active = true;
                retaliation.expiresAt = now + TranslucentConfig.current().mobRetaliationMemoryTicks;
                activateRetaliation(mob, attacker, retaliation.lastKnownPosition);
            }

            // Checked after activation, so with a memory of 0 the entry is removed on the same
            // tick it activates.
            if (now >= retaliation.expiresAt) {
                iterator.remove();
                continue;
            }

            // continueBlindRetaliation returns true when the entry should be discarded.
            if (continueBlindRetaliation(mob, attacker, retaliation, now)) {
                iterator.remove();
            }
        }
    }

    /**
     * Passes null to method_5980 and turns the mob toward the hit point. A class_7260 also gets
     * method_42212 with the attacker and 100.
     */
    private static void activateRetaliation(class_1308 mob, class_1309 attacker, class_243 lastKnownPosition) {
        mob.method_5980(null);
        faceToward(mob, lastKnownPosition);
        if (mob instanceof class_7260 warden) {
            warden.method_42212(attacker, 100, false);
        }
    }

    private static boolean continueBlindRetaliation(
            class_1308 mob,
            class_1309 attacker,
            Retaliation retaliation,
            long now) {
        if (!canBlindRetaliate(mob)) {
            return true;
        }

        faceToward(mob, retaliation.lastKnownPosition);
        // Throttled to ticks divisible by 5 (100, 105, 110 and so on), as is the repathing below.
        if (now % 5L == 0L && mob.method_5968() != null) {
            // Keep hostile aim/AI from immediately replacing the hidden sensory target.
            mob.method_5980(null);
        }

        if (now % 5L == 0L) {
            mob.method_5942().method_6337(
                    retaliation.lastKnownPosition.field_1352,
                    retaliation.lastKnownPosition.field_1351,
                    retaliation.lastKnownPosition.field_1350,
                    INVESTIGATION_SPEED);
        }

        // On arrival, navigation is stopped and true is returned so the caller ends the
        // retaliation.
        boolean reachedLastKnownPosition = mob.method_5707(retaliation.lastKnownPosition) <= ARRIVAL_DISTANCE_SQUARED;
        if (reachedLastKnownPosition) {
            mob.method_5942().method_6340();
        }

        // A class_1528 never melees; it fires on its own 20-tick schedule. nextRangedAttackAt
        // starts at 0, so the first skull goes out on the first active tick.
        if (mob instanceof class_1528 wither) {
            if (now >= retaliation.nextRangedAttackAt) {
                fireBlindWitherSkull(wither, retaliation.lastKnownPosition);
                retaliation.nextRangedAttackAt = now + WITHER_ATTACK_INTERVAL_TICKS;
            }
            return reachedLastKnownPosition;
        }

        // A melee hit needs the interval to have elapsed, method_42150 to pass, the attacker
        // inside the cone and a clear line. nextMeleeAttackAt also starts at 0.
        if (now >= retaliation.nextMeleeAttackAt
                && mob.method_42150(attacker)
                && isInBlindAttackCone(mob, attacker)
                && hasClearPathToAttacker(mob, attacker)) {
            mob.method_6121(attacker);
            retaliation.nextMeleeAttackAt = now + BLIND_ATTACK_INTERVAL_TICKS;
            return reachedLastKnownPosition;
        }

        return reachedLastKnownPosition;
    }

    private static boolean canBlindRetaliate(class_1308 mob) {
        // class_7260 and class_1528 always qualify; any other mob needs the attribute to be
        // present with a positive method_6194 value.
        if (mob instanceof class_7260 || mob instanceof class_1528) {
            return true;
        }

        class_1324 attackDamage = mob.method_5996(class_5134.field_23721);
        return attackDamage != null && attackDamage.method_6194() > 0.0;
    }

    private static void fireBlindWitherSkull(class_1528 wither, class_243 lastKnownPosition) {
        class_3218 world = (class_3218) wither.method_37908();
        class_243 origin = wither.method_19538().method_1031(0.0, wither.method_17682() * 0.5, 0.0);
        class_243 direction = lastKnownPosition.method_1020(origin);
        // Skips near-zero directions so a zero vector is never normalized.
        if (direction.method_1027() < 1.0E-6) {
            return;
        }

        direction = direction.method_1029();
        class_1687 skull = new class_1687(world, wither, direction.field_1352, direction.field_1351, direction.field_1350);
        // The skull starts at the wither's mid-height, the same origin used for the direction.
        skull.method_23327(origin.field_1352, origin.field_1351, origin.field_1350);
        world.method_8649(skull);
    }

    private static boolean isInBlindAttackCone(class_1308 mob, class_1309 attacker) {
        class_243 toAttacker = attacker.method_33571().method_1020(mob.method_33571());
        // Coincident eye positions count as inside the cone, since no direction exists to compare.
        if (toAttacker.method_1027() < 1.0E-6) {
            return true;
        }

        double dot = mob.method_5828(1.0F).method_1029().method_1026(toAttacker.method_1029());
        return dot >= MIN_ATTACK_DOT;
    }

    private static boolean hasClearPathToAttacker(class_1308 mob, class_1309 attacker) {
        class_239 result = mob.method_37908().method_17742(new class_3959(
                mob.method_33571(),
                attacker.method_33571(),
                class_3959.class_3960.field_17558,
                class_3959.class_242.field_1348,
                mob));
        // The ray runs eye to eye; only a field_1332 result counts as blocked.
        return result.method_17783() != class_239.class_240.field_1332;
    }

    private static void faceToward(class_1308 mob, class_243 position) {
        class_243 delta = position.method_1020(mob.method_33571());
        if (delta.method_1027() < 1.0E-6) {
            return;
        }

        // Radians are converted to degrees; yaw is offset by -90, and pitch is negated and
        // computed from the vertical delta over the horizontal length.
        float yaw = class_3532.method_15393((float) (class_3532.method_15349(delta.field_1350, delta.field_1352) * 180.0 / Math.PI) - 90.0F);
        float pitch = class_3532.method_15393((float) -(class_3532.method_15349(
                delta.field_1351,
                Math.sqrt(delta.field_1352 * delta.field_1352 + delta.field_1350 * delta.field_1350)) * 180.0 / Math.PI));
        // The same yaw goes to both method_36456 and method_5847, and the pitch to method_36457.
        mob.method_36456(yaw);
        mob.method_5847(yaw);
        mob.method_36457(pitch);
    }

    private static void clearForPlayer(UUID playerUuid) {
        // Removes every entry naming this attacker, so several mobs can be cleared at once.
        RETALIATIONS.values().removeIf(retaliation -> retaliation.attackerUuid.equals(playerUuid));
    }

    /**
     * expiresAt only matters once active is true. The two next-attack fields default to 0, so the
     * first attack is not delayed.
     */
    private static final class Retaliation {
        private final UUID attackerUuid;
        private final class_5321<class_1937> worldKey;
        private class_243 lastKnownPosition;
        private long readyAt;
        private boolean active;
        private long expiresAt;
        private long nextMeleeAttackAt;
        private long nextRangedAttackAt;

        private Retaliation(UUID attackerUuid, class_5321<class_1937> worldKey, class_243 lastKnownPosition, long readyAt) {
            this.attackerUuid = attackerUuid;
            this.worldKey = worldKey;
            this.lastKnownPosition = lastKnownPosition;
            this.readyAt = readyAt;
        }
    }
}
