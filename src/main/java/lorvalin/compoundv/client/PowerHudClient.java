/*
 * Decodes three server packets for the power HUD and queues their effects on the client thread. A
 * reset packet clears the HUD state of fourteen power clients. A notice packet passes a type and
 * an amount to ImmunoblockerHud. The active-power packet is read field by field in a fixed order,
 * with a default for each field that is absent, and the results go to
 * CompoundControlsData.setActivePower.
 */
package lorvalin.compoundv.client;

import lorvalin.compoundv.client.blood.BloodManipulationClient;
import lorvalin.compoundv.client.butcher.ButcherClient;
import lorvalin.compoundv.client.controls.CompoundControlsData;
import lorvalin.compoundv.client.granite.GraniteBlastClient;
import lorvalin.compoundv.client.harper.HarperClient;
import lorvalin.compoundv.client.hud.ImmunoblockerHud;
import lorvalin.compoundv.client.intangibility.IntangibilityClient;
import lorvalin.compoundv.client.jetstreak.JetstreakClient;
import lorvalin.compoundv.client.kimiko.KimikoClient;
import lorvalin.compoundv.client.laser.LaserVisionClient;
import lorvalin.compoundv.client.necromancer.NecromancerClient;
import lorvalin.compoundv.client.ohfather.OhFatherClient;
import lorvalin.compoundv.client.speed.SuperSpeedClient;
import lorvalin.compoundv.client.starlight.StarlightClient;
import lorvalin.compoundv.client.stormfront.StormfrontClient;
import lorvalin.compoundv.client.translucent.TranslucentClient;
import lorvalin.compoundv.power.PowerHudNetworking;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public final class PowerHudClient {
  private PowerHudClient() {}

  /**
   * Each receiver reads its whole payload inside the handler, then calls client.execute with a
   * task that captures only the decoded values, never the buffer.
   */
  public static void register() {
    // The reset packet has no payload, so this handler reads nothing and only queues resetBars.
    ClientPlayNetworking.registerGlobalReceiver(
        PowerHudNetworking.RESET_BARS_PACKET,
        (client, handler, buffer, responseSender) ->
            client.execute(PowerHudClient::resetBars));
    ClientPlayNetworking.registerGlobalReceiver(
        PowerHudNetworking.IMMUNOBLOCKER_NOTICE_PACKET,
        (client, handler, buffer, responseSender) -> {
          // Both values are read before client.execute, so the queued task holds a plain int and
          // double.
          int type = buffer.method_10816();
          double amount = buffer.readDouble();
          client.execute(() -> ImmunoblockerHud.showNotice(type, amount));
        });
    ClientPlayNetworking.registerGlobalReceiver(
        PowerHudNetworking.ACTIVE_POWER_PACKET,
        (client, handler, buffer, responseSender) -> {
          // Fields after the power id may be absent; missing ones fall back to defaults.
          boolean hasPower = buffer.readBoolean();
          // When the flag is false, no identifier bytes are consumed and powerId stays null, so
          // the next read starts at the tick count.
          class_2960 powerId = hasPower ? buffer.method_10810() : null;
          // Int fields need only one remaining byte to be read, but each double field first checks
          // for a full Double.BYTES (8); with 3 bytes left, a double takes its default instead of
          // reading past the end.
          int temporaryPowerTicks = buffer.isReadable() ? buffer.method_10816() : 0;
          // This default depends on the power flag: a packet that ends after the tick count gives
          // 100.0 when a power is present and 0.0 when none is.
          double vAmount = buffer.readableBytes() >= Double.BYTES ? buffer.readDouble() : (hasPower ? 100.0 : 0.0);
          double vToxicity = buffer.readableBytes() >= Double.BYTES ? buffer.readDouble() : 0.0;
          // A missing permanent value copies vToxicity, so a packet that stops after vToxicity
          // 40.0 yields permanentToxicity 40.0 and temporaryToxicity 0.0.
          double permanentToxicity = buffer.readableBytes() >= Double.BYTES ? buffer.readDouble() : vToxicity;
          double temporaryToxicity = buffer.readableBytes() >= Double.BYTES ? buffer.readDouble() : 0.0;
          int temporaryToxicityTicks = buffer.isReadable() ? buffer.method_10816() : 0;
          // When the packet stops before them, the five thresholds default to 30, 50, 70, 90 and
          // 100.
          double weakenedAt = buffer.readableBytes() >= Double.BYTES ? buffer.readDouble() : 30.0;
          double disabledAt = buffer.readableBytes() >= Double.BYTES ? buffer.readDouble() : 50.0;
          double abilityPenaltyAt = buffer.readableBytes() >= Double.BYTES ? buffer.readDouble() : 70.0;
          double severePenaltyAt = buffer.readableBytes() >= Double.BYTES ? buffer.readDouble() : 90.0;
          double lethalAt = buffer.readableBytes() >= Double.BYTES ? buffer.readDouble() : 100.0;
          // With no bytes left, the expression is true without reading anything, so an absent flag
          // shows the bar.
          boolean showVAmountBar = !buffer.isReadable() || buffer.readBoolean();
          boolean showVToxicityBar = !buffer.isReadable() || buffer.readBoolean();
          double immunoblockedToxicity = buffer.readableBytes() >= Double.BYTES ? buffer.readDouble() : 0.0;
          double immunoblockedPermanent =
              buffer.readableBytes() >= Double.BYTES ? buffer.readDouble() : immunoblockedToxicity;
          double immunoblockedTemporary = buffer.readableBytes() >= Double.BYTES ? buffer.readDouble() : 0.0;
          int immunoblockerProtectionTicks = buffer.isReadable() ? buffer.method_10816() : 0;
          // This flag uses && rather than the || of the bar flags, so an absent value means false.
          boolean immunoblockerReturning = buffer.isReadable() && buffer.readBoolean();
          double permanentVAmount = buffer.readableBytes() >= Double.BYTES ? buffer.readDouble() : vAmount;
          int temporaryVSupplementTicks = buffer.isReadable() ? buffer.method_10816() : 0;
          boolean permanentlyEmpowered = buffer.isReadable() && buffer.readBoolean();
          int empoweredTicks = buffer.isReadable() ? buffer.method_10816() : 0;
          int empoweredAdminTier = buffer.isReadable() ? buffer.method_10816() : 0;
          // The arguments follow the read order exactly; because each read consumes the bytes the
          // next one expects, any change to the layout must change the reads above and this call
          // together.
          client.execute(() -> CompoundControlsData.setActivePower(powerId, temporaryPowerTicks, vAmount, vToxicity,
              permanentToxicity, temporaryToxicity, temporaryToxicityTicks, weakenedAt, disabledAt,
              abilityPenaltyAt, severePenaltyAt, lethalAt, showVAmountBar, showVToxicityBar,
              immunoblockedToxicity, immunoblockedPermanent, immunoblockedTemporary, immunoblockerProtectionTicks,
              immunoblockerReturning, permanentVAmount, temporaryVSupplementTicks, permanentlyEmpowered,
              empoweredTicks, empoweredAdminTier));
        });
  }

  /**
   * Runs only inside the reset receiver's queued task; HarperClient is cleared through reset(),
   * while the other thirteen use resetHudState().
   */
  private static void resetBars() {
    GraniteBlastClient.resetHudState();
    LaserVisionClient.resetHudState();
    OhFatherClient.resetHudState();
    SuperSpeedClient.resetHudState();
    StormfrontClient.resetHudState();
    StarlightClient.resetHudState();
    ButcherClient.resetHudState();
    TranslucentClient.resetHudState();
    KimikoClient.resetHudState();
    JetstreakClient.resetHudState();
    NecromancerClient.resetHudState();
    HarperClient.reset();
    BloodManipulationClient.resetHudState();
    IntangibilityClient.resetHudState();
  }

}
