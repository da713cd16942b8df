/*
 * Client-side store of the passives and tiers the server sends, filled by the snapshot packet
 * receiver and emptied on disconnect. The receiver decodes ids and tiers and resolves them against
 * PassiveRegistry into immutable copies. It then hands the swap of the two volatile fields to
 * client.execute. passives, has, tier and displayName read those fields, so they return empty
 * results or zero until a packet arrives and again after disconnect. register must run for the
 * receiver and the disconnect hook to exist.
 */
package lorvalin.compoundv.client.passive;

import lorvalin.compoundv.passive.PassiveDefinition;
import lorvalin.compoundv.passive.PassiveNetworking;
import lorvalin.compoundv.passive.PassiveRegistry;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.class_2561;
import net.minecraft.class_2960;

@Environment(EnvType.CLIENT)
public final class CompoundPassivesData {
    private static volatile List<PassiveDefinition> snapshot = List.of();
    private static volatile Map<class_2960, Integer> tiers = Map.of();

    private CompoundPassivesData() {
    }

    public static void register() {
        ClientPlayConnectionEvents.DISCONNECT.register((handler, client) -> clear());
        ClientPlayNetworking.registerGlobalReceiver(PassiveNetworking.SNAPSHOT_PACKET, (client, handler, buffer, sender) -> {
            // Negative counts become zero. The list's initial capacity is capped at the registry
            // size, so a large count does not preallocate a large list.
            int count = Math.max(0, buffer.method_10816());
            List<PassiveDefinition> received = new ArrayList<>(Math.min(count, PassiveRegistry.values().size()));
            Map<class_2960, Integer> receivedTiers = new LinkedHashMap<>();
            for (int index = 0; index < count; index++) {
                // Both values are read for every entry, including skipped ones, so the next entry
                // starts at the right place in the buffer. For example, entries A tier 2, unknown
                // X tier 1 and A tier 5 leave snapshot [A] and tiers {A=2}, because the first copy
                // of an id wins.
                class_2960 id = buffer.method_10810();
                int tier = Math.max(0, buffer.method_10816());
                PassiveDefinition passive = PassiveRegistry.get(id);
                if (passive == null || received.contains(passive)) continue;
                received.add(passive);
                // Zero tiers are not stored, because tier already returns 0 for a missing id.
                if (tier > 0) receivedTiers.put(id, tier);
            }
            List<PassiveDefinition> immutable = knownPassives(received.stream().map(PassiveDefinition::id).toList());
            Map<class_2960, Integer> immutableTiers = Map.copyOf(receivedTiers);
            client.execute(() -> {
                snapshot = immutable;
                tiers = immutableTiers;
            });
        });
    }

    public static List<PassiveDefinition> knownPassives(Iterable<class_2960> ids) {
        List<PassiveDefinition> known = new ArrayList<>();
        // Null gives an empty list. Otherwise the ids keep their order, unknown and repeated ids
        // are dropped, and the result cannot be modified.
        if (ids == null) return List.of();
        for (class_2960 id : ids) {
            PassiveDefinition passive = PassiveRegistry.get(id);
            if (passive != null && !known.contains(passive)) known.add(passive);
        }
        return List.copyOf(known);
    }

    public static List<PassiveDefinition> passives() {
        return snapshot;
    }

    public static boolean has(class_2960 id) {
        return id != null && snapshot.stream().anyMatch(passive -> passive.id().equals(id));
    }

    public static int tier(class_2960 id) {
        return id == null ? 0 : tiers.getOrDefault(id, 0);
    }

    public static class_2561 displayName(PassiveDefinition passive) {
        if (passive == null) return class_2561.method_43473();
        class_2561 name = class_2561.method_43471(passive.nameTranslationKey());
        int tier = tier(passive.id());
        // A positive tier appends text such as " T3" to the translated name; tier 0 returns the
        // name unchanged.
        return tier > 0 ? name.method_27661().method_27693(" T" + tier) : name;
    }

    public static void clear() {
        snapshot = List.of();
        tiers = Map.of();
    }
}
