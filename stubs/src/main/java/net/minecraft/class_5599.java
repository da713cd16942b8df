// Stand-in for the game's EntityModelLoader (Minecraft 1.20.1, intermediary name class_5599): the model data of every layer, baked on request.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public class class_5599 {
    private final Map<class_5601, class_5607> modelParts = new HashMap<>();

    public class_5599() {
        register(class_1007.PLAYER, class_5607.method_32110(class_591.playerModelData(false), 64, 64));
        register(class_1007.PLAYER_SLIM, class_5607.method_32110(class_591.playerModelData(true), 64, 64));
    }

    /** Adds a layer's model data, as the game's layer list and Fabric's layer registry do. */
    public void register(class_5601 layer, class_5607 data) {
        modelParts.put(layer, data);
    }

    public class_630 getModelPart(class_5601 layer) {
        class_5607 data = modelParts.get(layer);
        if (data == null) throw new IllegalArgumentException("No model for layer " + layer);
        return data.method_32109();
    }
}
