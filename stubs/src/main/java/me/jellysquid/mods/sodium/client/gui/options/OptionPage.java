// Stand-in for Sodium's OptionPage: a titled page of option groups in Sodium's video settings.
package me.jellysquid.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;

import net.minecraft.class_2561;
import net.minecraft.class_2960;
import toni.sodiumoptionsapi.util.IOptionGroupIdAccessor;

/** Sodium Options API adds its id accessor to Sodium's pages; the stand-in declares it here. */
public class OptionPage implements IOptionGroupIdAccessor {
    private final class_2561 name;
    private final ImmutableList<OptionGroup> groups;
    private class_2960 id;

    public OptionPage(class_2561 name, ImmutableList<OptionGroup> groups) {
        this.name = name;
        this.groups = groups;
    }

    public class_2561 getName() {
        return name;
    }

    public ImmutableList<OptionGroup> getGroups() {
        return groups;
    }

    @Override
    public void sodiumOptionsAPI$setId(class_2960 id) {
        this.id = id;
    }

    @Override
    public class_2960 sodiumOptionsAPI$getId() {
        return id;
    }
}
