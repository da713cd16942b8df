/*
 * Client side of the hughie power. At the end of each client tick it turns new presses of four
 * ability inputs into teleport request packets, each carrying a mode number, and holds the player
 * in the air for a few ticks after a teleport effect. A world-render hook outlines the block a
 * targeted teleport would use. Packet receivers read their data on arrival and then hand the
 * changes to client.execute, so grab visuals, energy, range and the hang countdown are changed on
 * the client thread. Disconnecting restores every default through reset.
 */
package lorvalin.compoundv.client.hughie;

import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.hughie.HughieNetworking;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.client.rendering.v1.WorldRenderEvents;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_1921;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_239;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_3965;
import net.minecraft.class_4588;
import net.minecraft.class_761;

@Environment(EnvType.CLIENT)
public final class HughieClient {
    /**
     * Each input's state from the previous tick, so a packet goes out only on the tick a press
     * starts. They are cleared whenever the power is inactive, so a key still held when the power
     * returns fires once.
     */
    private static boolean lastPrimary;
    private static boolean lastSecondary;
    private static boolean lastTertiary;
    private static boolean lastQuaternary;
    /**
     * Keyed by the grabbing entity's id; entries are added and removed only by GRAB_STATE_PACKET
     * and cleared by reset.
     */
    private static final Map<Integer, GrabVisual> GRAB_STATES = new HashMap<>();
    /**
     * Last values from ENERGY_PACKET; the defaults here match those restored by reset.
     */
    private static float targetEnergy = 100.0F;
    private static float maximumEnergy = 100.0F;
    /**
     * Raycast distance shared by the targeted teleport and the outline hook.
     */
    private static float targetedTeleportRange = 90.0F;
    /**
     * Set to 6 by TELEPORT_EFFECT_PACKET and lowered by one on each tick.
     */
    private static int hangTicks = 0;
    /**
     * Whether the hang counted down on the last tick. Its no-gravity stays on one tick longer,
     * with hangTicks already at 0.
     */
    private static boolean hangHeld;

    private HughieClient() {
    }

