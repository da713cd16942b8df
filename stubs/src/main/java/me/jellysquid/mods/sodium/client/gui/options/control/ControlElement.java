// Stand-in for Sodium's ControlElement: an option's row on Sodium's options screen, labelled with its name and value; a click changes the value.
package me.jellysquid.mods.sodium.client.gui.options.control;

import java.util.function.Function;

import me.jellysquid.mods.sodium.client.gui.options.Option;
import net.minecraft.class_2561;
import net.minecraft.class_339;

public class ControlElement<T> extends class_339 {
    private final Option<T> option;
    private final Function<T, String> label;
    private final Function<T, T> next;

    ControlElement(Option<T> option, int x, int y, int width, int height, Function<T, String> label, Function<T, T> next) {
        super(x, y, width, height, class_2561.method_43473());
        this.option = option;
        this.label = label;
        this.next = next;
        relabel();
    }

    @Override
    protected void onClick(double mouseX, double mouseY) {
        option.setValue(next.apply(option.getValue()));
        relabel();
    }

    private void relabel() {
        method_25355(class_2561.method_43470(option.getName().getString() + ": " + label.apply(option.getValue())));
    }
}
