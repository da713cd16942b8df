// Stand-in for Sodium's OptionStorage: where a page's option values live and how they are saved.
package me.jellysquid.mods.sodium.client.gui.options.storage;

public interface OptionStorage<T> {
    T getData();

    void save();
}
