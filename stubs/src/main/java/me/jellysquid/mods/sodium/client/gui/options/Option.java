// Stand-in for Sodium's Option: one setting shown on a Sodium options page.
package me.jellysquid.mods.sodium.client.gui.options;

import me.jellysquid.mods.sodium.client.gui.options.control.Control;
import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;
import net.minecraft.class_2561;

public interface Option<T> {
    class_2561 getName();

    /** The value on the screen: the one set there, else the storage's. */
    T getValue();

    Control<T> getControl();

    /** Sets the value on the screen; it reaches the storage when the screen applies its changes. */
    void setValue(T value);

    boolean hasChanged();

    void applyChanges();

    OptionStorage<?> getStorage();
}
