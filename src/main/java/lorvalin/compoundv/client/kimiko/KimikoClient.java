/*
 * Handles the client side of the "kimiko" power. Each client tick compares the ability keys with
 * their last known state and sends a boolean packet only when one changes. Incoming packets set
 * the energy values, the local downed flag and a map of other downed entities, or start seeded
 * particle bursts. Receivers hand their work to the client thread through execute, so the tick
 * handler, HUD callback, packet handlers and public query methods all share the same static fields
 * without extra locking. register must run once to install every handler, and resetHudState
 * restores the defaults when the client disconnects.
 */
package lorvalin.compoundv.client.kimiko;

import lorvalin.compoundv.client.config.VisualEffectsConfig;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.kimiko.KimikoNetworking;

import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.systems.RenderSystem;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1309;
import net.minecraft.class_2390;
import net.minecraft.class_2398;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2561;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_332;

import org.joml.Vector3f;

@Environment(EnvType.CLIENT)
public final class KimikoClient {
    /**
     * Last state reported to the server for each ability key; the tick handler compares against
     * these so a packet goes out only when a key changes.
     */
    private static boolean lastRegeneration;
    private static boolean lastRadiation;
    private static boolean lastChestBlast;
    private static boolean downed;
    private static int downedTicks;
    /**
     * Maps entity id to UUID; keeping the UUID means an id later reused by a different entity is
     * not reported as downed.
     */
    private static final Map<Integer, UUID> DOWNED_PLAYERS = new HashMap<>();
    /**
     * Latest energy value from the server; displayedEnergy eases toward it for the bar, and
     * maximumEnergy is kept at 1 or more by the receiver.
     */
    private static float targetEnergy = 100f;
    private static float displayedEnergy = 100f;
    private static float maximumEnergy = 100f;

