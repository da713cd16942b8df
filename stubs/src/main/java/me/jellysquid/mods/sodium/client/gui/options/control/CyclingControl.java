// Stand-in for Sodium's CyclingControl: a button stepping an enum option through its values, one label each.
package me.jellysquid.mods.sodium.client.gui.options.control;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import net.minecraft.class_2561;

public class CyclingControl<T extends Enum<T>> implements Control<T> {
    private final Option<T> option;
    private final T[] values;
    private final class_2561[] names;

    public CyclingControl(Option<T> option, Class<T> enumType, class_2561[] names) {
        this.option = option;
        this.values = enumType.getEnumConstants();
        this.names = names;
    }

    /** A click steps to the next value, after the last back to the first; each shows its label. */
    @Override
    public ControlElement<T> createElement(int x, int y, int width, int height) {
        return new ControlElement<>(option, x, y, width, height, value -> names[value.ordinal()].getString(),
                value -> values[(value.ordinal() + 1) % values.length]);
    }
}
