// Stand-in for the game's ButtonListWidget (Minecraft 1.20.1, intermediary name class_353): the options screen's list of option widgets.
package net.minecraft;

import java.util.ArrayList;
import java.util.List;

public class class_353 extends class_339 {
    private final class_310 client;
    private final List<class_339> widgets = new ArrayList<>();

    public class_353(class_310 client, int width, int height, int top, int bottom, int itemHeight) {
        super(0, top, width, bottom - top, class_2561.method_43473());
        this.client = client;
    }

    /** Adds each option's widget, two to a row. */
    public void method_20408(class_7172<?>[] options) {
        for (class_7172<?> option : options) {
            int index = widgets.size();
            class_339 widget = option.createWidget(client.field_1690, width / 2 - 155 + index % 2 * 160, method_46427() + index / 2 * 25, 150);
            if (widget != null) widgets.add(widget);
        }
    }

    /** The option widgets of its rows (the host prints their messages and clicks them). */
    public List<class_339> widgets() {
        return List.copyOf(widgets);
    }

    @Override
    public boolean method_25402(double mouseX, double mouseY, int button) {
        for (class_339 widget : widgets) {
            if (widget.method_25402(mouseX, mouseY, button)) return true;
        }
        return false;
    }
}
