/*
 * Drives the customization round trip through the test host: client-side calls or hand-built
 * packets go to the server, the host is ticked so the server applies and sanitizes them on the
 * player's data, and the snapshot sent back updates the client-side state the assertions read.
 * Both sides are checked for Super Speed's preset choice, Laser Eyes' colour and eye placement,
 * and a speech phrase. After each test the changed settings are reset on the server and a fresh
 * snapshot is pushed, so no override leaks into the next test.
 */
package lorvalin.compoundv.customization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.client.controls.CompoundCustomizationClient;
import lorvalin.compoundv.client.controls.RegisteredCustomizationClient;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.speed.ATrainCustomizations;

import java.util.List;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Customization changes sent by the controls screen's client code, answered by the server's snapshots. */
class CustomizationNetworkingTest {
    /**
     * One host is shared by the whole class, and its single player carries state from test to
     * test, which is why the reset below is needed.
     */
    private static final Host HOST = TestHost.get();
    private static final class_2960 SPEED = ModPowers.SUPER_SPEED.getId();
    private static final class_2960 LASER = ModPowers.LASER_EYES.getId();
    private static final CustomizationValue SANDEVISTAN = CustomizationValue.ofChoice(ATrainCustomizations.SANDEVISTAN_ID);

    @AfterEach
    void resetPlayer() {
        // The resets act on the server-side data only; the client learns of them from the snapshot
        // sent next.
        PlayerPowerData data = PowerManager.getData(HOST.player());
        data.getCustomizations().resetPower(SPEED);
        data.resetLaserColor();
        data.resetLaserEyeProfile();
        data.clearFatherSpeechPhrases();
        CompoundCustomizationNetworking.sendSnapshot(HOST.player());
        // One tick lets the snapshot reach the client before the next test reads it.
        HOST.tick(1);
    }

    @Test
    void registeredOptionReachesThePlayerAndComesBackInTheSnapshot() {
        // choose ticks twice, enough for the update to reach the server and the snapshot to come
        // back.
        choose(SANDEVISTAN);

        assertEquals(ATrainCustomizations.Preset.SANDEVISTAN, ATrainCustomizations.selectedPreset(HOST.player()));
        // The option has no live preview, so it shows the server-confirmed value, which only a snapshot moves.
        assertEquals(SANDEVISTAN, RegisteredCustomizationClient.previewValue(SPEED, ATrainCustomizations.VISUALS, ATrainCustomizations.PRESET));
        // The client's overridden flag also comes from the snapshot, not from the local draft.
        assertTrue(RegisteredCustomizationClient.isOverridden(SPEED, ATrainCustomizations.VISUALS, ATrainCustomizations.PRESET));
    }

    @Test
    void resetFromTheClientClearsTheOverride() {
        choose(SANDEVISTAN);
        // resetOption sends a reset request; the two ticks cover the request and the snapshot
        // answering it.
        RegisteredCustomizationClient.resetOption(SPEED, ATrainCustomizations.VISUALS, ATrainCustomizations.PRESET);
        HOST.tick(2);

        // Checked on both sides: the server's stored override and the client's copy of it.
        assertFalse(PowerManager.getData(HOST.player()).getCustomizations().isOverridden(SPEED, ATrainCustomizations.VISUALS, ATrainCustomizations.PRESET));
        assertFalse(RegisteredCustomizationClient.isOverridden(SPEED, ATrainCustomizations.VISUALS, ATrainCustomizations.PRESET));
    }

