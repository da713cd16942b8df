/*
 * Connects the Butcher power's key input, the server and the HUD on the client. A tick handler
 * turns ability keys and movement into packets: held states go out when they change, one-shot
 * actions on each press, and movement on change or on a periodic heartbeat. While the server
 * reports the support as deployed and traversing, the same handler also sets the velocity locally.
 * Three packet receivers store the tendril counts, support flags and rip charge in static fields,
 * which the HUD getters and renderTendrilBar read.
 */
package lorvalin.compoundv.client.butcher;

import lorvalin.compoundv.butcher.ButcherNetworking;
import lorvalin.compoundv.butcher.ButcherSupportManager;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_310;
import net.minecraft.class_332;

@Environment(EnvType.CLIENT)
public final class ButcherClient {
    /**
     * Holds the last states actually sent, so ACTIVE and REEL packets go out only when a key
     * flips; lastSentReeling also gates handleMouseScroll.
     */
    private static boolean lastSentActive;
    private static boolean lastSentReeling;
    /**
     * Holds the previous tick's key states for edge detection, so release and retract fire once
     * per press rather than on every held tick.
     */
    private static boolean lastRelease;
    private static boolean lastRetract;
    /**
     * Tendril count from the server, clamped to 0..maximumTendrils; displayedTendrils eases toward
     * it while rendering.
     */
    private static float targetTendrils = 10.0F;
    private static float displayedTendrils = 10.0F;
    private static int maximumTendrils = 10;
    /**
     * Stays false until the first tendril count packet arrives, and becomes false again after
     * resetHudState; it gates the XP bar replacement and the tendril queries.
     */
    private static boolean hasTendrilState;
    private static boolean lastJump;
    private static boolean lastSneak;
    private static boolean lastSprint;
    private static float lastForward;
    private static float lastSideways;
    /**
     * Counts ticks since the last support input packet and forces a resend once it reaches 5.
     */
    private static int supportHeartbeat;
    private static boolean supportDeployed;
    private static boolean supportTraversing;
    private static boolean supportHorizontalAllowed;
    private static boolean supportVerticalAllowed;
    private static boolean controllableTendrils;
    /**
     * Rip charge in 0..1 while charging, or -1 as the no-charge sentinel.
     */
    private static float ripChargeProgress = -1.0F;

    private ButcherClient() {
    }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // With field_1724 or method_1562() null, the input and support state is cleared so
            // comparisons restart from released keys and zero movement; the tendril HUD state is
            // left alone here.
            if (client.field_1724 == null || client.method_1562() == null) {
                lastSentActive = false;
                lastSentReeling = false;
                lastRelease = false;
                lastRetract = false;
                lastSprint = false;
                lastSneak = false;
                lastJump = false;
                lastSideways = 0.0F;
                lastForward = 0.0F;
                supportHeartbeat = 0;
                supportDeployed = false;
                supportTraversing = false;
                supportHorizontalAllowed = false;
                supportVerticalAllowed = false;
                ripChargeProgress = -1.0F;
                return;
            }

            boolean active = PowerKeyBindings.isAbilityOnePressed();
            // Sent on both press and release, so the server also learns when the hold ends.
            if (active != lastSentActive) {
                class_2540 buffer = PacketByteBufs.create();
                buffer.writeBoolean(active);
                ClientPlayNetworking.send(ButcherNetworking.ACTIVE_PACKET, buffer);
                lastSentActive = active;
            }

            boolean reeling = PowerKeyBindings.isAbilityTwoPressed();
            if (reeling != lastSentReeling) {
                class_2540 buffer = PacketByteBufs.create();
                buffer.writeBoolean(reeling);
                ClientPlayNetworking.send(ButcherNetworking.REEL_PACKET, buffer);
                lastSentReeling = reeling;
            }

            boolean release = PowerKeyBindings.isAbilityThreePressed();
            // Only the rising edge sends; lastRelease updates every tick so holding the key does
            // not repeat it.
            if (release && !lastRelease) {
                ClientPlayNetworking.send(ButcherNetworking.RELEASE_PACKET, PacketByteBufs.empty());
            }
            lastRelease = release;

            // Outside the "butcher" displayed power the fourth ability key reads as not pressed
            // for retract.
            boolean retract = CompoundControlsData.isDisplayedPower("butcher")
                    && PowerKeyBindings.isAbilityFourPressed();
            if (retract && !lastRetract) {
                ClientPlayNetworking.send(ButcherNetworking.RETRACT_PACKET, PacketByteBufs.empty());
            }
            lastRetract = retract;

