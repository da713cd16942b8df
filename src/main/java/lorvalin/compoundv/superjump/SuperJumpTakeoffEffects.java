/*
 * Produces the ground blast when a super jump takes off. Living entities within 8 blocks
 * horizontally and 1.5 vertically of the jumper's feet are pushed outward and slightly up. With a
 * flight profile, the profile's landing-slam visual, shake and sonic boom follow; with none, the
 * strength shockwave visual pointing up and a plain shake play instead. The shockwave sound plays
 * in both cases.
 */
package lorvalin.compoundv.superjump;

import lorvalin.compoundv.effect.ScreenShakeNetworking;
import lorvalin.compoundv.flight.FlightProfile;
import lorvalin.compoundv.sound.ModSounds;
import lorvalin.compoundv.sound.ShockwaveSound;
import lorvalin.compoundv.strength.SuperStrengthNetworking;

import net.minecraft.class_1309;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3419;

public final class SuperJumpTakeoffEffects {
    public static final double SHOCKWAVE_RADIUS = 8.0D;
    public static final double SHOCKWAVE_VISUAL_RADIUS = 6.0D;

    private SuperJumpTakeoffEffects() {
    }

    public static void emit(class_3222 player, FlightProfile flightProfile) {
        if (player == null) return;
        class_3218 world = player.method_51469();
        // The center is lifted 0.08 above the feet.
        class_243 center = player.method_19538().method_1031(0.0D, 0.08D, 0.0D);

        // The box is 16 wide and 3 tall, and the loop trims its corners by horizontal distance.
        class_238 area = new class_238(center, center).method_1009(SHOCKWAVE_RADIUS, 1.5D, SHOCKWAVE_RADIUS);
        for (class_1309 target : world.method_8390(
                class_1309.class,
                area,
                entity -> entity.method_5805() && entity != player)) {
            class_243 offset = target.method_5829().method_1005().method_1020(center);
            class_243 horizontal = new class_243(offset.field_1352, 0.0D, offset.field_1350);
            double distance = horizontal.method_1033();
            if (distance > SHOCKWAVE_RADIUS) continue;

            // A target right at the center is pushed along the jumper's horizontal look, or along
            // +Z when that look has no horizontal part.
            if (horizontal.method_1027() < 1.0E-6D) {
                class_243 look = player.method_5828(1.0F);
                horizontal = new class_243(look.field_1352, 0.0D, look.field_1350);
                if (horizontal.method_1027() < 1.0E-6D) horizontal = new class_243(0.0D, 0.0D, 1.0D);
            }

            // Example: a target 4 blocks away gets falloff 0.5, a horizontal push of 0.41 and lift
            // of 0.18, while one at the edge still gets 0.24 and 0.12.
            double falloff = 1.0D - Math.min(1.0D, distance / SHOCKWAVE_RADIUS);
            double strength = 0.24D + falloff * 0.34D;
            horizontal = horizontal.method_1029();
            target.method_5762(
                    horizontal.field_1352 * strength,
                    0.12D + falloff * 0.12D,
                    horizontal.field_1350 * strength);
            target.field_6037 = true;
        }

        // SuperJumpManager.release passes null, so a normal jump takes the plain shockwave branch.
        if (flightProfile != null) {
            flightProfile.broadcastLandingSlam(player, center, SHOCKWAVE_VISUAL_RADIUS);
            flightProfile.sendScreenShake(player, 0.85F, 8);
            world.method_43128(
                    null,
                    center.field_1352,
                    center.field_1351,
                    center.field_1350,
                    ModSounds.FLIGHT_SONIC_BOOM,
                    class_3419.field_15248,
                    4.0F,
                    1.0F);
        } else {
            SuperStrengthNetworking.broadcastShockwave(
                    world,
                    center,
                    new class_243(0.0D, 1.0D, 0.0D),
                    SHOCKWAVE_VISUAL_RADIUS);
            ScreenShakeNetworking.send(player, 0.85F, 8);
        }

        ShockwaveSound.play(world, center);
    }
}
