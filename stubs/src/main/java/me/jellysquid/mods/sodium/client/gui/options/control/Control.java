// Stand-in for Sodium's Control: the widget that edits an option.
package me.jellysquid.mods.sodium.client.gui.options.control;

public interface Control<T> {
    /** The option's row on the screen, at this place. */
    ControlElement<T> createElement(int x, int y, int width, int height);
}
