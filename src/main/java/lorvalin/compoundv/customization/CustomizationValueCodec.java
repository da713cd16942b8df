package lorvalin.compoundv.customization;

import java.util.ArrayList;
import java.util.List;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;

/**
 * Writes a customization value as its type name, a varint byte length and the payload. The
 * length lets a reader skip a value whose type it does not know and stay aligned for the rest of
 * the packet.
 */
public final class CustomizationValueCodec {
    private static final int MAX_TYPE_NAME_LENGTH = 32;
    private static final int MAX_STRING_LENGTH = 32767;
    /** Caps the entry count read for a list, so a malformed packet cannot allocate without bound. */
    private static final int MAX_LIST_ENTRIES = 1024;

    private CustomizationValueCodec() {
    }

    public static void write(class_2540 buffer, CustomizationValue value) {
        class_2540 payload = PacketByteBufs.create();
        switch (value.type()) {
            case BOOLEAN -> payload.writeBoolean(value.asBoolean());
            case INTEGER -> payload.writeInt(value.asInteger());
            case DECIMAL -> payload.writeDouble(value.asDecimal());
            case COLOR -> payload.writeInt(value.asColor());
            case STRING, CHOICE -> payload.method_10788(value.asString(), MAX_STRING_LENGTH);
            case STRING_LIST -> {
                payload.method_10804(value.asStringList().size());
                for (String entry : value.asStringList()) {
                    payload.method_10788(entry, MAX_STRING_LENGTH);
                }
            }
        }
        buffer.method_10788(value.type().name(), MAX_TYPE_NAME_LENGTH);
        buffer.method_10804(payload.readableBytes());
        buffer.writeBytes(payload);
    }

    /**
     * Returns null for a type this side does not know. Its payload is still consumed, so the
     * caller can go on reading the next field.
     */
    public static CustomizationValue read(class_2540 buffer) {
        String typeName = buffer.method_10800(MAX_TYPE_NAME_LENGTH);
        int length = buffer.method_10816();
        if (length < 0 || length > buffer.readableBytes()) {
            throw new IllegalArgumentException("Invalid customization value length: " + length);
        }
        class_2540 payload = new class_2540(buffer.readSlice(length));
        CustomizationValue.Type type;
        try {
            type = CustomizationValue.Type.valueOf(typeName);
        } catch (IllegalArgumentException unknown) {
            return null;
        }
        return switch (type) {
            case BOOLEAN -> CustomizationValue.ofBoolean(payload.readBoolean());
            case INTEGER -> CustomizationValue.ofInteger(payload.readInt());
            case DECIMAL -> CustomizationValue.ofDecimal(payload.readDouble());
            case COLOR -> CustomizationValue.ofColor(payload.readInt());
            case STRING -> CustomizationValue.ofString(payload.method_10800(MAX_STRING_LENGTH));
            case CHOICE -> CustomizationValue.ofChoice(payload.method_10800(MAX_STRING_LENGTH));
            case STRING_LIST -> {
                int count = payload.method_10816();
                if (count < 0 || count > MAX_LIST_ENTRIES) {
                    throw new IllegalArgumentException("Invalid customization list size: " + count);
                }
                List<String> entries = new ArrayList<>(count);
                for (int i = 0; i < count; i++) {
                    entries.add(payload.method_10800(MAX_STRING_LENGTH));
                }
                yield CustomizationValue.ofStringList(entries);
            }
        };
    }
}
