// Stand-in for Fabric API's KeyBindingHelper: adds mod key bindings to the client's list.
package net.fabricmc.fabric.api.client.keybinding.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.class_304;

public final class KeyBindingHelper {
    private static final List<class_304> REGISTERED = new CopyOnWriteArrayList<>();

    private KeyBindingHelper() {
    }

    public static class_304 registerKeyBinding(class_304 keyBinding) {
        REGISTERED.add(keyBinding);
        return keyBinding;
    }

    /** Host-facing: the mod key bindings in registration order, for the options and for pressing by translation key. */
    public static List<class_304> registered() {
        return List.copyOf(REGISTERED);
    }
}
