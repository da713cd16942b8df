/*
 * Client-side store of customization values for powers, kept in sync with the server. request asks
 * the server once per power for a snapshot. The snapshot receiver checks each option against local
 * registrations, sanitizes it, and on the client thread replaces every stored entry for that power
 * before telling an open CompoundControlsScreen. Each entry holds a server-confirmed value and a
 * local draft: preview changes only the draft, commit sends the draft when it differs, and the
 * reset methods send a scoped reset packet. Disconnecting clears all state.
 */
package lorvalin.compoundv.client.controls;

import lorvalin.compoundv.customization.CustomizationFoundationNetworking;
import lorvalin.compoundv.customization.CustomizationOptionDefinition;
import lorvalin.compoundv.customization.CustomizationRegistry;
import lorvalin.compoundv.customization.CustomizationValue;
import lorvalin.compoundv.customization.CustomizationValueCodec;

import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_2540;
import net.minecraft.class_2960;
import net.minecraft.class_437;

@Environment(EnvType.CLIENT)
public final class RegisteredCustomizationClient {
    /**
     * Upper bounds on counts read from a snapshot; a larger count rejects the packet.
     */
    private static final int MAX_CATEGORIES = 256;
    private static final int MAX_OPTIONS_PER_CATEGORY = 1024;

    /**
     * Keyed by power, category and option, and written on the client thread by the snapshot task.
     */
    private static final Map<Key, Entry> VALUES = new LinkedHashMap<>();
    /**
     * Powers already requested on this connection, so each is requested at most once until
     * disconnect.
     */
    private static final Set<class_2960> REQUESTED_POWERS = new LinkedHashSet<>();

    private RegisteredCustomizationClient() {
    }

