package lorvalin.compoundv.client.shifter;

import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;

/**
 * Client render cache for Shifter disguises: the library entries whose disguise could not be
 * rendered. Such an entry cannot be morphed into until the cache is cleared, which happens on a
 * resource reload and on disconnect.
 */
@Environment(EnvType.CLIENT)
public final class ShifterRenderer {
    private static final Set<UUID> BROKEN_ENTRIES = ConcurrentHashMap.newKeySet();

    private ShifterRenderer() {
    }

    public static void clear() {
        BROKEN_ENTRIES.clear();
    }

    public static boolean isBroken(UUID entryId) {
        return entryId != null && BROKEN_ENTRIES.contains(entryId);
    }
}
