// Stand-in for Sodium's Control: the widget that edits an option.
package me.jellysquid.mods.sodium.client.gui.options.control;

public interface Control<T> {
}
