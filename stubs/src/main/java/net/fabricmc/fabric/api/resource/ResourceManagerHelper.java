// Stand-in for Fabric API's ResourceManagerHelper: the reload listeners of client or server resources, run by the host on each reload.
package net.fabricmc.fabric.api.resource;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_3264;
import net.minecraft.class_3300;
import net.minecraft.class_4013;

public final class ResourceManagerHelper {
    private static final Map<class_3264, ResourceManagerHelper> HELPERS = new ConcurrentHashMap<>();

    private final List<IdentifiableResourceReloadListener> listeners = new CopyOnWriteArrayList<>();

    private ResourceManagerHelper() {
    }

    public static ResourceManagerHelper get(class_3264 type) {
        return HELPERS.computeIfAbsent(type, ignored -> new ResourceManagerHelper());
    }

    /** Listeners run in registration order; one whose id is already registered is ignored. */
    public void registerReloadListener(IdentifiableResourceReloadListener listener) {
        if (listeners.stream().noneMatch(existing -> existing.getFabricId().equals(listener.getFabricId()))) {
            listeners.add(listener);
        }
    }

    /** Host-facing: runs every synchronous listener against the freshly loaded resources. */
    public void reload(class_3300 manager) {
        for (IdentifiableResourceReloadListener listener : listeners) {
            if (listener instanceof class_4013 synchronous) {
                synchronous.method_14491(manager);
            }
        }
    }
}
