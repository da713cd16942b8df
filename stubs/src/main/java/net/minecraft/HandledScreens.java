// Stand-in for the game's HandledScreens (Minecraft 1.20.1, yarn name net.minecraft.client.gui.screen.ingame.HandledScreens; its intermediary name is not in mc-names.tsv): the screen the client opens for each kind of screen handler.
package net.minecraft;

import java.util.HashMap;
import java.util.Map;

public final class HandledScreens {
    private static final Map<class_3917<?>, Provider<?, ?>> PROVIDERS = new HashMap<>();

    static {
        register(class_3917.field_17326, GenericContainerScreen::new);
        register(class_3917.BREWING_STAND, BrewingStandScreen::new);
    }

    private HandledScreens() {
    }

    /** Opens the screen for a handler the server opened: the client's own handler becomes the player's open one. */
    public static <T extends class_1703> void open(class_3917<T> type, class_310 client, int syncId, class_2561 title) {
        @SuppressWarnings("unchecked")
        Provider<T, ?> provider = (Provider<T, ?>) PROVIDERS.get(type);
        if (provider == null) {
            System.err.println("Failed to create screen for menu type: " + type);
            return;
        }
        T handler = type.create(syncId, client.field_1724.method_31548());
        class_465<T> screen = provider.create(handler, client.field_1724.method_31548(), title);
        client.field_1724.field_7512 = handler;
        client.method_1507(screen);
    }

    private static <M extends class_1703, U extends class_465<M>> void register(class_3917<? extends M> type, Provider<M, U> provider) {
        PROVIDERS.put(type, provider);
    }

    public interface Provider<T extends class_1703, U extends class_465<T>> {
        U create(T handler, class_1661 playerInventory, class_2561 title);
    }
}
