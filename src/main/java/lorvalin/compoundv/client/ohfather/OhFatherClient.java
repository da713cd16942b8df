/*
 * Client side of a held sonic power. Each client tick sends the use-power key state to the server
 * only when it changes. Wave packets from the server add ring-and-text visuals and hand the same
 * wave to OhFatherParticlePressure, and energy packets set the HUD target. The world render
 * callback draws each visual until its age reaches LIFETIME_TICKS and then drops it, while
 * renderEnergyBar eases the shown value toward the target. All of this is shared static state, and
 * a disconnect resets it.
 */
package lorvalin.compoundv.client.ohfather;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.ability.AbilityPresentationRegistry;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.client.render.AbilityRenderLayers;
import lorvalin.compoundv.client.sonic.SonicWhistleShader;
import lorvalin.compoundv.client.speed.SandevistanClient;
import lorvalin.compoundv.ohfather.OhFatherNetworking;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderContext;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_124;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_4587;
import net.minecraft.class_4588;
import net.minecraft.class_4597;

import org.joml.Matrix4f;

@Environment(EnvType.CLIENT)
public final class OhFatherClient {
    /**
     * Non-hold waves draw this many rings, and each ring starts RING_SPACING_TICKS after the one
     * before it.
     */
    private static final int RING_COUNT = 3;
    private static final float RING_SPACING_TICKS = 2.0F;
    /**
     * Age at which a visual is removed. It is also the divisor that turns age into the 0..1
     * progress used for ring and text fading.
     */
    private static final float LIFETIME_TICKS = 18.0F;
    /**
     * Distance a ring travels along its direction per tick of age.
     */
    private static final float WAVE_SPEED = 0.93F;
    private static final class_243 UP = new class_243(0.0, 1.0, 0.0);
    /**
     * The wave receivers add to this list inside client.execute, and the world render callback
     * removes expired entries from it.
     */
    private static final List<SonicWaveVisual> WAVES = new ArrayList<>();
    /**
     * The key state last sent to the server. It makes the tick handler send only on a change.
     */
    private static boolean lastSentActive;
    /**
     * Energy reported by the server, kept in 0..100. displayedEnergy chases it in renderEnergyBar.
     */
    private static float targetEnergy = 100.0F;
    private static float displayedEnergy = 100.0F;
    private static boolean depleted;

    private OhFatherClient() {
    }

