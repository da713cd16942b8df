package lorvalin.compoundv.customization;

import lorvalin.compoundv.TheBoysMod;
import lorvalin.compoundv.power.PowerManager;

import java.util.Map;

import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_3222;

/**
 * Packets for the registered customization options. The client asks for a power's snapshot,
 * sends single option updates and resets, and the server answers every one of them with a fresh
 * snapshot of that power, so the client's confirmed values always come from the server.
 */
public final class CustomizationFoundationNetworking {
    public static final class_2960 REQUEST_PACKET = TheBoysMod.id("customization_request");
    public static final class_2960 UPDATE_PACKET = TheBoysMod.id("customization_update");
    public static final class_2960 RESET_PACKET = TheBoysMod.id("customization_reset");
    public static final class_2960 SNAPSHOT_PACKET = TheBoysMod.id("customization_snapshot");

    /** Reset scopes, as the client writes them. */
    private static final int RESET_OPTION = 0;
    private static final int RESET_CATEGORY = 1;
    private static final int RESET_POWER = 2;

    private CustomizationFoundationNetworking() {
    }

    public static void registerServerReceivers() {
        // Request layout: the power id.
        ServerPlayNetworking.registerGlobalReceiver(REQUEST_PACKET, (server, player, handler, buffer, responseSender) -> {
            class_2960 powerId = buffer.method_10810();
            server.execute(() -> sendSnapshot(player, powerId));
        });
        // Update layout: power, category and option ids, then the codec value. A value the
        // registry rejects changes nothing, and the snapshot then takes the client's draft back.
        ServerPlayNetworking.registerGlobalReceiver(UPDATE_PACKET, (server, player, handler, buffer, responseSender) -> {
            class_2960 powerId = buffer.method_10810();
            class_2960 categoryId = buffer.method_10810();
            class_2960 optionId = buffer.method_10810();
            CustomizationValue value = CustomizationValueCodec.read(buffer);
            server.execute(() -> {
                PowerManager.getData(player).getCustomizations().set(powerId, categoryId, optionId, value);
                sendSnapshot(player, powerId);
            });
        });
        // Reset layout: the scope byte and power id, then the category unless the whole power is
        // reset, then the option for a single-option reset.
        ServerPlayNetworking.registerGlobalReceiver(RESET_PACKET, (server, player, handler, buffer, responseSender) -> {
            int scope = buffer.readByte();
            if (scope != RESET_OPTION && scope != RESET_CATEGORY && scope != RESET_POWER) {
                return;
            }
            class_2960 powerId = buffer.method_10810();
            class_2960 categoryId = scope == RESET_POWER ? null : buffer.method_10810();
            class_2960 optionId = scope == RESET_OPTION ? buffer.method_10810() : null;
            server.execute(() -> {
                PlayerCustomizationData customizations = PowerManager.getData(player).getCustomizations();
                switch (scope) {
                    case RESET_OPTION -> customizations.resetOption(powerId, categoryId, optionId);
                    case RESET_CATEGORY -> customizations.resetCategory(powerId, categoryId);
                    default -> customizations.resetPower(powerId);
                }
                sendSnapshot(player, powerId);
            });
        });
    }

    /**
     * Snapshot layout: the power id and a varint category count; per category its id and a varint
     * option count; per option its id, the codec value and the overridden flag. Every option the
     * registry defines is listed, with its default where nothing is stored.
     */
    private static void sendSnapshot(class_3222 player, class_2960 powerId) {
        Map<class_2960, Map<class_2960, PlayerCustomizationData.SnapshotEntry>> snapshot =
                PowerManager.getData(player).getCustomizations().snapshot(powerId);
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10812(powerId);
        buffer.method_10804(snapshot.size());
        for (Map.Entry<class_2960, Map<class_2960, PlayerCustomizationData.SnapshotEntry>> category : snapshot.entrySet()) {
            buffer.method_10812(category.getKey());
            buffer.method_10804(category.getValue().size());
            for (Map.Entry<class_2960, PlayerCustomizationData.SnapshotEntry> option : category.getValue().entrySet()) {
                buffer.method_10812(option.getKey());
                CustomizationValueCodec.write(buffer, option.getValue().value());
                buffer.writeBoolean(option.getValue().overridden());
            }
        }
        ServerPlayNetworking.send(player, SNAPSHOT_PACKET, buffer);
    }
}