            // When gameplay input is disallowed, every movement value reads as released or zero.
            boolean gameplay = PowerKeyBindings.isGameplayInputAllowed();
            boolean jump = gameplay && client.field_1690.field_1903.method_1434();
            boolean sneak = gameplay && client.field_1690.field_1832.method_1434();
            boolean sprint = gameplay && (client.field_1690.field_1867.method_1434() || client.field_1724.method_5624());
            float forward = gameplay ? client.field_1724.field_3913.field_3905 : 0.0F;
            float sideways = gameplay ? client.field_1724.field_3913.field_3907 : 0.0F;
            supportHeartbeat++;
            // Floats use a 0.01 tolerance to skip tiny changes; with unchanged input the heartbeat
            // counts 1..5, and the fifth tick sends and resets it to 0.
            if (jump != lastJump
                    || sneak != lastSneak
                    || sprint != lastSprint
                    || Math.abs(forward - lastForward) > 0.01F
                    || Math.abs(sideways - lastSideways) > 0.01F
                    || supportHeartbeat >= 5) {
                class_2540 buffer = PacketByteBufs.create();
                buffer.writeBoolean(jump);
                buffer.writeBoolean(sneak);
                buffer.writeBoolean(sprint);
                buffer.writeFloat(forward);
                buffer.writeFloat(sideways);
                ClientPlayNetworking.send(ButcherNetworking.SUPPORT_INPUT_PACKET, buffer);
                supportHeartbeat = 0;
            }
            lastJump = jump;
            lastSneak = sneak;
            lastSprint = sprint;
            lastForward = forward;
            lastSideways = sideways;

