/*
 * Client side of the super strength power: three packet receivers queue shockwave rings or start
 * and finish a lunge animation, a tick hook sends a long jump toggle on a fresh key press, and a
 * world render hook draws the queued shockwaves. Shockwaves live in the shared SHOCKWAVES list.
 * Receivers add to it on the client thread, and the render hook ages, draws and removes entries,
 * so each ring is drawn every frame until its age reaches LIFETIME_TICKS.
 */
package lorvalin.compoundv.client.strength;

import lorvalin.compoundv.client.animation.CompoundVPlayerAnimations;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.strength.SuperStrengthNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_4588;
import net.minecraft.class_4597;
import net.minecraft.class_742;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class SuperStrengthClient {

    /**
     * Visual lifetime in the age units returned by SandevistanClient.visualAgeAt; the render hook
     * divides age by it, so an age of 7 gives t = 0.5.
     */
    private static final float LIFETIME_TICKS = 14;
    private static final class_243 UP = new class_243(0, 1, 0);
    /**
     * Pending shockwaves; they are only added inside client.execute tasks and are read and pruned
     * by the render hook.
     */
    private static final List<ShockwaveVisual> SHOCKWAVES = new ArrayList<>();
    /**
     * Key state from the previous tick, so the toggle is sent only on the press edge.
     */
    private static boolean lastSwitchModePressed;

    private SuperStrengthClient() {
    }

    public static void register() {
        // Fields are read in the order pos, normal, radius, so the server must write them in that
        // order. The radius is floored at 0.1, and createdAt is taken from SandevistanClient at
        // the shockwave position, which is the same position later passed to visualAgeAt.
        ClientPlayNetworking.registerGlobalReceiver(SuperStrengthNetworking.SHOCKWAVE_PACKET, (client, handler, buffer, responseSender) -> {
            class_243 pos = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            class_243 normal = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            float radius = (float) buffer.readDouble();
            // Adding is deferred with client.execute so SHOCKWAVES is only changed on the thread
            // that iterates it while rendering.
            client.execute(() -> SHOCKWAVES.add(new ShockwaveVisual(pos, normal, Math.max(0.1F, radius), (float) SandevistanClient.visualTimeAt(pos, 0))));
        });

        // Same layout as the plain shockwave packet, with the caster id read first.
        ClientPlayNetworking.registerGlobalReceiver(SuperStrengthNetworking.MOB_SHOCKWAVE_PACKET, (client, handler, buffer, responseSender) -> {
            int casterId = buffer.method_10816();
            class_243 pos = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            class_243 normal = new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
            float radius = (float) buffer.readDouble();
            client.execute(() -> {
                // The ring is dropped when there is no client.field_1687 or its lookup of casterId
                // is not a class_1309.
                if (client.field_1687 == null || !(client.field_1687.method_8469(casterId) instanceof class_1309)) {
                    return;
                }
                SHOCKWAVES.add(new ShockwaveVisual(pos, normal, Math.max(0.1F, radius), (float) SandevistanClient.visualTimeAt(pos, 0)));
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(SuperStrengthNetworking.LUNGE_ANIMATION_PACKET, (client, handler, buffer, responseSender) -> {
            int playerId = buffer.method_10816();
            boolean active = buffer.readBoolean();
            client.execute(() -> {
                // Ids that don't resolve to a class_742 are ignored; active chooses between
                // starting and finishing the lunge animation.
                if (client.field_1687 == null || !(client.field_1687.method_8469(playerId) instanceof class_742 player)) {
                    return;
                }
                if (active) {
                    CompoundVPlayerAnimations.startMaeveLunge(player);
                } else {
                    CompoundVPlayerAnimations.finishMaeveLunge(player);
                }
            });
        });

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            boolean pressed = PowerKeyBindings.isAbilityTwoPressed();
            // Sends only on the tick the key goes from up to down, with a player and connection
            // present and the super strength power displayed; holding the key sends once.
            if (pressed && !lastSwitchModePressed && client.field_1724 != null && client.method_1562() != null && ModPowers.SUPER_STRENGTH.getId().equals(CompoundControlsData.displayedPowerId())) {
                ClientPlayNetworking.send(SuperStrengthNetworking.LONG_JUMP_TOGGLE_PACKET, PacketByteBufs.empty());
            }
            // Updated on every tick, even when nothing was sent, so a key held while another power
            // is shown doesn't fire when super strength comes into view.
            lastSwitchModePressed = pressed;
        });

        WorldRenderEvents.LAST.register(context -> {
            // The frame is skipped when nothing is queued or no consumer buffer exists; ages come
            // from createdAt, so skipped frames don't extend a ring's life and expired entries are
            // pruned on the next drawn frame.
            if (SHOCKWAVES.isEmpty()) {
                return;
            }
            class_4597 consumers = context.consumers();
            if (consumers == null) {
                return;
            }
            Matrix4f matrix = context.matrixStack().method_23760().method_23761();
            class_4588 vc = consumers.getBuffer(AbilityRenderLayers.lightning());
            class_243 camera = context.camera().method_19326();
            Iterator<ShockwaveVisual> iterator = SHOCKWAVES.iterator();
            while (iterator.hasNext()) {
                ShockwaveVisual shockwave = iterator.next();
                // Entries at or past LIFETIME_TICKS are removed through the iterator, which is
                // what allows removal mid-loop; the rest are drawn with t = age / LIFETIME_TICKS.
                float age = SandevistanClient.visualAgeAt(shockwave.center, shockwave.createdAt, context.tickDelta());
                if (age >= LIFETIME_TICKS) {
                    iterator.remove();
                    continue;
                }
                drawShockwave(matrix, vc, camera, shockwave.center, shockwave.normal, shockwave.radius, age / LIFETIME_TICKS);
            }
        });
    }

    private static void drawShockwave(Matrix4f matrix, class_4588 vc, class_243 camera, class_243 center, class_243 normal, float maxRadius, float t) {
        // Ease-out on t makes the ring grow fast and then slow down. For maxRadius 4 and t = 0.5:
        // eased is 0.75, radius is 0.35 + 0.75 * 3.65 = 3.0875, width is 0.17 and alpha is 95.
        float eased = 1 - (1 - t) * (1 - t);
        float radius = 0.35F + eased * (maxRadius - 0.35F);
        float width = 0.13F + (1 - t) * 0.08F;
        int intensityAlpha = (int) (190 * (1 - t));
        // Vertices are expressed relative to the camera position, matching the matrix taken from
        // the render context.
        class_243 relativeCenter = center.method_1020(camera);
        // A normal whose value here is below 0.00001 falls back to a fixed axis. Likewise, when
        // the value computed from UP and axis is near zero, right falls back to a fixed axis, so
        // right and up always define the ring plane.
        class_243 axis = normal.method_1027() < 0.00001 ? new class_243(0, 0, 1) : normal.method_1029();
        class_243 right = UP.method_1036(axis);
        if (right.method_1027() < 0.00001) {
            right = new class_243(1, 0, 0);
        } else {
            right = right.method_1029();
        }
        class_243 up = axis.method_1036(right).method_1029();

        // Two rings are drawn: the outer one, and a brighter one at 0.82 of the radius, offset
        // 0.035 along the axis. Inner radii are floored at 0.05, and the second alpha is raised by
        // 35 but capped at 255.
        drawOctagonalRing(matrix, vc, relativeCenter, right, up, radius, Math.max(0.05F, radius - width), 210, 245, 255, intensityAlpha);
        drawOctagonalRing(matrix, vc, relativeCenter.method_1019(axis.method_1021(0.035)), right, up, radius * 0.82F, Math.max(0.05F, radius * 0.82F - width * 0.65F), 255, 255, 255, Math.min(255, intensityAlpha + 35));
    }

    private static void drawOctagonalRing(Matrix4f matrix, class_4588 vc, class_243 center, class_243 right, class_243 up, float outerRadius, float innerRadius, int red, int green, int blue, int alpha) {
        int sides = 8;
        for (int i = 0; i < sides; i++) {
            // Each side spans 2 * PI / 8, with a PI / 8 offset on both angles.
            double a0 = Math.PI * 2 * i / sides + Math.PI / 8;
            double a1 = Math.PI * 2 * (i + 1) / sides + Math.PI / 8;
            class_243 outerA = ringPoint(center, right, up, a0, outerRadius);
            class_243 outerB = ringPoint(center, right, up, a1, outerRadius);
            class_243 innerA = ringPoint(center, right, up, a0, innerRadius);
            class_243 innerB = ringPoint(center, right, up, a1, innerRadius);
            // Each side's quad is emitted twice, the second time with the vertex order reversed,
            // giving both windings.
            vertex(matrix, vc, outerA, red, green, blue, alpha);
            vertex(matrix, vc, outerB, red, green, blue, alpha);
            vertex(matrix, vc, innerB, red, green, blue, alpha);
            vertex(matrix, vc, innerA, red, green, blue, alpha);
            vertex(matrix, vc, innerA, red, green, blue, alpha);
            vertex(matrix, vc, innerB, red, green, blue, alpha);
            vertex(matrix, vc, outerB, red, green, blue, alpha);
            vertex(matrix, vc, outerA, red, green, blue, alpha);
        }
    }

    private static class_243 ringPoint(class_243 center, class_243 right, class_243 up, double angle, float radius) {
        return center.method_1019(right.method_1021(Math.cos(angle) * radius)).method_1019(up.method_1021(Math.sin(angle) * radius));
    }

    private static void vertex(Matrix4f matrix, class_4588 vc, class_243 pos, int red, int green, int blue, int alpha) {
        // Alpha is clamped into 0..255, so negative or oversized values are pinned to the ends of
        // the range.
        vc.method_22918(matrix, (float) pos.field_1352, (float) pos.field_1351, (float) pos.field_1350).method_1336(red, green, blue, Math.max(0, Math.min(255, alpha))).method_1344();
    }

    /**
     * Immutable shockwave data; createdAt comes from SandevistanClient.visualTimeAt when the
     * packet is handled.
     */
    @Environment(EnvType.CLIENT)
    private record ShockwaveVisual(class_243 center, class_243 normal, float radius, float createdAt) {
    }
}
