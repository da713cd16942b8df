package lorvalin.compoundv.customization;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.granite.GraniteBlastConfig;
import lorvalin.compoundv.heatvision.HeatVisionAccess;
import lorvalin.compoundv.laser.LaserColor;
import lorvalin.compoundv.laser.LaserConfig;
import lorvalin.compoundv.ohfather.FatherSpeechConfig;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PlayerPowerData;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.PowerRegistry;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Packets for the fixed customizations kept in PlayerPowerData: the laser and granite beam
 * colours, the laser eye placement and Oh Father's speech phrases. Every change is answered with
 * a snapshot, which is also sent with each active power update.
 */
public final class CompoundCustomizationNetworking {
    public static final class_2960 REQUEST_PACKET = TheBoysMod.id("compound_customization_request");
    public static final class_2960 UPDATE_BEAM_PACKET = TheBoysMod.id("compound_customization_update_beam");
    public static final class_2960 PHRASE_PACKET = TheBoysMod.id("compound_customization_phrase");
    public static final class_2960 SNAPSHOT_PACKET = TheBoysMod.id("compound_customization_snapshot");

    /** Phrase actions, as the controls screen writes them. */
    private static final int PHRASE_ADD = 0;
    private static final int PHRASE_REPLACE = 1;
    private static final int PHRASE_REMOVE = 2;
    private static final int PHRASE_CLEAR = 3;
    /** The client reads at most this many phrases. */
    private static final int MAX_SNAPSHOT_PHRASES = 256;

    private CompoundCustomizationNetworking() {
    }

    public static void registerServerReceivers() {
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_PACKET, (server, player, handler, buffer, responseSender) ->
                server.execute(() -> sendSnapshot(player)));
        // Layout: power id, int rgb, double eye offset, double eye separation, reset flag.
        ServerPlayNetworking.registerGlobalReceiver(UPDATE_BEAM_PACKET, (server, player, handler, buffer, responseSender) -> {
            class_2960 powerId = buffer.method_10810();
            int rgb = buffer.readInt();
            double vertical = buffer.readDouble();
            double separation = buffer.readDouble();
            boolean reset = buffer.readBoolean();
            server.execute(() -> {
                updateBeam(PowerManager.getData(player), powerId, rgb, vertical, separation, reset);
                sendSnapshot(player);
            });
        });
        // Layout: action byte, original phrase, new phrase (each at most 180 characters).
        ServerPlayNetworking.registerGlobalReceiver(PHRASE_PACKET, (server, player, handler, buffer, responseSender) -> {
            int action = buffer.readByte();
            String original = buffer.method_10800(PlayerPowerData.MAX_FATHER_SPEECH_PHRASE_LENGTH);
            String value = buffer.method_10800(PlayerPowerData.MAX_FATHER_SPEECH_PHRASE_LENGTH);
            server.execute(() -> {
                PlayerPowerData data = PowerManager.getData(player);
                switch (action) {
                    case PHRASE_ADD -> data.addFatherSpeechPhrase(value);
                    case PHRASE_REPLACE -> data.replaceFatherSpeechPhrase(original, value);
                    case PHRASE_REMOVE -> data.removeFatherSpeechPhrase(original);
                    case PHRASE_CLEAR -> data.clearFatherSpeechPhrases();
                    default -> {
                    }
                }
                sendSnapshot(player);
            });
        });
    }

    /**
     * Granite Blast keeps its own colour. Laser Eyes and Heat Vision share the laser colour and the
     * eye placement, and their reset clears both. Other powers change nothing.
     */
    private static void updateBeam(PlayerPowerData data, class_2960 powerId, int rgb, double vertical,
                                   double separation, boolean reset) {
        if (PowerRegistry.samePower(powerId, ModPowers.GRANITE_BLAST.getId())) {
            if (reset) {
                data.resetGraniteColor();
            } else {
                data.setGraniteColorRgb(rgb);
            }
        } else if (PowerRegistry.samePower(powerId, ModPowers.LASER_EYES.getId())
                || PowerRegistry.samePower(powerId, ModPowers.HEAT_VISION.getId())) {
            if (reset) {
                data.resetLaserColor();
                data.resetLaserEyeProfile();
            } else {
                data.setLaserColorRgb(rgb);
                data.setLaserEyeVerticalOffset(vertical);
                data.setLaserEyeSeparation(separation);
            }
        }
    }

    /**
     * Layout: int laser rgb, int granite rgb, double eye offset, double eye separation, the laser
     * colour, granite colour and eye placement override flags, the speech-enabled flag, then a
     * varint count and the phrases. Colours without an override are the ones the beams would use.
     */
    public static void sendSnapshot(class_3222 player) {
        // Players without a connection get no packet.
        if (player == null || player.field_13987 == null) {
            return;
        }
        PlayerPowerData data = PowerManager.getData(player);
        int laserFallback = HeatVisionAccess.defaultColorRgb(player, LaserColor.fromName(LaserConfig.current().beamColor).rgb());
        int graniteFallback = LaserColor.fromName(GraniteBlastConfig.current().beamColor).rgb();
        class_2540 buffer = PacketByteBufs.create();
        buffer.writeInt(BeamCustomization.clampRgb(data.getLaserColorRgb(laserFallback)));
        buffer.writeInt(BeamCustomization.clampRgb(data.getGraniteColorRgb(graniteFallback)));
        buffer.writeDouble(data.getLaserEyeVerticalOffset());
        buffer.writeDouble(data.getLaserEyeSeparation());
        buffer.writeBoolean(data.hasLaserColorOverride());
        buffer.writeBoolean(data.hasGraniteColorOverride());
        buffer.writeBoolean(data.hasLaserEyeVerticalOverride() || data.hasLaserEyeSeparationOverride());
        buffer.writeBoolean(FatherSpeechConfig.current().useSpeechCustomMessages);
        int count = Math.min(MAX_SNAPSHOT_PHRASES, data.getFatherSpeechPhrases().size());
        buffer.method_10804(count);
        data.getFatherSpeechPhrases().stream().limit(count)
                .forEach(phrase -> buffer.method_10788(phrase, PlayerPowerData.MAX_FATHER_SPEECH_PHRASE_LENGTH));
        ServerPlayNetworking.send(player, SNAPSHOT_PACKET, buffer);
    }
}