    private KimikoClient() {}

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            if (client.field_1687 != null) {
                // Prunes entries whose entity has left the world or whose id now belongs to
                // another UUID; this runs before the power check, so the map stays pruned even
                // when kimiko is not shown.
                DOWNED_PLAYERS.entrySet().removeIf(entry -> {
                    class_1297 entity = client.field_1687.method_8469(entry.getKey());
                    return entity == null || !entry.getValue().equals(entity.method_5667());
                });
            }
            // With no player, no connection or another power shown, held abilities are released
            // through resetInput, which only sends packets while a connection still exists.
            if (client.field_1724 == null || client.method_1562() == null || !isKimiko()) {
                resetInput(client != null && client.method_1562() != null);
                return;
            }
            // While downed, only ability four does anything, sending a revive request; held
            // abilities are released so the server does not keep them active.
            if (downed) {
                if (PowerKeyBindings.wasAbilityFourPressed()) {
                    ClientPlayNetworking.send(KimikoNetworking.REVIVE_PACKET, PacketByteBufs.empty());
                }
                resetActiveInputs();
                return;
            }
            boolean regeneration = PowerKeyBindings.isAbilityOnePressed();
            boolean radiation = PowerKeyBindings.isAbilityTwoPressed();
            boolean chestBlast = PowerKeyBindings.isAbilityThreePressed();
            // Edge-triggered: pressing ability one sends true once, holding it sends nothing more,
            // and releasing it sends false.
            if (regeneration != lastRegeneration) sendBoolean(KimikoNetworking.REGEN_PACKET, regeneration);
            if (radiation != lastRadiation) sendBoolean(KimikoNetworking.RADIATION_PACKET, radiation);
            if (chestBlast != lastChestBlast) sendBoolean(KimikoNetworking.CHEST_BLAST_PACKET, chestBlast);
            lastRegeneration = regeneration;
            lastRadiation = radiation;
            lastChestBlast = chestBlast;
        });
        ClientPlayNetworking.registerGlobalReceiver(KimikoNetworking.ENERGY_PACKET, (client, handler, buffer, sender) -> {
            float energy = buffer.readFloat();
            float maximum = buffer.readFloat();
            // The buffer is read on the network thread, and the values are applied on the client
            // thread. Negative energy becomes 0, and a maximum below 1 becomes 1, so the division
            // in renderEnergyBar never uses zero.
            client.execute(() -> {
                targetEnergy = Math.max(0f, energy);
                maximumEnergy = Math.max(1f, maximum);
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(KimikoNetworking.DOWNED_SYNC_PACKET, (client, handler, buffer, sender) -> {
            int entityId = buffer.method_10816();
            UUID entityUuid = buffer.method_10790();
            boolean value = buffer.readBoolean();
            client.execute(() -> {
                class_1297 entity = client.field_1687 == null ? null : client.field_1687.method_8469(entityId);
                // An entry is added only when the entity is loaded and its UUID matches; the
                // two-argument remove drops an entry only if it still holds that same UUID.
                if (value) {
                    if (entity != null && entityUuid.equals(entity.method_5667())) {
                        DOWNED_PLAYERS.put(entityId, entityUuid);
                    }
                } else {
                    DOWNED_PLAYERS.remove(entityId, entityUuid);
                }
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(KimikoNetworking.DOWNED_PACKET, (client, handler, buffer, sender) -> {
            boolean value = buffer.readBoolean();
            int ticks = buffer.method_10816();
            client.execute(() -> {
                downed = value;
                downedTicks = ticks;
                // Releases any held ability as soon as the server reports the player downed,
                // without waiting for the next tick.
                if (downed) resetActiveInputs();
            });
        });
        ClientPlayNetworking.registerGlobalReceiver(KimikoNetworking.RADIATION_BURST_PACKET, (client, handler, buffer, sender) -> {
            double x = buffer.readDouble();
            double y = buffer.readDouble();
            double z = buffer.readDouble();
            float radius = buffer.readFloat();
            int count = buffer.method_10816();
            long seed = buffer.readLong();
            client.execute(() -> spawnRadiationBurst(client, new class_243(x, y, z), radius, count, seed));
        });
        ClientPlayNetworking.registerGlobalReceiver(KimikoNetworking.RADIATION_BURST_ENTITY_PACKET, (client, handler, buffer, sender) -> {
            int sourceId = buffer.method_10816();
            double x = buffer.readDouble();
            double y = buffer.readDouble();
            double z = buffer.readDouble();
            float radius = buffer.readFloat();
            int count = buffer.method_10816();
            long seed = buffer.readLong();
            client.execute(() -> {
                // This variant spawns the burst only if the source id resolves to a loaded
                // instance of class_1309.
                if (client.field_1687 != null && client.field_1687.method_8469(sourceId) instanceof class_1309) {
                    spawnRadiationBurst(client, new class_243(x, y, z), radius, count, seed);
                }
            });
        });
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetHudState());
        HudRenderCallback.EVENT.register((context, tickDelta) -> {
            // Draws a red-tinted additive vignette only while downed, then restores depth, blend
            // and shader colour so later HUD elements are not tinted.
            if (!downed) return;
            RenderSystem.disableDepthTest();
            RenderSystem.depthMask(false);
            RenderSystem.enableBlend();
            RenderSystem.blendFunc(GlStateManager.class_4535.SRC_ALPHA, GlStateManager.class_4534.ONE);
            RenderSystem.setShaderColor(0.8f, 0.1f, 0.1f, 1.0f);
            context.method_25291(new class_2960("textures/misc/vignette.png"), 0, 0, -90, 0f, 0f,
                context.method_51421(), context.method_51443(), context.method_51421(), context.method_51443());
            RenderSystem.depthMask(true);
            RenderSystem.enableDepthTest();
            RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
            RenderSystem.defaultBlendFunc();
            RenderSystem.disableBlend();
            // Converts ticks to seconds at 20 ticks per second: 50 ticks shows "2.5", and a
            // negative count shows "0.0".
            double seconds = Math.max(0, downedTicks) / 20.0;
            class_2561 prompt = class_2561.method_43469("hud.compoundv.kimiko.revive",
                class_2561.method_43472("key.compoundv.ability_4"), String.format(Locale.ROOT, "%.1f", seconds));
            int width = context.method_51421();
            int height = context.method_51443();
            context.method_27534(class_310.method_1551().field_1772, prompt, width / 2, height / 2 - 20, 0xFF5555);
        });
    }

    /**
     * True while energy sits below the maximum by more than a small tolerance, while radiation or
     * chest blast is held, or while downed. With a maximum of 100, a target of 99.9 counts because
     * it is below 99.95.
     */
    public static boolean shouldReplaceExperienceBar() {
        return isKimiko()
            && (targetEnergy < maximumEnergy - 0.05f
            || displayedEnergy < maximumEnergy - 0.5f
            || lastRadiation
            || lastChestBlast
            || downed);
    }

    public static float resourceEnergy() {
        return targetEnergy;
    }

    public static float resourceMaximum() {
        return maximumEnergy;
    }

    /**
     * The local player uses the server-sent downed flag; any other entity counts only if the map
     * holds its id with a matching UUID.
     */
    public static boolean isPlayerDowned(class_1297 entity) {
        if (entity == null) return false;
        class_310 client = class_310.method_1551();
        if (entity == client.field_1724) return downed;
        return entity.method_5667().equals(DOWNED_PLAYERS.get(entity.method_5628()));
    }

    public static boolean isLocalPlayerDowned() {
        return downed;
    }

    /**
     * Runs once per render and moves the displayed value 20% of the remaining gap each call,
     * snapping when within 0.08. For a target of 50 and a displayed value of 100, the value goes
     * 90, then 82. A displayed value of 91 with a maximum of 100 fills round(165.62) = 166 of the
     * 182 pixels.
     */
    public static void renderEnergyBar(class_332 context, int x) {
        displayedEnergy += (targetEnergy - displayedEnergy) * 0.2f;
        if (Math.abs(displayedEnergy - targetEnergy) < 0.08f) displayedEnergy = targetEnergy;
        // The bar is 5 pixels tall, with its top 29 pixels above the bottom of the screen; the
        // fill is clamped to the range 0 to 182.
        int y = context.method_51443() - 29;
        int width = 182;
        int fillWidth = Math.max(0, Math.min(width, Math.round(width * displayedEnergy / Math.max(1f, maximumEnergy))));
        context.method_25294(x, y, x + width, y + 5, 0xAA050607);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 4, 0xAA18200B);
        if (fillWidth > 0) {
            context.method_25294(x, y, x + fillWidth, y + 5, 0xFFB5E836);
            context.method_25294(x, y, x + fillWidth, y + 1, 0xFFFFFFC7);
        }
        // The number shows the rounded server value rather than the eased one, centred 9 pixels
        // above the bar and red while downed.
        context.method_25300(class_310.method_1551().field_1772,
            Integer.toString(Math.round(targetEnergy)), context.method_51421() / 2, y - 9,
            downed ? 0xFF7777 : 0xD9FF80);
    }

    /**
     * Restores the defaults without sending any packets, because it runs on disconnect when no
     * connection remains.
     */
    public static void resetHudState() {
        lastRegeneration = lastRadiation = lastChestBlast = downed = false;
        downedTicks = 0;
        DOWNED_PLAYERS.clear();
        maximumEnergy = displayedEnergy = targetEnergy = 100f;
    }

    private static boolean isKimiko() {
        return CompoundControlsData.isDisplayedPower("kimiko");
    }

    private static void sendBoolean(class_2960 id, boolean value) {
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeBoolean(value);
        ClientPlayNetworking.send(id, buffer);
    }

    /**
     * Uses the seed from the packet, so the same seed always produces the same particle layout. A
     * multiplier of 0 or less spawns nothing.
     */
    private static void spawnRadiationBurst(class_310 client, class_243 center, float radius, int count, long seed) {
        if (client.field_1687 == null) return;
        float particleScale = VisualEffectsConfig.get().particleMultiplier();
        if (particleScale <= 0f) return;
        Random random = new Random(seed);
        class_2390 brightRadiation = new class_2390(new Vector3f(0.55f, 1.0f, 0.16f), 1.8f);
        class_2390 softRadiation = new class_2390(new Vector3f(0.28f, 0.85f, 0.12f), 1.15f);
        // Fog scales with the radius squared: a radius of 2 with a multiplier of 1 gives 48 fog
        // particles and 50 sparks.
        int fogCount = Math.round(radius * radius * 12.0f * particleScale);
        for (int i = 0; i < fogCount; i++) {
            // Each coordinate is offset by up to 0.95 times the radius, so fog fills a cube around
            // the centre.
            double x = center.field_1352 + (random.nextDouble() * 2.0 - 1.0) * radius * 0.95;
            double y = center.field_1351 + (random.nextDouble() * 2.0 - 1.0) * radius * 0.95;
            double z = center.field_1350 + (random.nextDouble() * 2.0 - 1.0) * radius * 0.95;
            client.field_1687.method_8406(random.nextBoolean() ? brightRadiation : softRadiation,
                x, y, z, 0.0, 0.0, 0.0);
        }
        int sparkCount = Math.round((40.0f + radius * 5.0f) * particleScale);
        for (int index = 0; index < sparkCount; index++) {
            // The vertical component ranges from -0.65 to 0.9, biasing sparks upward. A near-zero
            // vector is replaced by straight up before normalising, so the normalisation never
            // divides by zero.
            class_243 direction = new class_243(
                random.nextDouble() * 2.0 - 1.0,
                random.nextDouble() * 1.55 - 0.65,
                random.nextDouble() * 2.0 - 1.0
            );
            if (direction.method_1027() < 0.00001) direction = new class_243(0.0, 1.0, 0.0);
            direction = direction.method_1029();
            // The base speed is 0.85 to 1.45; it is multiplied by radius/2 only when the radius
            // exceeds 2, so a radius of 6 triples it.
            double speed = 0.85 + random.nextDouble() * 0.60;
            speed *= Math.max(1.0, radius / 2.0);
            class_243 velocity = direction.method_1021(speed);
            client.field_1687.method_8406(class_2398.field_11220,
                center.field_1352, center.field_1351, center.field_1350,
                velocity.field_1352, velocity.field_1351, velocity.field_1350);
        }
    }

    /**
     * Builds the same kind of normalised direction as the spark loop, but with a vertical range of
     * -0.55 to 1.0, falling back to straight up for a near-zero vector.
     */
    private static class_243 randomDirection(Random random) {
        class_243 direction = new class_243(
            random.nextDouble() * 2.0 - 1.0,
            random.nextDouble() * 1.55 - 0.55,
            random.nextDouble() * 2.0 - 1.0
        );
        if (direction.method_1027() < 0.00001) return new class_243(0.0, 1.0, 0.0);
        return direction.method_1029();
    }

    /**
     * Sends false only for the abilities the server was last told were held, then clears all three
     * flags.
     */
    private static void resetActiveInputs() {
        if (lastRegeneration) sendBoolean(KimikoNetworking.REGEN_PACKET, false);
        if (lastRadiation) sendBoolean(KimikoNetworking.RADIATION_PACKET, false);
        if (lastChestBlast) sendBoolean(KimikoNetworking.CHEST_BLAST_PACKET, false);
        lastRegeneration = lastRadiation = lastChestBlast = false;
    }

    private static void resetInput(boolean connected) {
        // Packets are sent only when connected and some ability is held; otherwise the flags are
        // just cleared, so a later tick cannot try to release abilities through a missing
        // connection.
        if (connected && (lastRegeneration || lastRadiation || lastChestBlast)) {
            resetActiveInputs();
        } else {
            lastRegeneration = lastRadiation = lastChestBlast = false;
        }
    }
}
