/*
 * Keeps the client's copy of the intangibility ability: energy, maximum, cooldown and the local
 * player's intangible flag. Two server packets feed this state, and HUD and movement code read it
 * through static getters. The state packet updates the per-entity cache for any entity id and, for
 * the local player, also runs applyLocalState. The sync packet overwrites energy, maximum and
 * cooldown and refreshes the local player's cache entry. Each client tick counts the cooldown
 * down, clears the inside-block flag and may send a toggle request; disconnect restores every
 * default.
 */
package lorvalin.compoundv.client.intangibility;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.client.ability.AbilityPresentationRegistry;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.input.PowerKeyBindings;
import lorvalin.compoundv.intangibility.IntangibilityNetworking;
import lorvalin.compoundv.intangibility.IntangibilityStateCache;
import lorvalin.compoundv.power.ability.AbilityKey;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1297;
import net.minecraft.class_310;
import net.minecraft.class_746;

@Environment(EnvType.CLIENT)
public final class IntangibilityClient {
    private static boolean localIntangible;
    /**
     * Set only when the player turns solid while method_8587 is false for its box; keeps
     * shouldSuppressPushOut true until handleInput sees the test pass.
     */
    private static boolean materializedInsideBlock;
    /**
     * Counted down once per client tick in handleInput and overwritten by each sync packet, so
     * between syncs it is a local estimate.
     */
    private static int cooldownTicks;
    /**
     * Both energy values start at 100 and return to 100 in reset and resetHudState until a sync
     * packet replaces them.
     */
    private static double localEnergy = 100.0D;
    private static double localMaxEnergy = 100.0D;

    private IntangibilityClient() {
    }

    public static void register() {
        // Passes a method reference, so the HUD reads the ticking cooldown each time rather than a
        // value captured now.
        AbilityPresentationRegistry.registerCooldownProvider(
                AbilityKey.of(TheBoysMod.id("intangibility"), "toggle_intangibility"),
                IntangibilityClient::cooldownTicks
        );
        // Both fields are read on the receiving thread; world and cache are touched only inside
        // client.execute.
        ClientPlayNetworking.registerGlobalReceiver(IntangibilityNetworking.STATE_PACKET, (client, handler, buf, responseSender) -> {
            int entityId = buf.method_10816();
            boolean state = buf.readBoolean();
            client.execute(() -> {
                // A packet that arrives with no field_1687 is dropped, and an id method_8469
                // cannot find is ignored.
                if (client.field_1687 == null) {
                    return;
                }
                class_1297 entity = client.field_1687.method_8469(entityId);
                if (entity != null) {
                    if (state) {
                        IntangibilityStateCache.set(entity, true);
                    } else {
                        IntangibilityStateCache.set(entity, false);
                    }
                    // Only the local player's change reaches applyLocalState; other entities only
                    // get a cache entry.
                    if (entity == client.field_1724) {
                        applyLocalState(client, state);
                    }
                }
            });
        });
        // The read order must match the server's writer: float energy, float maximum, boolean
        // state, then the method_10816 int.
        ClientPlayNetworking.registerGlobalReceiver(IntangibilityNetworking.SYNC_PACKET, (client, handler, buf, responseSender) -> {
            float energy = buf.readFloat();
            float maxEnergy = buf.readFloat();
            boolean state = buf.readBoolean();
            int cooldown = buf.method_10816();
            client.execute(() -> {
                localEnergy = energy;
                localMaxEnergy = maxEnergy;
                // A negative cooldown is clamped, so -5 from the server becomes 0.
                cooldownTicks = Math.max(0, cooldown);
                applyLocalState(client, state);
                if (client.field_1724 != null) {
                    IntangibilityStateCache.set(client.field_1724, state);
                }
            });
        });
        ClientTickEvents.END_CLIENT_TICK.register(IntangibilityClient::handleInput);
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    public static double resourceEnergy() {
        return localEnergy;
    }

    public static double resourceMaximum() {
        return localMaxEnergy;
    }

    public static void resetHudState() {
        localEnergy = 100.0D;
        localMaxEnergy = 100.0D;
        localIntangible = false;
        materializedInsideBlock = false;
        cooldownTicks = 0;
        IntangibilityStateCache.clear();
    }

    public static void handleInput(class_310 client) {
        // Stops at zero; a cooldown of 3 reads 2, 1, 0 over the next three ticks and then stays 0.
        if (cooldownTicks > 0) {
            cooldownTicks--;
        }
        // Runs before the inWorld check, so the flag also clears once field_1724 or field_1687 is
        // null.
        if (materializedInsideBlock && (client.field_1724 == null || client.field_1687 == null || client.field_1687.method_8587(client.field_1724, client.field_1724.method_5829()))) {
            materializedInsideBlock = false;
        }
        boolean inWorld = client.field_1724 != null && client.method_1562() != null;
        if (!inWorld || !CompoundControlsData.isDisplayedPower("intangibility")) {
            return;
        }
        // No local state changes here; it changes only when a state or sync packet comes back.
        if (PowerKeyBindings.wasAbilityOnePressed()) {
            ClientPlayNetworking.send(IntangibilityNetworking.TOGGLE_PACKET, PacketByteBufs.create());
        }
    }

    public static boolean isLocalIntangible() {
        return localIntangible;
    }

    public static int cooldownTicks() {
        return cooldownTicks;
    }

    public static boolean isIntangible(class_1297 entity) {
        return IntangibilityStateCache.isIntangible(entity);
    }

    public static boolean shouldSuppressPushOut(class_746 player) {
        // Push-out is suppressed for any player cached as intangible, and for the local player
        // also while materializedInsideBlock holds.
        return isIntangible(player) || (player == class_310.method_1551().field_1724 && materializedInsideBlock);
    }

    /**
     * The test reads the old localIntangible before it is overwritten, so only a true-to-false
     * change can set the flag.
     */
    private static void applyLocalState(class_310 client, boolean state) {
        // Becoming solid while overlapping blocks: keep push-out suppressed until the space is clear
        if (localIntangible && !state && client.field_1724 != null && client.field_1687 != null
                && !client.field_1687.method_8587(client.field_1724, client.field_1724.method_5829())) {
            materializedInsideBlock = true;
        }
        localIntangible = state;
    }

    /**
     * Same work as resetHudState; registered on disconnect so the next connection starts at full
     * default energy with an empty cache.
     */
    public static void reset() {
        localEnergy = 100.0D;
        localMaxEnergy = 100.0D;
        localIntangible = false;
        materializedInsideBlock = false;
        cooldownTicks = 0;
        IntangibilityStateCache.clear();
    }
}
