// Stand-in for Fabric API's CoreShaderRegistrationCallback: the game renderer's shader reload (class_757.loadPrograms) fires it.
package net.fabricmc.fabric.api.client.rendering.v1;

import java.io.IOException;
import java.util.function.Consumer;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.event.EventFactory;
import net.minecraft.class_293;
import net.minecraft.class_2960;
import net.minecraft.class_5944;

@FunctionalInterface
public interface CoreShaderRegistrationCallback {
    Event<CoreShaderRegistrationCallback> EVENT = EventFactory.createArrayBacked(CoreShaderRegistrationCallback.class, listeners -> context -> {
        for (CoreShaderRegistrationCallback listener : listeners) {
            listener.registerShaders(context);
        }
    });

    void registerShaders(RegistrationContext context) throws IOException;

    /** Implemented by the shader reload: loads the shader program named by the id and hands it to the callback. */
    @FunctionalInterface
    interface RegistrationContext {
        void register(class_2960 id, class_293 vertexFormat, Consumer<class_5944> loadCallback) throws IOException;
    }
}