            // Each axis the server disallows is zeroed, so with verticalAllowed false the desired
            // Y is dropped while X and Z are kept.
            if (supportDeployed && supportTraversing) {
                class_243 desired = ButcherSupportManager.traversalVelocity(client.field_1724.method_36454(), jump, sneak, sprint, forward, sideways);
                class_243 velocity = new class_243(
                        supportHorizontalAllowed ? desired.field_1352 : 0.0,
                        supportVerticalAllowed ? desired.field_1351 : 0.0,
                        supportHorizontalAllowed ? desired.field_1350 : 0.0);
                client.field_1724.method_18799(velocity);
                client.field_1724.field_6017 = 0.0F;
            }
        });

        ClientPlayNetworking.registerGlobalReceiver(ButcherNetworking.TENDRIL_COUNT_PACKET, (client, handler, buffer, responseSender) -> {
            // The buffer is read here in its written order, and only the assignments go through
            // client.execute, so the fields change on the client thread that the tick handler and
            // HUD read from.
            int tendrils = buffer.method_10816();
            int maximum = buffer.method_10816();
            boolean controllable = buffer.readBoolean();
            client.execute(() -> {
                // Maximum is at least 1, so renderTendrilBar never divides by zero; for example 12
                // tendrils with a maximum of 10 stores 10.0.
                maximumTendrils = Math.max(1, maximum);
                targetTendrils = Math.max(0.0F, Math.min(maximumTendrils, tendrils));
                hasTendrilState = true;
                controllableTendrils = controllable;
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ButcherNetworking.SUPPORT_STATE_PACKET, (client, handler, buffer, responseSender) -> {
            boolean deployed = buffer.readBoolean();
            boolean traversing = buffer.readBoolean();
            boolean horizontalAllowed = buffer.readBoolean();
            boolean verticalAllowed = buffer.readBoolean();
            client.execute(() -> {
                supportDeployed = deployed;
                supportTraversing = traversing;
                supportHorizontalAllowed = horizontalAllowed;
                supportVerticalAllowed = verticalAllowed;
            });
        });

        ClientPlayNetworking.registerGlobalReceiver(ButcherNetworking.RIP_STATE_PACKET, (client, handler, buffer, responseSender) -> {
            boolean active = buffer.readBoolean();
            float progress = buffer.readFloat();
            // An inactive rip stores -1 whatever its progress; an active one is clamped, so 1.3
            // becomes 1.0.
            client.execute(() -> ripChargeProgress = active ? Math.max(0.0F, Math.min(1.0F, progress)) : -1.0F);
        });

        // Same input reset as the disconnected tick branch, plus resetHudState so no stale bar or
        // charge carries into the next connection.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            lastSentActive = false;
            lastSentReeling = false;
            lastRelease = false;
            lastRetract = false;
            lastSprint = false;
            lastSneak = false;
            lastJump = false;
            lastSideways = 0.0F;
            lastForward = 0.0F;
            supportHeartbeat = 0;
            supportDeployed = false;
            supportTraversing = false;
            supportHorizontalAllowed = false;
            supportVerticalAllowed = false;
            ripChargeProgress = -1.0F;
            resetHudState();
        });
    }

    /**
     * Whether the XP bar should be replaced by the bar drawn from {@link #resourceTendrils()}.
     */
    public static boolean shouldReplaceExperienceBar() {
        return hasTendrilState;
    }

    /**
     * Returns true only when the scroll was sent as a reel distance; this needs a nonzero amount,
     * reel last sent as held, field_1755 null, and butcher or love_sausage displayed.
     */
    public static boolean handleMouseScroll(double amount) {
        if (amount == 0.0 || !lastSentReeling || class_310.method_1551().field_1755 != null) {
            return false;
        }
        if (!CompoundControlsData.isDisplayedPower("butcher")
                && !CompoundControlsData.isDisplayedPower("love_sausage")) {
            return false;
        }

        class_2540 buffer = PacketByteBufs.create();
        buffer.writeDouble(amount);
        ClientPlayNetworking.send(ButcherNetworking.REEL_DISTANCE_PACKET, buffer);
        return true;
    }

    public static float resourceTendrils() {
        return targetTendrils;
    }

    public static int resourceMaximum() {
        return maximumTendrils;
    }

    /**
     * {@code true} when the server has reported tendrils that can be controlled.
     */
    public static boolean hasControllableTendrils() {
        return hasTendrilState && controllableTendrils;
    }

    /**
     * True once state exists and tendrils are controllable, fewer than the maximum remain, or the
     * support is deployed; 7 of 10 alone gives true.
     */
    public static boolean hasDeployedTendrils() {
        return hasTendrilState && (controllableTendrils || targetTendrils < maximumTendrils || supportDeployed);
    }

    public static float chargeHudProgress() {
        return ripChargeProgress;
    }

    /**
     * Applies smoothstep p*p*(3-2p) and shrinks the scale by up to 18%: p=0.5 gives 0.91, p=1
     * gives 0.82, and no charge gives 1.0.
     */
    public static float ripFovScale() {
        if (ripChargeProgress < 0.0F) {
            return 1.0F;
        }

        float smooth = ripChargeProgress * ripChargeProgress * (3.0F - 2.0F * ripChargeProgress);
        return 1.0F - smooth * 0.18F;
    }

    public static void resetHudState() {
        targetTendrils = 10.0F;
        displayedTendrils = 10.0F;
        maximumTendrils = 10;
        hasTendrilState = false;
        controllableTendrils = false;
        ripChargeProgress = -1.0F;
    }

    public static void renderTendrilBar(class_332 context, int x) {
        // Each call closes 18% of the gap, so going from 10 toward 4 gives 8.92; within 0.05 it
        // snaps so the value settles exactly.
        displayedTendrils += (targetTendrils - displayedTendrils) * 0.18F;
        if (Math.abs(displayedTendrils - targetTendrils) < 0.05F) {
            displayedTendrils = targetTendrils;
        }

        int y = context.method_51443() - 29;
        int width = 182;
        // The fill is the displayed share of 182 pixels, so 5 of 10 gives 91.
        int fillWidth = Math.max(0, Math.min(width, Math.round(width * displayedTendrils / maximumTendrils)));

        context.method_25294(x, y, x + width, y + 5, 0xAA160D08);
        context.method_25294(x + 1, y + 1, x + width - 1, y + 4, 0xAA2A160D);
        if (fillWidth > 0) {
            context.method_25294(x, y, x + fillWidth, y + 5, 0xFF7A3F22);
            context.method_25294(x, y, x + fillWidth, y + 1, 0xFFC07A45);
        }

        // Draws one divider per boundary, so a maximum of 10 draws 9, the first at x + round(18.2)
        // = x + 18.
        for (int index = 1; index < maximumTendrils; index++) {
            int segmentX = x + Math.round((float) (width * index) / maximumTendrils);
            context.method_25294(segmentX, y, segmentX + 1, y + 5, 0xCC120905);
        }

        // Shows the rounded target rather than the eased value, so the number jumps at once while
        // the fill animates.
        context.method_25300(
                class_310.method_1551().field_1772,
                Integer.toString(Math.round(targetTendrils)),
                context.method_51421() / 2,
                y - 9,
                0xE8B47A);
    }
}
