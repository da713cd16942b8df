// Stand-in for the game's EntityModelLoader (Minecraft 1.20.1, intermediary name class_5599): the model data of every layer, built at each resource reload, baked on request.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

import net.fabricmc.fabric.api.client.rendering.v1.EntityModelLayerRegistry;

public class class_5599 implements class_4013 {
    private Map<class_5601, class_5607> modelParts = Map.of();

    /**
     * The game's reload: the model data of every layer, the game's own (here the player's) and, as Fabric API adds them
     * to the game's list, each layer registered through its {@code EntityModelLayerRegistry}, built now from its provider.
     * The client runs it when it loads its resources, after the mods' entrypoints and before any renderer is built.
     */
    @Override
    public void method_14491(class_3300 manager) {
        Map<class_5601, class_5607> parts = new HashMap<>();
        parts.put(class_1007.PLAYER, class_5607.method_32110(class_591.playerModelData(false), 64, 64));
        parts.put(class_1007.PLAYER_SLIM, class_5607.method_32110(class_591.playerModelData(true), 64, 64));
        EntityModelLayerRegistry.createAll().forEach((layer, data) -> {
            if (parts.putIfAbsent(layer, data) != null) throw new IllegalStateException("Duplicate model layer " + layer);
        });
        this.modelParts = Map.copyOf(parts);
    }

    public class_630 getModelPart(class_5601 layer) {
        class_5607 data = modelParts.get(layer);
        if (data == null) throw new IllegalArgumentException("No model for layer " + layer);
        return data.method_32109();
    }
}