    public static void register() {
        ClientPlayNetworking.registerGlobalReceiver(
                CustomizationFoundationNetworking.SNAPSHOT_PACKET,
                (client, handler, buffer, sender) -> {
                    // Read order: power id, category count, then for each category its id and
                    // option count, then for each option its id, value and overridden flag.
                    class_2960 powerId = buffer.method_10810();
                    // An out-of-range count throws before any shared state is touched, because
                    // results go into the local received map first.
                    int categoryCount = boundedCount(
                            buffer.method_10816(), MAX_CATEGORIES);

                    Map<Key, Entry> received = new LinkedHashMap<>();

                    for (int categoryIndex = 0;
                         categoryIndex < categoryCount;
                         categoryIndex++) {
                        class_2960 categoryId = buffer.method_10810();
                        int optionCount = boundedCount(
                                buffer.method_10816(), MAX_OPTIONS_PER_CATEGORY);

                        for (int optionIndex = 0;
                             optionIndex < optionCount;
                             optionIndex++) {
                            class_2960 optionId = buffer.method_10810();
                            // The value and flag are read before validation, so skipping an option
                            // still leaves the buffer at the next option.
                            CustomizationValue value = CustomizationValueCodec.read(buffer);
                            boolean overridden = buffer.readBoolean();

                            // The packet is data only. Recognition always
                            // comes from registrations available in the
                            // local installation.
                            CustomizationOptionDefinition definition =
                                    CustomizationRegistry.option(
                                            powerId, categoryId, optionId);
                            // Options unknown to the local registry, null values and type
                            // mismatches are dropped.
                            if (definition == null
                                    || value == null
                                    || value.type() != definition.type()) {
                                continue;
                            }

                            value = definition.sanitize(value);
                            // A fresh snapshot has no pending edit, so draft and authoritative
                            // start equal.
                            received.put(new Key(powerId, categoryId, optionId),
                                    new Entry(value, value, overridden));
                        }
                    }

                    client.execute(() -> {
                        // Removing first means that options left out of a new snapshot fall back
                        // to registry defaults instead of keeping stale values.
                        VALUES.keySet().removeIf(key -> key.powerId().equals(powerId));
                        VALUES.putAll(received);

                        class_437 currentScreen = client.field_1755;
                        if (currentScreen instanceof CompoundControlsScreen screen) {
                            screen.onRegisteredCustomizationSnapshot(powerId);
                        }
                    });
                });

        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> {
            VALUES.clear();
            REQUESTED_POWERS.clear();
        });
    }

    public static void request(class_2960 powerId) {
        // A power is marked only when a packet is actually sent, so a request made before the
        // channel is available can be retried later.
        if (powerId == null || REQUESTED_POWERS.contains(powerId)
                || !ClientPlayNetworking.canSend(
                CustomizationFoundationNetworking.REQUEST_PACKET)) {
            return;
        }
        REQUESTED_POWERS.add(powerId);

        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10812(powerId);
        ClientPlayNetworking.send(
                CustomizationFoundationNetworking.REQUEST_PACKET, buffer);
    }

    public static CustomizationValue value(class_2960 powerId,
                                           class_2960 categoryId,
                                           class_2960 optionId) {
        // Lookup order: the draft if stored, then the registry default, then null for an unknown
        // option.
        Entry entry = VALUES.get(new Key(powerId, categoryId, optionId));
        if (entry != null) {
            return entry.draft();
        }

        CustomizationOptionDefinition definition = CustomizationRegistry.option(
                powerId, categoryId, optionId);
        return definition == null ? null : definition.defaultValue();
    }

    /**
     * Unlike value, this returns null for an option that is not registered even when an entry
     * exists.
     */
    public static CustomizationValue previewValue(class_2960 powerId,
                                                  class_2960 categoryId,
                                                  class_2960 optionId) {
        CustomizationOptionDefinition definition = CustomizationRegistry.option(
                powerId, categoryId, optionId);
        if (definition == null) {
            return null;
        }

        Entry entry = VALUES.get(new Key(powerId, categoryId, optionId));
        if (entry == null) {
            return definition.defaultValue();
        }
        // Options without live preview show the server-confirmed value until
        // the draft is committed.
        return definition.livePreview()
                ? entry.draft()
                : entry.authoritative();
    }

    /**
     * False when no entry exists, such as before any snapshot arrives.
     */
    public static boolean isOverridden(class_2960 powerId,
                                       class_2960 categoryId,
                                       class_2960 optionId) {
        Entry entry = VALUES.get(new Key(powerId, categoryId, optionId));
        return entry != null && entry.overridden();
    }

    /**
     * Local only, with no packet sent. The authoritative value and overridden flag are kept, or
     * the registry default and false when no entry exists yet. Invalid or mismatched values are
     * ignored.
     */
    public static void preview(class_2960 powerId,
                               class_2960 categoryId,
                               class_2960 optionId,
                               CustomizationValue value) {
        CustomizationOptionDefinition definition = CustomizationRegistry.option(
                powerId, categoryId, optionId);
        if (definition == null || value == null || value.type() != definition.type()) {
            return;
        }

        Key key = new Key(powerId, categoryId, optionId);
        value = definition.sanitize(value);
        Entry current = VALUES.get(key);
        CustomizationValue authoritative = current == null
                ? definition.defaultValue()
                : current.authoritative();
        boolean overridden = current != null && current.overridden();
        VALUES.put(key, new Entry(authoritative, value, overridden));
    }

    /**
     * Sends only when the draft differs from the authoritative value. The stored entry is left
     * unchanged here, so the authoritative value updates only when a later snapshot arrives.
     */
    public static void commit(class_2960 powerId,
                              class_2960 categoryId,
                              class_2960 optionId) {
        Key key = new Key(powerId, categoryId, optionId);
        Entry entry = VALUES.get(key);
        if (entry == null || entry.draft().equals(entry.authoritative())
                || !ClientPlayNetworking.canSend(
                CustomizationFoundationNetworking.UPDATE_PACKET)) {
            return;
        }

        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10812(powerId);
        buffer.method_10812(categoryId);
        buffer.method_10812(optionId);
        CustomizationValueCodec.write(buffer, entry.draft());
        ClientPlayNetworking.send(
                CustomizationFoundationNetworking.UPDATE_PACKET, buffer);
    }

    public static void resetOption(class_2960 powerId,
                                   class_2960 categoryId,
                                   class_2960 optionId) {
        sendReset(0, powerId, categoryId, optionId);
    }

    public static void resetCategory(class_2960 powerId,
                                     class_2960 categoryId) {
        sendReset(1, powerId, categoryId, null);
    }

    public static void resetPower(class_2960 powerId) {
        sendReset(2, powerId, null, null);
    }

    /**
     * Scope codes: 0 is one option, 1 is a category, 2 is the whole power. Each packet carries
     * only the ids its scope needs.
     */
    private static void sendReset(int scope,
                                  class_2960 powerId,
                                  class_2960 categoryId,
                                  class_2960 optionId) {
        if (powerId == null || !ClientPlayNetworking.canSend(
                CustomizationFoundationNetworking.RESET_PACKET)) {
            return;
        }
        // Rejects a request that lacks an id its scope requires: a category for scopes 0 and 1, or
        // an option for scope 0.
        if ((scope != 2 && categoryId == null)
                || (scope == 0 && optionId == null)) {
            return;
        }

        class_2540 buffer = PacketByteBufs.create();
        buffer.writeByte(scope);
        buffer.method_10812(powerId);
        if (scope != 2) {
            buffer.method_10812(categoryId);
        }
        if (scope == 0) {
            buffer.method_10812(optionId);
        }
        ClientPlayNetworking.send(
                CustomizationFoundationNetworking.RESET_PACKET, buffer);
    }

    /**
     * Example: 300 categories exceeds 256 and throws, while 0 through 256 pass.
     */
    private static int boundedCount(int count, int maximum) {
        if (count < 0 || count > maximum) {
            throw new IllegalArgumentException(
                    "Invalid customization snapshot count: " + count);
        }
        return count;
    }

    @Environment(EnvType.CLIENT)
    private record Key(class_2960 powerId, class_2960 categoryId, class_2960 optionId) {
    }

    @Environment(EnvType.CLIENT)
    private record Entry(CustomizationValue authoritative,
                         CustomizationValue draft,
                         boolean overridden) {
    }
}
