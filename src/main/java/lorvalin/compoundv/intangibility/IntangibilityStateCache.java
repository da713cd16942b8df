/*
 * Keeps a process-wide concurrent set of entity UUIDs marked intangible. set() adds or removes a
 * UUID and isIntangible() tests membership.
 */
package lorvalin.compoundv.intangibility;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1297;

/**
 * Thread-safe set of the UUIDs of entities that are currently intangible.
 */
public final class IntangibilityStateCache {
    private static final Set<UUID> INTANGIBLE_ENTITIES = ConcurrentHashMap.newKeySet();

    private IntangibilityStateCache() {
    }

    public static void set(class_1297 entity, boolean intangible) {
        // Null entities and null UUIDs are ignored, and clearing a UUID that was never set does
        // nothing.
        if (entity == null) {
            return;
        }

        set(entity.method_5667(), intangible);
    }

    public static void set(UUID entityUuid, boolean intangible) {
        if (entityUuid == null) {
            return;
        }

        if (intangible) {
            INTANGIBLE_ENTITIES.add(entityUuid);
        } else {
            INTANGIBLE_ENTITIES.remove(entityUuid);
        }
    }

    public static boolean isIntangible(class_1297 entity) {
        return entity != null && INTANGIBLE_ENTITIES.contains(entity.method_5667());
    }

    /**
     * Drops every entry at once, including entities that were never cleared individually.
     */
    public static void clear() {
        INTANGIBLE_ENTITIES.clear();
    }
}
