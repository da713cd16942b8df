// Stand-in for Sodium's OptionImpl: an option bound to a field of its storage through a setter and a getter.
package me.jellysquid.mods.sodium.client.gui.options;

import java.util.function.BiConsumer;
import java.util.function.Function;

import me.jellysquid.mods.sodium.client.gui.options.control.Control;
import me.jellysquid.mods.sodium.client.gui.options.storage.OptionStorage;
import net.minecraft.class_2561;

/**
 * Unlike Sodium's OptionImpl, which caches the stored value, this stub keeps only the edited
 * value, null until set, and reads the storage again on each getValue and hasChanged.
 */
public class OptionImpl<S, T> implements Option<T> {
    private final OptionStorage<S> storage;
    private final class_2561 name;
    private final class_2561 tooltip;
    private final BiConsumer<S, T> setter;
    private final Function<S, T> getter;
    private final Control<T> control;
    private T modified;

    private OptionImpl(Builder<S, T> builder) {
        this.storage = builder.storage;
        this.name = builder.name;
        this.tooltip = builder.tooltip;
        this.setter = builder.setter;
        this.getter = builder.getter;
        this.control = builder.control.apply(this);
    }

    @Override
    public class_2561 getName() {
        return name;
    }

    @Override
    public T getValue() {
        return modified != null ? modified : getter.apply(storage.getData());
    }

    @Override
    public Control<T> getControl() {
        return control;
    }

    @Override
    public void setValue(T value) {
        modified = value;
    }

    @Override
    public boolean hasChanged() {
        return modified != null && !modified.equals(getter.apply(storage.getData()));
    }

    /** Writes the value set on the screen through the binding's setter. */
    @Override
    public void applyChanges() {
        if (modified != null) setter.accept(storage.getData(), modified);
        modified = null;
    }

    @Override
    public OptionStorage<?> getStorage() {
        return storage;
    }

    public static <S, T> Builder<S, T> createBuilder(Class<T> type, OptionStorage<S> storage) {
        return new Builder<>(storage);
    }

    public static class Builder<S, T> {
        private final OptionStorage<S> storage;
        private class_2561 name;
        private class_2561 tooltip;
        private BiConsumer<S, T> setter;
        private Function<S, T> getter;
        private Function<OptionImpl<S, T>, Control<T>> control;

        private Builder(OptionStorage<S> storage) {
            this.storage = storage;
        }

        public Builder<S, T> setName(class_2561 name) {
            this.name = name;
            return this;
        }

        public Builder<S, T> setTooltip(class_2561 tooltip) {
            this.tooltip = tooltip;
            return this;
        }

        public Builder<S, T> setControl(Function<OptionImpl<S, T>, Control<T>> control) {
            this.control = control;
            return this;
        }

        public Builder<S, T> setBinding(BiConsumer<S, T> setter, Function<S, T> getter) {
            this.setter = setter;
            this.getter = getter;
            return this;
        }

        /**
         * Unlike Sodium, no field is checked here, and a missing control fails in the constructor.
         */
        public OptionImpl<S, T> build() {
            return new OptionImpl<>(this);
        }
    }
}
