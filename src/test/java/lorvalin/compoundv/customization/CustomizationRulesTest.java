/*
 * Checks, without ticking the host, the value codec's framing on a packet buffer and
 * BeamCustomization's colour parsing and eye-placement limits. The framing test shows each value
 * is a type name, a length and that many payload bytes, so a reader can skip a type it does not
 * know and stay aligned.
 */
package lorvalin.compoundv.customization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import org.junit.jupiter.api.Test;

/** The codec's framing and the beam limits the server, the screen and the renderers share. */
class CustomizationRulesTest {
    @Test
    void unknownTypeReadsAsNullAndTheNextValueStillReads() {
        class_2540 buffer = PacketByteBufs.create();
        // A type name the codec does not know, followed by a length of 3 and exactly three payload
        // bytes.
        buffer.method_10788("HOLOGRAM", 32);
        buffer.method_10804(3);
        buffer.writeBytes(new byte[] {7, 8, 9});
        CustomizationValue list = CustomizationValue.ofStringList(List.of("a", "bc"));
        CustomizationValueCodec.write(buffer, list);

        // read returns null for the unknown type but still consumes its three bytes, so the next
        // read starts at the list.
        assertNull(CustomizationValueCodec.read(buffer));
        assertEquals(list, CustomizationValueCodec.read(buffer));
        // No bytes left over proves both values were consumed exactly.
        assertEquals(0, buffer.readableBytes());
    }

    @Test
    void lengthBeyondThePacketIsRejected() {
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10788("INTEGER", 32);
        // The length claims 40 payload bytes while only four follow, so read throws rather than
        // reading past the packet.
        buffer.method_10804(40);
        buffer.writeInt(1);

        assertThrows(IllegalArgumentException.class, () -> CustomizationValueCodec.read(buffer));
    }

    @Test
    void colourReadsHexOrNameAndFallsBackOtherwise() {
        // Hex is accepted with a leading # or surrounding spaces, names ignore case and a dash; a
        // short hex string or null returns the fallback argument.
        assertEquals(0xFF8800, BeamCustomization.decodeRgb("#ff8800", 1));
        assertEquals(0xFF8800, BeamCustomization.decodeRgb(" FF8800 ", 1));
        assertEquals(0xAA0000, BeamCustomization.decodeRgb("Dark-Red", 1));
        assertEquals(1, BeamCustomization.decodeRgb("#ff88", 1));
        assertEquals(1, BeamCustomization.decodeRgb(null, 1));
        // Encoding drops the top byte: 0xFF123456 gives "#123456".
        assertEquals("#123456", BeamCustomization.encodeRgb(0xFF123456));
    }

    @Test
    void eyePlacementStaysOnTheFace() {
        // -1.0 is held to the lower bound -0.2475; infinity gives -0.06 rather than an upper
        // bound; separation is held between 0.0625 and 0.375.
        assertEquals(-0.2475, BeamCustomization.clampVerticalOffset(-1.0), 1e-9);
        assertEquals(-0.06, BeamCustomization.clampVerticalOffset(Double.POSITIVE_INFINITY), 1e-9);
        assertEquals(0.0625, BeamCustomization.clampEyeSeparation(0.0), 1e-9);
        assertEquals(0.375, BeamCustomization.clampEyeSeparation(2.0), 1e-9);
        // The expected pixels fit a clamp followed by (offset + 0.06) times 16: 0.5 clamps to
        // 0.1275, and (0.1275 + 0.06) * 16 = 3.0; (-0.2475 + 0.06) * 16 = -3.0; separation 0.18 *
        // 16 = 2.88.
        assertEquals(3.0, BeamCustomization.verticalFacePixels(0.5), 1e-9);
        assertEquals(-3.0, BeamCustomization.verticalFacePixels(-0.2475), 1e-9);
        assertEquals(2.88, BeamCustomization.separationFacePixels(0.18), 1e-9);
    }
}
