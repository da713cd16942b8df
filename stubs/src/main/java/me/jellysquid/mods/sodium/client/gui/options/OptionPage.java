// Stand-in for Sodium's OptionPage: a titled page of option groups in Sodium's video settings.
package me.jellysquid.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;

import net.minecraft.class_2561;

public class OptionPage {
    private final class_2561 name;
    private final ImmutableList<OptionGroup> groups;

    public OptionPage(class_2561 name, ImmutableList<OptionGroup> groups) {
        this.name = name;
        this.groups = groups;
    }

    public class_2561 getName() {
        return name;
    }
}
