/*
 * Holds the client's copy of beam colour, eye offset and speech settings and exchanges it with the
 * server. register installs a receiver for snapshot packets and a disconnect hook. request asks
 * the server for a snapshot, and the send methods push edits, each only when the server accepts
 * that channel. Incoming snapshots replace every field on the client thread and refresh an open
 * CompoundControlsScreen. The preview setters change values locally until the next snapshot or
 * disconnect overwrites them.
 */
package lorvalin.compoundv.client.controls;

import lorvalin.compoundv.customization.BeamCustomization;
import lorvalin.compoundv.customization.CompoundCustomizationNetworking;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public final class CompoundCustomizationClient {
    /**
     * These defaults apply until the first snapshot arrives, and reset restores the same values.
     */
    private static int laserRgb = 0xFF0000;
    private static int graniteRgb = 0x55FFFF;
    private static double eyeVertical = -0.06;
    private static double eyeSeparation = 0.18;
    private static boolean speechEnabled = true;
    private static List<String> phrases = List.of();

    private CompoundCustomizationClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(CompoundCustomizationNetworking.SNAPSHOT_PACKET,
                (client, handler, buffer, sender) -> {
                    // Fields must be read in exactly this order and with these types to match the
                    // snapshot layout. The handler defers its work to client.execute, so values
                    // are read into locals here and applied later.
                    int laser = buffer.readInt();
                    int granite = buffer.readInt();
                    double vertical = buffer.readDouble();
                    double separation = buffer.readDouble();
                    // Three flags in the snapshot are not used on the client.
                    buffer.readBoolean();
                    buffer.readBoolean();
                    buffer.readBoolean();
                    boolean enabled = buffer.readBoolean();
                    // At most 256 phrases are taken, each read with a bound of 180, the same bound
                    // the sender uses.
                    int count = Math.min(256, buffer.method_10816());
                    List<String> received = new ArrayList<>(count);
                    for (int i = 0; i < count; i++) {
                        received.add(buffer.method_10800(180));
                    }
                    // Values are clamped again on the client thread, so the stored fields stay
                    // within the clamp ranges whatever the snapshot carried. The phrase list is
                    // kept as an immutable copy.
                    client.execute(() -> {
                        laserRgb = BeamCustomization.clampRgb(laser);
                        graniteRgb = BeamCustomization.clampRgb(granite);
                        eyeVertical = BeamCustomization.clampVerticalOffset(vertical);
                        eyeSeparation = BeamCustomization.clampEyeSeparation(separation);
                        speechEnabled = enabled;
                        phrases = List.copyOf(received);
                        // Lets an open controls screen re-read the new values; other screens are
                        // left alone.
                        if (client.field_1755 instanceof CompoundControlsScreen screen) {
                            screen.onCustomizationSnapshot();
                        }
                    });
                });
        // Clearing on disconnect keeps one server's settings from showing on the next.
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> reset());
    }

    public static void request() {
        // Sends nothing when the server has not registered the request channel.
        if (ClientPlayNetworking.canSend(CompoundCustomizationNetworking.REQUEST_PACKET)) {
            ClientPlayNetworking.send(CompoundCustomizationNetworking.REQUEST_PACKET, PacketByteBufs.empty());
        }
    }

    /**
     * Values are clamped before sending, and a null power or an unaccepted channel sends nothing.
     * The reset flag is passed through as given.
     */
    public static void sendBeam(class_2960 power, int rgb, double vertical, double separation, boolean reset) {
        if (power == null || !ClientPlayNetworking.canSend(CompoundCustomizationNetworking.UPDATE_BEAM_PACKET)) {
            return;
        }
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10812(power);
        buffer.writeInt(BeamCustomization.clampRgb(rgb));
        buffer.writeDouble(BeamCustomization.clampVerticalOffset(vertical));
        buffer.writeDouble(BeamCustomization.clampEyeSeparation(separation));
        buffer.writeBoolean(reset);
        ClientPlayNetworking.send(CompoundCustomizationNetworking.UPDATE_BEAM_PACKET, buffer);
    }

    public static void sendPhrase(int action, String original, String value) {
        if (!ClientPlayNetworking.canSend(CompoundCustomizationNetworking.PHRASE_PACKET)) {
            return;
        }
        class_2540 buffer = PacketByteBufs.create();
        // Only the low eight bits of action are written. Null strings are sent as empty strings,
        // each limited to 180.
        buffer.writeByte(action);
        buffer.method_10788(original == null ? "" : original, 180);
        buffer.method_10788(value == null ? "" : value, 180);
        ClientPlayNetworking.send(CompoundCustomizationNetworking.PHRASE_PACKET, buffer);
    }

    public static int laserRgb() {
        return laserRgb;
    }

    public static int graniteRgb() {
        return graniteRgb;
    }

    public static double eyeVertical() {
        return eyeVertical;
    }

    public static double eyeSeparation() {
        return eyeSeparation;
    }

    public static boolean speechEnabled() {
        return speechEnabled;
    }

    /**
     * Returns the stored immutable list, so callers cannot change it.
     */
    public static List<String> phrases() {
        return phrases;
    }

    /**
     * The preview setters clamp like the snapshot handler but send nothing to the server, and the
     * next snapshot replaces them.
     */
    public static void previewLaserRgb(int rgb) {
        laserRgb = BeamCustomization.clampRgb(rgb);
    }

    public static void previewGraniteRgb(int rgb) {
        graniteRgb = BeamCustomization.clampRgb(rgb);
    }

    public static void previewEyeVertical(double value) {
        eyeVertical = BeamCustomization.clampVerticalOffset(value);
    }

    public static void previewEyeSeparation(double value) {
        eyeSeparation = BeamCustomization.clampEyeSeparation(value);
    }

    private static void reset() {
        laserRgb = 0xFF0000;
        graniteRgb = 0x55FFFF;
        eyeVertical = -0.06;
        eyeSeparation = 0.18;
        speechEnabled = true;
        phrases = List.of();
    }
}
