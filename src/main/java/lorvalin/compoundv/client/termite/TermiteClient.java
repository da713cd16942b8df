/*
 * Handles client input and cached energy for the termite and little_cricket powers. register hooks
 * a tick handler that turns ability key presses into toggle packets, a disconnect handler that
 * resets the cached energy, and a receiver that stores the energy and maximum sent by the server.
 * handleMouseScroll is called from elsewhere with the scroll amount. While size_control is held,
 * it turns the player's target scale into a percent, steps it and sends a size request.
 */
package lorvalin.compoundv.client.termite;

import lorvalin.compoundv.client.controls.AbilityInputRouter;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.hud.ChargeProgressHud;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.littlecricket.LittleCricketConfig;
import lorvalin.compoundv.littlecricket.LittleCricketManager;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.termite.TermiteConfig;
import lorvalin.compoundv.termite.TermiteManager;
import lorvalin.compoundv.termite.TermiteNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_310;

@Environment(EnvType.CLIENT)
public final class TermiteClient {
    /**
     * Default to 100 until the first energy packet and again after a disconnect.
     */
    private static float resourceEnergy = 100.0F;
    private static float resourceMaximum = 100.0F;

    private TermiteClient() { }

    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(TermiteClient::tickInput);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> resetResource());
        ClientPlayNetworking.registerGlobalReceiver(TermiteNetworking.ENERGY_PACKET, (client, handler, buffer, responseSender) -> {
            float energy = buffer.readFloat();
            float maximum = buffer.readFloat();
            client.execute(() -> {
                // Energy is clamped to at least 0 and maximum to at least 1, so dividing by the
                // maximum never divides by zero.
                resourceEnergy = Math.max(0.0F, energy);
                resourceMaximum = Math.max(1.0F, maximum);
            });
        });
    }

    public static float resourceEnergy() { return resourceEnergy; }
    public static float resourceMaximum() { return resourceMaximum; }

    private static void resetResource() {
        resourceEnergy = 100.0F;
        resourceMaximum = 100.0F;
    }

    private static void tickInput(class_310 client) {
        boolean littleCricket = CompoundControlsData.isDisplayedPower("little_cricket");
        boolean correctPower = CompoundControlsData.isDisplayedPower("termite") || littleCricket;
        // Key handling needs a player, a connection, field_1755 to be null and a displayed power
        // of termite or little_cricket.
        if (client.field_1724 == null || client.method_1562() == null
                || client.field_1755 != null || !correctPower) return;

        // Ability two toggles instant shrink for both powers; ability three toggles instant growth
        // only for little_cricket.
        if (PowerKeyBindings.wasAbilityTwoPressed()) {
            ClientPlayNetworking.send(TermiteNetworking.INSTANT_SHRINK_TOGGLE, PacketByteBufs.empty());
        }
        if (littleCricket && PowerKeyBindings.wasAbilityThreePressed()) {
            ClientPlayNetworking.send(TermiteNetworking.INSTANT_GROWTH_TOGGLE, PacketByteBufs.empty());
        }
    }

    public static boolean handleMouseScroll(double vertical) {
        class_310 client = class_310.method_1551();
        // Returning false leaves the scroll unhandled; any true return consumes it, even when the
        // size does not change.
        if (vertical == 0.0 || client.field_1724 == null || client.method_1562() == null
                || client.field_1755 != null
                || (!CompoundControlsData.isDisplayedPower("termite")
                    && !CompoundControlsData.isDisplayedPower("little_cricket"))
                || !AbilityInputRouter.isPhysicallyPressed("size_control")) return false;

        // Example: a target scale of 0.25 becomes 25.
        int currentPercent = Math.round(EntitySizeManager.state(client.field_1724).targetScale() * 100.0F);
        boolean littleCricket = CompoundControlsData.isDisplayedPower("little_cricket");
        boolean activelyEmpowered = CompoundControlsData.isEmpowered()
                && CompoundControlsData.isActivePower(
                littleCricket ? "little_cricket" : "termite");
        // The floor is 10 percent unless the displayed power is also active and empowered; then it
        // comes from that power's configured empowered minimum.
        int minimumPercent = activelyEmpowered
                ? Math.round((float)(littleCricket
                        ? LittleCricketConfig.current().empoweredMinimumScale
                        : TermiteConfig.current().empoweredMinimumScale)
                        * 100.0F) : 10;
        // Only the little_cricket path uses this maximum; termite's nextPercent takes no upper
        // bound.
        int maximumPercent = activelyEmpowered
                ? Math.round((float)LittleCricketConfig.current().empoweredMaximumScale
                        * 100.0F) : 500;
        // Scrolling down, a negative vertical, is passed as true.
        int nextPercent = littleCricket
                ? LittleCricketManager.nextPercent(
                        currentPercent, vertical < 0.0,
                        minimumPercent, maximumPercent)
                : TermiteManager.nextPercent(currentPercent, vertical < 0.0, minimumPercent);
        // No request is sent when the step leaves the percent unchanged.
        if (nextPercent == currentPercent) return true;

        class_2540 buffer = PacketByteBufs.create();
        // The payload is just the new percent as an integer.
        buffer.method_10804(nextPercent);
        ClientPlayNetworking.send(TermiteNetworking.SIZE_REQUEST, buffer);
        ChargeProgressHud.notifyAdjustment();
        return true;
    }
}
