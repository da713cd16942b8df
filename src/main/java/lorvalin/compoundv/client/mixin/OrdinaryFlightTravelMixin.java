/*
 * Takes over player travel for the local player while ordinary superflight is in its controlled
 * mode. The guard leaves vanilla travel in charge unless the entity is the client's own player,
 * passes three player-state checks, is not held by a grab and has the flight passive. Three
 * clients then report a flight visual mode, and only mode 2 from any of them takes over.
 */
package lorvalin.compoundv.client.mixin;

import lorvalin.compoundv.client.flight.FlightAscentClient;
import lorvalin.compoundv.client.jetstreak.JetstreakClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.passive.CompoundPassivesData;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.strength.GrabPositionClient;
import lorvalin.compoundv.passive.PassiveRegistry;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_1313;
import net.minecraft.class_1657;
import net.minecraft.class_243;
import net.minecraft.class_310;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

@Environment(EnvType.CLIENT)
@Mixin(class_1657.class)
public abstract class OrdinaryFlightTravelMixin {
    @Inject(method = "travel", at = @At("HEAD"), cancellable = true)
    private void compoundv$ordinarySuperflightTravel(class_243 movementInput, CallbackInfo ci) {
        class_1657 player = (class_1657) (Object) this;
        // Comparing against the client's own player field limits the override to the local player;
        // any failing check hands control back to vanilla travel.
        if (player != class_310.method_1551().field_1724
                || player.method_7325()
                || player.method_5765()
                || !player.method_31549().field_7479
                || GrabPositionClient.isHeld(player.method_5628())
                || !CompoundPassivesData.has(PassiveRegistry.FLIGHT.id())) {
            return;
        }
        // Laser vision is asked first, then Starlight, then Jetstreak; a later source is asked
        // only while the mode is not 2, so any one reporting 2 enables the override.
        int visualMode = LaserVisionClient.getFlightVisualMode(player);
        if (visualMode != 2) {
            visualMode = StarlightClient.getFlightVisualMode(player);
        }
        if (visualMode != 2) {
            visualMode = JetstreakClient.getFlightVisualMode(player);
        }
        if (visualMode != 2) {
            return;
        }

        // Move with the controlled flight velocity and skip the vanilla travel logic.
        class_243 controlled = FlightAscentClient.controlledMotion(player);
        // A null controlled motion leaves the player's existing velocity in place, and the move
        // below still applies it.
        if (controlled != null) {
            player.method_18799(controlled);
        }
        player.method_5784(class_1313.field_6308, player.method_18798());
        player.field_6017 = 0.0F;
        // Cancelling skips vanilla travel, so only the motion above is applied this tick.
        ci.cancel();
    }
}