    @Test
    void unknownChoiceFromTheClientIsSanitizedToTheDefault() {
        choose(SANDEVISTAN);
        // Built by hand in the order the server reads an update: power id, group id, option id,
        // then the codec-framed value, so a choice outside the option's list can be sent.
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10812(SPEED);
        buffer.method_10812(ATrainCustomizations.VISUALS);
        buffer.method_10812(ATrainCustomizations.PRESET);
        CustomizationValueCodec.write(buffer, CustomizationValue.ofChoice("warp"));
        ClientPlayNetworking.send(CustomizationFoundationNetworking.UPDATE_PACKET, buffer);
        HOST.tick(2);

        // The server does not store the unknown choice; it drops the earlier override too, so the
        // preset falls back to DEFAULT on both sides.
        assertFalse(PowerManager.getData(HOST.player()).getCustomizations().isOverridden(SPEED, ATrainCustomizations.VISUALS, ATrainCustomizations.PRESET));
        assertEquals(ATrainCustomizations.Preset.DEFAULT, ATrainCustomizations.selectedPreset(HOST.player()));
        assertEquals(CustomizationValue.ofChoice(ATrainCustomizations.DEFAULT_ID),
                RegisteredCustomizationClient.previewValue(SPEED, ATrainCustomizations.VISUALS, ATrainCustomizations.PRESET));
        assertFalse(RegisteredCustomizationClient.isOverridden(SPEED, ATrainCustomizations.VISUALS, ATrainCustomizations.PRESET));
    }

    @Test
    void beamChangeReachesThePlayerAndComesBackInTheSnapshot() {
        // The colour carries a top byte of 0x80; the assertions expect 0x123456 on server and
        // client, so only the low 24 bits survive.
        CompoundCustomizationClient.sendBeam(LASER, 0x80123456, 0.1, 0.25, false);
        HOST.tick(2);

        PlayerPowerData data = PowerManager.getData(HOST.player());
        assertEquals(0x123456, data.getLaserColorRgb(0));
        assertEquals(0.1, data.getLaserEyeVerticalOffset(), 1e-9);
        assertEquals(0.25, data.getLaserEyeSeparation(), 1e-9);
        assertEquals(0x123456, CompoundCustomizationClient.laserRgb());
        assertEquals(0.1, CompoundCustomizationClient.eyeVertical(), 1e-9);
        assertEquals(0.25, CompoundCustomizationClient.eyeSeparation(), 1e-9);
    }

    @Test
    void beamPlacementOutsideTheFaceIsClampedByTheServer() {
        // Fields in the order the beam packet is read: power id, colour, vertical offset,
        // separation, then the boolean flag.
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10812(LASER);
        buffer.writeInt(0x00FF00);
        buffer.writeDouble(5.0);
        buffer.writeDouble(Double.NaN);
        buffer.writeBoolean(false);
        ClientPlayNetworking.send(CompoundCustomizationNetworking.UPDATE_BEAM_PACKET, buffer);
        HOST.tick(2);

        PlayerPowerData data = PowerManager.getData(HOST.player());
        // 5.0 is held to the top bound 0.1275, the same limit CustomizationRulesTest uses; the NaN
        // separation becomes 0.18 rather than a bound.
        assertEquals(0.1275, data.getLaserEyeVerticalOffset(), 1e-9);
        assertEquals(0.18, data.getLaserEyeSeparation(), 1e-9);
        // The client sees the clamped value, not the 5.0 it sent, because its state comes from the
        // snapshot.
        assertEquals(0.1275, CompoundCustomizationClient.eyeVertical(), 1e-9);
    }

    @Test
    void speechPhraseReachesThePlayerAndComesBackInTheSnapshot() {
        // Slot 0 is given the new phrase.
        CompoundCustomizationClient.sendPhrase(0, "", "Kneel before the sea");
        HOST.tick(2);

        assertTrue(PowerManager.getData(HOST.player()).getFatherSpeechPhrases().contains("Kneel before the sea"));
        // The client's list holds exactly this one phrase because the reset after the previous
        // test cleared the others.
        assertEquals(List.of("Kneel before the sea"), CompoundCustomizationClient.phrases());
    }

    /** As the controls screen does: a draft, then the commit that sends it. */
    private static void choose(CustomizationValue value) {
        // preview only drafts the value on the client; commit sends it, which is why the draft
        // must come first.
        RegisteredCustomizationClient.preview(SPEED, ATrainCustomizations.VISUALS, ATrainCustomizations.PRESET, value);
        RegisteredCustomizationClient.commit(SPEED, ATrainCustomizations.VISUALS, ATrainCustomizations.PRESET);
        HOST.tick(2);
    }
}
