// Stand-in for Sodium's TickBoxControl: a check box for a boolean option.
package me.jellysquid.mods.sodium.client.gui.options.control;

import me.jellysquid.mods.sodium.client.gui.options.Option;

public class TickBoxControl implements Control<Boolean> {
    private final Option<Boolean> option;

    public TickBoxControl(Option<Boolean> option) {
        this.option = option;
    }

    /** A click ticks or clears the box. */
    @Override
    public ControlElement<Boolean> createElement(int x, int y, int width, int height) {
        return new ControlElement<>(option, x, y, width, height, value -> value ? "ON" : "OFF", value -> !value);
    }
}