    public static void register() {
        // Lets the presentation registry block this power while the server reports it as depleted.
        AbilityPresentationRegistry.registerPowerBlocker(TheBoysMod.id("oh_father"), TheBoysMod.id("depleted"), key -> isDepleted());

        ClientTickEvents.END_CLIENT_TICK.register((class_310 client) -> {
            // Nothing can be sent without a player and a connection. Resetting lastSentActive here
            // makes a key still held on the next valid tick send true again.
            if (client.field_1724 == null || client.method_1562() == null) {
                lastSentActive = false;
                return;
            }

            boolean active = PowerKeyBindings.isUsePowerPressed();
            // Sends on edges only: holding the key for many ticks sends one true, and releasing it
            // sends one false.
            if (active == lastSentActive) {
                return;
            }

            class_2540 buffer = PacketByteBufs.create();
            buffer.writeBoolean(active);
            ClientPlayNetworking.send(OhFatherNetworking.ACTIVE_PACKET, buffer);
            lastSentActive = active;
        });

        ClientPlayNetworking.registerGlobalReceiver(OhFatherNetworking.WAVE_PACKET, (client, handler, buffer, sender) -> {
            // Fields must be read in the order the server writes them: start xyz, direction xyz, a
            // string of at most 256 characters, size, range, knockback, volley id, hold flag,
            // release flag.
            class_243 start = readVec(buffer);
            class_243 direction = readVec(buffer);
            String message = buffer.method_10800(256);
            float waveSize = (float) buffer.readDouble();
            double range = buffer.readDouble();
            double particleKnockback = buffer.readDouble();
            long volleyId = buffer.readLong();
            boolean holdPulse = buffer.readBoolean();
            boolean activeRelease = buffer.readBoolean();
            client.execute(() -> {
                WAVES.add(new SonicWaveVisual(
                        start,
                        direction.method_1029(),
                        message,
                        Math.max(0.1F, waveSize),
                        holdPulse,
                        (long) SandevistanClient.visualTimeAt(start, 0.0F),
                        false
                ));
                // The raw direction is passed here; enqueue normalizes it itself.
                OhFatherParticlePressure.enqueue(client, start, direction, range, waveSize, particleKnockback, volleyId);
                if (activeRelease) {
                    SonicWhistleShader.trigger(start);
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(OhFatherNetworking.MOB_WAVE_PACKET, (client, handler, buffer, sender) -> {
            // The entity id comes first. The remaining fields follow the same layout as
            // WAVE_PACKET.
            int entityId = buffer.method_10816();
            class_243 start = readVec(buffer);
            class_243 direction = readVec(buffer);
            String message = buffer.method_10800(256);
            float waveSize = (float) buffer.readDouble();
            double range = buffer.readDouble();
            double particleKnockback = buffer.readDouble();
            long volleyId = buffer.readLong();
            boolean holdPulse = buffer.readBoolean();
            boolean activeRelease = buffer.readBoolean();
            client.execute(() -> {
                class_1297 entity = client.field_1687 == null ? null : client.field_1687.method_8469(entityId);
                // If the id does not resolve to a class_1309 in the loaded world, the whole packet
                // is dropped, including the particle push and the shader trigger.
                if (!(entity instanceof class_1309)) {
                    return;
                }

                WAVES.add(new SonicWaveVisual(
                        start,
                        direction.method_1029(),
                        message,
                        Math.max(0.1F, waveSize),
                        holdPulse,
                        (long) SandevistanClient.visualTimeAt(start, 0.0F),
                        false
                ));
                OhFatherParticlePressure.enqueue(client, start, direction, range, waveSize, particleKnockback, volleyId);
                if (activeRelease) {
                    SonicWhistleShader.trigger(start);
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(OhFatherNetworking.ENERGY_PACKET, (client, handler, buffer, sender) -> {
            float energy = buffer.readFloat();
            boolean hudDepleted = buffer.readBoolean();
            client.execute(() -> {
                // Clamps the energy to 0..100, e.g. 130 becomes 100 and -5 becomes 0.
                targetEnergy = Math.max(0.0F, Math.min(100.0F, energy));
                depleted = hudDepleted;
            });
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            // Clears the visuals, pending pressure waves and HUD values so the next session starts
            // full with no leftovers.
            WAVES.clear();
            OhFatherParticlePressure.clear();
            lastSentActive = false;
            targetEnergy = 100.0F;
            displayedEnergy = 100.0F;
            depleted = false;
        });

        WorldRenderEvents.LAST.register((WorldRenderContext context) -> {
            // Returns before fetching any buffer when there is nothing to draw.
            if (WAVES.isEmpty()) {
                return;
            }

            class_4597 consumers = context.consumers();
            if (consumers == null) {
                return;
            }

            class_4587 matrices = context.matrixStack();
            Matrix4f matrix = matrices.method_23760().method_23761();
            class_4588 vertices = consumers.getBuffer(AbilityRenderLayers.lightning());
            class_243 camera = context.camera().method_19326();
            List<SonicWaveVisual> visibleWaves = new ArrayList<>();

            Iterator<SonicWaveVisual> iterator = WAVES.iterator();
            while (iterator.hasNext()) {
                SonicWaveVisual visual = iterator.next();
                float age = SandevistanClient.visualAgeAt(visual.start, visual.createdAt, context.tickDelta());
                // Expired visuals are removed through the iterator so the list can shrink while it
                // is being walked.
                if (age >= LIFETIME_TICKS) {
                    iterator.remove();
                    continue;
                }
                drawWave(matrix, vertices, camera, visual, age);
                visibleWaves.add(visual);
            }

            // Text is drawn in a second pass, after every ring has been written to the lightning
            // buffer. Each visual's age is computed again for this pass.
            for (SonicWaveVisual visual : visibleWaves) {
                drawMessage(matrices, consumers, camera, visual, SandevistanClient.visualAgeAt(visual.start, visual.createdAt, context.tickDelta()));
            }
        });
    }

    public static boolean shouldReplaceExperienceBar() {
        // The bar replaces the experience bar while the target is under full, while the shown
        // value is still catching up from below 99.5, or while depleted.
        return targetEnergy < 99.95F || displayedEnergy < 99.5F || depleted;
    }

    public static float resourceEnergy() {
        return targetEnergy;
    }

    public static boolean isDepleted() {
        return depleted;
    }

    public static void resetHudState() {
        targetEnergy = 100.0F;
        displayedEnergy = 100.0F;
        depleted = false;
    }

    public static void renderEnergyBar(class_332 context, int backgroundX) {
        // Each call closes 18% of the gap. Going from 100 toward 0 shows 82, then 67.24, and so
        // on, and snaps to the target once within 0.08.
        displayedEnergy += (targetEnergy - displayedEnergy) * 0.18F;
        if (Math.abs(displayedEnergy - targetEnergy) < 0.08F) {
            displayedEnergy = targetEnergy;
        }

        // The bar is 182 wide and 5 tall, placed 29 up from the bottom edge. The fill is round(182
        // * displayed / 100), so a shown value of 50 fills 91.
        int y = context.method_51443() - 29;
        int width = 182;
        int filled = Math.max(0, Math.min(width, Math.round(width * displayedEnergy / 100.0F)));
        context.method_25294(backgroundX, y, backgroundX + width, y + 5, 0xAA07181A);
        context.method_25294(backgroundX + 1, y + 1, backgroundX + width - 1, y + 4, depleted ? 0xAA2E3336 : 0xAA063A43);
        if (filled > 0) {
            // The filled part gets a one-pixel lighter top row. Both colours switch to grey while
            // depleted.
            context.method_25294(backgroundX, y, backgroundX + filled, y + 5, depleted ? 0xFF8A9399 : 0xFF24D7E6);
            context.method_25294(backgroundX, y, backgroundX + filled, y + 1, depleted ? 0xFFD1D8DD : 0xFFC3FBFF);
        }
        // The number shows the rounded target, not the eased value. It is centred on the screen 9
        // above the bar.
        context.method_25300(class_310.method_1551().field_1772, Integer.toString(Math.round(targetEnergy)), context.method_51421() / 2, y - 9, depleted ? 0xBFC7CC : 0x8EFAFF);
    }

    private static void drawWave(Matrix4f matrix, class_4588 vertices, class_243 camera, SonicWaveVisual visual, float age) {
        class_243 direction = visual.direction;
        // Builds a side axis from UP and the direction. If method_1027 of the result is under
        // 0.00001, the x axis is used instead so the ring basis stays defined.
        class_243 side = UP.method_1036(direction);
        if (side.method_1027() < 0.00001) {
            side = new class_243(1.0, 0.0, 0.0);
        } else {
            side = side.method_1029();
        }
        class_243 vertical = direction.method_1036(side).method_1029();

        // A hold pulse draws a single ring instead of RING_COUNT rings.
        int count = visual.holdPulse ? 1 : RING_COUNT;
        for (int index = 0; index < count; index++) {
            // Ring i lags by 2i ticks. At age 3, ring 0 has local age 3, ring 1 has 1, and ring 2
            // is skipped.
            float localAge = age - index * RING_SPACING_TICKS;
            if (localAge < 0.0F) {
                continue;
            }
            float progress = Math.min(1.0F, localAge / LIFETIME_TICKS);
            float distance = localAge * WAVE_SPEED;
            // With size 1 at progress 0.5 this gives radius 1.35, thickness 0.15 and alpha 105.
            // When returning, the radius shrinks instead of growing.
            float radius = 0.35F + (visual.returning ? 1.0F - progress : progress) * visual.waveSize * 2.0F;
            float thickness = 0.11F + (1.0F - progress) * 0.08F;
            int alpha = (int) (210.0F * (1.0F - progress));
            // Positions are made camera-relative to match the render context matrix.
            class_243 center = visual.start.method_1019(direction.method_1021(distance)).method_1020(camera);
            drawOctagonalRing(matrix, vertices, center, side, vertical, radius, Math.max(0.05F, radius - thickness), 190, 245, 255, alpha);
            // Inner ring at 76% size, pushed 0.04 further along the direction, white, with 35 more
            // alpha capped at 255.
            drawOctagonalRing(matrix, vertices, center.method_1019(direction.method_1021(0.04)), side, vertical, radius * 0.76F, Math.max(0.05F, radius * 0.76F - thickness * 0.65F), 255, 255, 255, Math.min(255, alpha + 35));
        }
    }

    private static void drawMessage(class_4587 matrices, class_4597 consumers, class_243 camera, SonicWaveVisual visual, float age) {
        class_310 client = class_310.method_1551();
        // Empty messages draw nothing.
        if (client.field_1772 == null || visual.message.isEmpty()) {
            return;
        }

        float progress = Math.min(1.0F, age / LIFETIME_TICKS);
        // Text starts 1.7 ahead of the origin and 0.35 higher, then moves at 72% of the ring
        // speed.
        class_243 base = visual.start.method_1019(visual.direction.method_1021(1.7 + age * WAVE_SPEED * 0.72)).method_1031(0.0, 0.35, 0.0);
        class_2561 component = class_2561.method_43470(visual.message).method_27692(class_124.field_1067);
        class_327 font = client.field_1772;
        float scale = 0.028F + progress * 0.01F;
        // Fades to 28% opacity at the end of the lifetime: 255 * 0.28 rounds down to 71.
        int alpha = Math.max(0, Math.min(255, (int) (255.0F * (1.0F - progress * 0.72F))));
        int color = (alpha << 24) | 0x00F5FFFF;
        int width = font.method_27525(component);
        // The push and pop keep this visual's translation, rotation and scale from reaching later
        // draws.
        matrices.method_22903();
        matrices.method_22904(base.field_1352 - camera.field_1352, base.field_1351 - camera.field_1351, base.field_1350 - camera.field_1350);
        matrices.method_22907(client.field_1773.method_19418().method_23767());
        // Scale rises from 0.028 to 0.038 over the lifetime. x and y are negated.
        matrices.method_22905(-scale, -scale, scale);
        font.method_30882(component, -width / 2.0F, 0.0F, color, false, matrices.method_23760().method_23761(), consumers, class_327.class_6415.field_33993, 0x55000000, 0xF000F0);
        matrices.method_22909();
    }

    private static void drawOctagonalRing(Matrix4f matrix, class_4588 vertices, class_243 center, class_243 side, class_243 up, float outerRadius, float innerRadius, int red, int green, int blue, int alpha) {
        for (int index = 0; index < 8; index++) {
            // Eight segments offset by PI/8. Each segment's quad is emitted twice, once in each
            // winding order.
            double angleA = Math.PI * 2.0 * index / 8.0 + Math.PI / 8.0;
            double angleB = Math.PI * 2.0 * (index + 1) / 8.0 + Math.PI / 8.0;
            class_243 outerA = ringPoint(center, side, up, angleA, outerRadius);
            class_243 outerB = ringPoint(center, side, up, angleB, outerRadius);
            class_243 innerA = ringPoint(center, side, up, angleA, innerRadius);
            class_243 innerB = ringPoint(center, side, up, angleB, innerRadius);
            vertex(matrix, vertices, outerA, red, green, blue, alpha);
            vertex(matrix, vertices, outerB, red, green, blue, alpha);
            vertex(matrix, vertices, innerB, red, green, blue, alpha);
            vertex(matrix, vertices, innerA, red, green, blue, alpha);
            vertex(matrix, vertices, innerA, red, green, blue, alpha);
            vertex(matrix, vertices, innerB, red, green, blue, alpha);
            vertex(matrix, vertices, outerB, red, green, blue, alpha);
            vertex(matrix, vertices, outerA, red, green, blue, alpha);
        }
    }

    private static class_243 ringPoint(class_243 center, class_243 side, class_243 up, double angle, float radius) {
        return center.method_1019(side.method_1021(Math.cos(angle) * radius)).method_1019(up.method_1021(Math.sin(angle) * radius));
    }

    private static void vertex(Matrix4f matrix, class_4588 vertices, class_243 position, int red, int green, int blue, int alpha) {
        // Clamps alpha into 0..255 before the colour is written.
        vertices.method_22918(matrix, (float) position.field_1352, (float) position.field_1351, (float) position.field_1350)
                .method_1336(red, green, blue, Math.max(0, Math.min(255, alpha)))
                .method_1344();
    }

    private static class_243 readVec(class_2540 buffer) {
        // Reads x, y, z in that order, matching the server's layout.
        return new class_243(buffer.readDouble(), buffer.readDouble(), buffer.readDouble());
    }

    @Environment(EnvType.CLIENT)
    private record SonicWaveVisual(class_243 start, class_243 direction, String message, float waveSize, boolean holdPulse, float createdAt, boolean returning) {
    }

}
