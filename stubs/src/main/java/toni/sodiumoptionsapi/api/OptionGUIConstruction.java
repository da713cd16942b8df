// Stand-in for Sodium Options API's OptionGUIConstruction: the event fired with Sodium's page list while its options screen builds it.
package toni.sodiumoptionsapi.api;

import java.util.List;
import java.util.Objects;
import java.util.concurrent.CopyOnWriteArrayList;

import me.jellysquid.mods.sodium.client.gui.options.OptionPage;

public interface OptionGUIConstruction {
    Event<OptionGUIConstruction> EVENT = new Event<>();

    void onGroupConstruction(List<OptionPage> pages);

    /** An event's listeners, in registration order. */
    final class Event<T> {
        private final List<T> listeners = new CopyOnWriteArrayList<>();

        private Event() {
        }

        public void register(T listener) {
            listeners.add(Objects.requireNonNull(listener));
        }

        /** Every listener registered, for the screen that fires the event. */
        public List<T> listeners() {
            return listeners;
        }
    }
}
