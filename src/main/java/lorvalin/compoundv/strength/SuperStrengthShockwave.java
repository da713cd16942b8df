/*
 * Applies the super-punch shockwave on the server. Both public triggers pick a center point and a
 * facing normal, then play sounds, shake screens and broadcast the shockwave visual. The automatic
 * punch also pushes each living entity except the puncher inside a cube of the configured radius
 * around the punched entity's mid-height, sending the punched one along the punch's look
 * direction. The grab-throw variant only produces effects at the thrown entity's box center and
 * moves nothing.
 */
package lorvalin.compoundv.strength;

import lorvalin.compoundv.config.GeneralConfig;
import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.sound.ShockwaveSound;

import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;

public final class SuperStrengthShockwave {
    /**
     * Base upward velocity added by every knockback, before the distance bonus of up to 0.18.
     */
    private static final double LIFT = 0.42D;

    private SuperStrengthShockwave() {
    }

    public static void register() { }

    public static void triggerAutomaticPunch(class_1309 player, class_1297 punched, SuperStrengthConfig config) {
        // Bails out off the server side or when either entity is missing.
        if (player == null || punched == null || !(player.method_37908() instanceof class_3218 world)) return;
        // Puncher and target must share a world, so the search box is built in the world the
        // target actually lives in.
        if (player.method_37908() != punched.method_37908()) return;
        // The center sits at half the target's height above its feet; a 1.8-tall target gives a
        // center 0.9 above its position.
        class_243 center = punched.method_19538().method_1031(0.0D, punched.method_17682() * 0.5D, 0.0D);
        triggerAt(player, world, punched, center, config);
    }

    public static void triggerTierThreeGrabThrow(class_1309 player, class_1297 thrown, class_243 direction) {
        if (player == null || thrown == null || direction == null || !thrown.method_5805()) return;
        if (!(player.method_37908() instanceof class_3218 world)) return;

        class_243 center = thrown.method_5829().method_1005();
        // The shockwave faces back against the throw direction.
        class_243 normal = direction.method_1027() < 1.0E-5D ? player.method_5828(1.0F).method_22882() : direction.method_1029().method_22882();
        // The radius is read from the live config on each call and here only sizes the visual,
        // since no entities are searched or pushed.
        double radius = GeneralConfig.current().superPunchShockwaveRadius;

        world.method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_14649, class_3419.field_15248, 1.55F, 0.58F);
        ShockwaveSound.play(world, center);
        // The thrower gets a direct shake, and the 24-block area broadcast is given the thrower as
        // its last argument, or null when the thrower is not a server player.
        if (player instanceof class_3222 serverPlayer) ScreenShakeNetworking.send(serverPlayer, 0.9F, 6);
        ScreenShakeNetworking.broadcast(world, center, 24.0D, 1.25F, 7, player instanceof class_3222 serverPlayer ? serverPlayer : null);
        SuperStrengthNetworking.broadcastShockwave(world, center, normal, radius);
    }

    private static void triggerAt(class_1309 player, class_3218 world, class_1297 punched, class_243 center, SuperStrengthConfig config) {
        // The normal points from the impact center toward the puncher's eyes, so the ring faces
        // the attacker. If the eyes sit on the center (squared length under 1e-5), it falls back
        // to the reversed look direction.
        class_243 normal = player.method_33571().method_1020(center);
        if (normal.method_1027() < 1.0E-5D) normal = player.method_5828(1.0F).method_22882();
        else normal = normal.method_1029();

        class_243 punchDirection = player.method_5828(1.0F);
        double shockwaveRadius = GeneralConfig.current().superPunchShockwaveRadius;
        // A zero-size box at the center is grown by the radius on every axis, so the search is a
        // cube; knockAway then trims it to a sphere for everyone except the punched entity.
        class_238 area = new class_238(center, center).method_1014(shockwaveRadius);
        // Only entities that are alive are collected, and the puncher is skipped so it never
        // knocks itself back.
        for (class_1309 entity : world.method_8390(class_1309.class, area, class_1309::method_5805)) {
            if (entity == player) continue;
            // Passing the look direction for the punched entity makes it fly along the punch
            // regardless of where it sits relative to the center.
            knockAway(entity, center, entity == punched ? punchDirection : null, config);
            if (entity instanceof class_3222 targetPlayer) {
            }
        }

        world.method_43128(null, center.field_1352, center.field_1351, center.field_1350, class_3417.field_14649, class_3419.field_15248, 1.75F, 0.48F);
        ShockwaveSound.play(world, center);
        if (player instanceof class_3222 serverPlayer) ScreenShakeNetworking.send(serverPlayer, 1.35F, 7);
        // Everyone within 32 blocks gets a stronger, longer shake than the grab-throw's 24-block
        // one.
        ScreenShakeNetworking.broadcast(world, center, 32.0D, 2.35F, 10, null);
        SuperStrengthNetworking.broadcastShockwave(player, center, normal, shockwaveRadius);
    }

    private static double knockAway(class_1309 entity, class_243 center, class_243 forcedDirection, SuperStrengthConfig config) {
        // Without a forced direction, the push runs from the center to the entity's mid-height, so
        // its length is the distance used for falloff. With a forced direction, the distance is
        // that vector's length, about 1 for a unit look vector.
        class_243 direction = forcedDirection == null ? entity.method_19538().method_1031(0.0D, entity.method_17682() * 0.5D, 0.0D).method_1020(center) : forcedDirection;
        double distance = direction.method_1033();
        double shockwaveRadius = GeneralConfig.current().superPunchShockwaveRadius;
        // Entities in a corner of the cube but beyond the radius are not moved; the punched entity
        // is exempt from this check.
        if (forcedDirection == null && distance > shockwaveRadius) return 0.0D;
        // Near-zero offsets have no usable direction, so a fixed +Z push replaces them.
        if (distance < 0.15D) direction = forcedDirection == null ? new class_243(0.0D, 0.0D, 1.0D) : forcedDirection;
        class_243 horizontal = new class_243(direction.field_1352, 0.0D, direction.field_1350);
        // Knockback is horizontal only, so a straight-up or straight-down direction also falls
        // back to +Z.
        if (horizontal.method_1027() < 1.0E-5D) horizontal = new class_243(0.0D, 0.0D, 1.0D);
        else horizontal = horizontal.method_1029();

        // Falloff is 1 at the center and 0 at the radius, and a non-positive radius counts as full
        // strength. Example: radius 6 and distance 3 give falloff 0.5, strength = knockback ×
        // 0.725 and upward velocity 0.42 + 0.09 = 0.51.
        double falloff = shockwaveRadius <= 0.0D ? 1.0D : 1.0D - Math.min(1.0D, distance / shockwaveRadius);
        double strength = GeneralConfig.current().superPunchShockwaveKnockback * (0.45D + falloff * 0.55D);
        entity.method_5762(horizontal.field_1352 * strength, LIFT + falloff * 0.18D, horizontal.field_1350 * strength);
        // Flags the velocity change so it is sent to clients.
        entity.field_6037 = true;
        return falloff;
    }

    public static boolean hasSuperPunch(class_1309 player) { return SuperStrengthManager.hasSuperPunch(player); }
}
