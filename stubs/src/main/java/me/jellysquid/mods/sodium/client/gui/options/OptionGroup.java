// Stand-in for Sodium's OptionGroup: a box of options on an options page.
package me.jellysquid.mods.sodium.client.gui.options;

import com.google.common.collect.ImmutableList;

import java.util.ArrayList;
import java.util.List;

public class OptionGroup {
    private final ImmutableList<Option<?>> options;

    private OptionGroup(ImmutableList<Option<?>> options) {
        this.options = options;
    }

    public ImmutableList<Option<?>> getOptions() {
        return options;
    }

    public static Builder createBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final List<Option<?>> options = new ArrayList<>();

        public Builder add(Option<?> option) {
            options.add(option);
            return this;
        }

        /**
         * An empty group builds here, whereas Sodium's build rejects it.
         */
        public OptionGroup build() {
            return new OptionGroup(ImmutableList.copyOf(options));
        }
    }
}