    public static void register() {
        // Registers the shared world VFX compositor that distortion effects are drawn through.
        HughieTeleportDistortion.register();
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // Without a player, a world or a network handler, only the latches are cleared, so no
            // packet can be sent.
            if (client.field_1724 == null || client.field_1687 == null || client.method_1562() == null) {
                lastPrimary = false;
                lastSecondary = false;
                lastTertiary = false;
                lastQuaternary = false;
                return;
            }

            // When hughie is not the displayed power, a running hang is cut short and
            // method_5875(false) restores gravity, unless the abilities flag field_7479 is set.
            if (!CompoundControlsData.isDisplayedPower("hughie")) {
                if (hangTicks > 0 || hangHeld) {
                    hangTicks = 0;
                    hangHeld = false;
                    if (!client.field_1724.method_31549().field_7479) {
                        client.field_1724.method_5875(false);
                    }
                }
                lastPrimary = false;
                lastSecondary = false;
                lastTertiary = false;
                lastQuaternary = false;
                return;
            }

            boolean primary = PowerKeyBindings.isAbilityOnePressed() || PowerKeyBindings.isUsePowerPressed();
            if (primary && !lastPrimary) {
                // Only when method_5715 holds does the primary input try a targeted teleport;
                // otherwise it sends mode 0.
                if (client.field_1724.method_5715()) {
                    class_239 hit = client.field_1724.method_5745(targetedTeleportRange, client.method_1488(), false);
                    // A block hit qualifies only if both blocks above it pass method_22347; a hit
                    // floor at y 64 checks y 65 and 66. Any miss falls back to mode 0.
                    if (hit.method_17783() == class_239.class_240.field_1332) {
                        class_2338 pos = ((class_3965) hit).method_17777();
                        if (client.field_1687.method_22347(pos.method_10084()) && client.field_1687.method_22347(pos.method_10086(2))) {
                            sendTargetedTeleportPacket(pos);
                        } else {
                            sendTeleportPacket(0);
                        }
                    } else {
                        sendTeleportPacket(0);
                    }
                } else {
                    sendTeleportPacket(0);
                }
            }
            lastPrimary = primary;

            boolean secondary = PowerKeyBindings.isAbilityTwoPressed() || PowerKeyBindings.isSwitchModePressed();
            // Mode numbers sent: 0 for plain primary, 1 secondary, 2 targeted, 3 tertiary, 4
            // quaternary, and 5 from handleAttack.
            if (secondary && !lastSecondary) sendTeleportPacket(1);
            lastSecondary = secondary;

            boolean tertiary = PowerKeyBindings.isAbilityThreePressed();
            if (tertiary && !lastTertiary) sendTeleportPacket(3);
            lastTertiary = tertiary;

            boolean quaternary = PowerKeyBindings.isAbilityFourPressed();
            if (quaternary && !lastQuaternary) sendTeleportPacket(4);
            lastQuaternary = quaternary;

            // Keep the player hanging in the air for a few ticks after a teleport
            hangHeld = hangTicks > 0;
            // Starting from 6, six ticks each keep no-gravity on and zero field_6017; on the
            // seventh tick the else branch turns gravity back on.
            if (hangTicks > 0) {
                hangTicks--;
                if (client.field_1724 != null && !client.field_1724.method_31549().field_7479) {
                    client.field_1724.method_5875(true);
                    client.field_1724.field_6017 = 0.0F;
                }
            } else if (client.field_1724 != null && !client.field_1724.method_31549().field_7479 && client.field_1724.method_5740()) {
                client.field_1724.method_5875(false);
            }
        });

        WorldRenderEvents.AFTER_ENTITIES.register(context -> {
            class_310 client = class_310.method_1551();
            // The outline is drawn only under the same method_5715 and displayed-power conditions
            // as the targeted teleport.
            if (client.field_1724 == null || client.field_1687 == null || !client.field_1724.method_5715()) return;

            if (!CompoundControlsData.isDisplayedPower("hughie")) return;

            class_239 hit = client.field_1724.method_5745(targetedTeleportRange, context.tickDelta(), false);
            if (hit.method_17783() == class_239.class_240.field_1332) {
                class_2338 pos = ((class_3965) hit).method_17777();
                // The same clearance check as the primary input, so the outline marks a block that
                // would be sent as mode 2.
                if (client.field_1687.method_22347(pos.method_10084()) && client.field_1687.method_22347(pos.method_10086(2))) {
                    // World coordinates are shifted by the negative camera position, because the
                    // matrix stack is camera-relative.
                    class_238 box = new class_238(pos).method_989(-context.camera().method_19326().field_1352, -context.camera().method_19326().field_1351, -context.camera().method_19326().field_1350);
                    class_4588 consumer = context.consumers().getBuffer(class_1921.method_23594());
                    class_761.method_22982(context.matrixStack(), consumer, box, 1.0F, 1.0F, 1.0F, 1.0F);
                }
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(HughieNetworking.GRAB_STATE_PACKET, (client, handler, buf, responseSender) -> {
            int ownerId = buf.method_10816();
            // The target id arrives shifted up by one, so a sent 0 becomes -1 and removes the
            // entry, while a sent 8 stores target 7.
            int targetId = buf.method_10816() - 1;
            class_243 anchor = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            client.execute(() -> {
                if (targetId < 0) {
                    GRAB_STATES.remove(ownerId);
                } else {
                    GRAB_STATES.put(ownerId, new GrabVisual(targetId, anchor));
                }
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(HughieNetworking.ENERGY_PACKET, (client, handler, buf, responseSender) -> {
            float energy = buf.readFloat();
            float maximum = buf.readFloat();
            // If the packet ends after the maximum, the range falls back to 90. Energy is clamped
            // to at least 0, the maximum to at least 1 and the range to at least 0.
            float teleportRange = buf.isReadable() ? buf.readFloat() : 90.0F;
            client.execute(() -> {
                targetEnergy = Math.max(0.0F, energy);
                maximumEnergy = Math.max(1.0F, maximum);
                targetedTeleportRange = Math.max(0.0F, teleportRange);
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(HughieNetworking.TELEPORT_EFFECT_PACKET, (client, handler, buf, responseSender) -> {
            double ox = buf.readDouble();
            double oy = buf.readDouble();
            double oz = buf.readDouble();
            double dx = buf.readDouble();
            double dy = buf.readDouble();
            double dz = buf.readDouble();
            client.execute(() -> {
                // A new effect restarts the countdown at 6 even if a hang is still running.
                hangTicks = 6;
                HughieSmoothCamera.start(new class_243(ox, oy, oz), new class_243(dx, dy, dz));
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(HughieNetworking.TELEPORT_DISTORTION_PACKET, (client, handler, buf, responseSender) -> {
            int teleporterId = buf.method_10816();
            class_243 origin = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            class_243 destination = new class_243(buf.readDouble(), buf.readDouble(), buf.readDouble());
            // The effect is treated as a local view only when the teleporter id equals the local
            // player's id.
            client.execute(() -> HughieTeleportDistortion.trigger(origin, destination, client.field_1724 != null && client.field_1724.method_5628() == teleporterId));
        });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    /**
     * Returns the last received value, or 100 before any packet.
     */
    public static float resourceEnergy() {
        return targetEnergy;
    }

    public static float resourceMaximum() {
        return maximumEnergy;
    }

    public static boolean isGrabHeld(class_1297 owner) {
        return owner != null && GRAB_STATES.containsKey(owner.method_5628());
    }

    /**
     * Returns null without a world or an entry; otherwise whatever method_8469 gives for the
     * stored target id.
     */
    public static class_1297 getGrabTarget(class_1297 owner) {
        class_310 client = class_310.method_1551();
        GrabVisual visual = owner == null ? null : GRAB_STATES.get(owner.method_5628());
        return client.field_1687 != null && visual != null ? client.field_1687.method_8469(visual.targetId()) : null;
    }

    public static class_243 getGrabAnchor(class_1297 owner) {
        GrabVisual visual = owner == null ? null : GRAB_STATES.get(owner.method_5628());
        return visual == null ? null : visual.anchor();
    }

    /**
     * While the local player holds a grab, an attack becomes a mode 5 packet, and true tells the
     * caller a packet was sent.
     */
    public static boolean handleAttack() {
        class_310 client = class_310.method_1551();
        if (client.field_1724 != null && isGrabHeld(client.field_1724)) {
            sendTeleportPacket(5);
            return true;
        }
        return false;
    }

    /**
     * The mode is written as a var-int and is the packet's only content.
     */
    private static void sendTeleportPacket(int mode) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(mode);
        ClientPlayNetworking.send(HughieNetworking.TELEPORT_PACKET, buf);
    }

    /**
     * Mode 2 is followed by the block position, so the two teleport packets differ in length.
     */
    private static void sendTargetedTeleportPacket(class_2338 target) {
        class_2540 buf = PacketByteBufs.create();
        buf.method_10804(2);
        buf.method_10807(target);
        ClientPlayNetworking.send(HughieNetworking.TELEPORT_PACKET, buf);
    }

    /**
     * Restores the same values as the field initialisers and also stops the camera glide and the
     * distortion effects. The player's gravity flag is not touched.
     */
    public static void reset() {
        lastPrimary = false;
        lastSecondary = false;
        lastTertiary = false;
        lastQuaternary = false;
        GRAB_STATES.clear();
        targetEnergy = 100.0F;
        maximumEnergy = 100.0F;
        targetedTeleportRange = 90.0F;
        hangTicks = 0;
        hangHeld = false;
        lorvalin.compoundv.client.hughie.HughieSmoothCamera.reset();
        HughieTeleportDistortion.reset();
    }

    /**
     * Holds the decoded target id, never negative, and the anchor position from the packet.
     */
    @Environment(EnvType.CLIENT)
    private record GrabVisual(int targetId, class_243 anchor) {
    }
}
