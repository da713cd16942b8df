// Stand-in for the game's SimpleOption (Minecraft 1.20.1, intermediary name class_7172): a named option value.
package net.minecraft;

import java.util.Optional;
import java.util.function.Consumer;
import java.util.function.Function;

public final class class_7172<T> {
    private final String key;
    private final class_7172.class_7277<T> tooltipFactory;
    private final class_7172.class_7178<T> callbacks;
    private final T value;

    public class_7172(String key, class_7172.class_7277<T> tooltipFactory, class_7172.class_7303<T> valueTextGetter,
            class_7172.class_7178<T> callbacks, T defaultValue, Consumer<T> changeCallback) {
        this.key = key;
        this.tooltipFactory = tooltipFactory;
        this.callbacks = callbacks;
        this.value = callbacks == null ? defaultValue : callbacks.method_41758(defaultValue).orElse(defaultValue);
    }

    /** A plain game option with no widget, as GameOptions holds them. */
    class_7172(String key, T defaultValue) {
        this(key, method_42399(), (prefix, value) -> prefix, null, defaultValue, value -> {});
    }

    public static <T> class_7172.class_7277<T> method_42399() {
        return new class_7277<>() {};
    }

    /** The option's widget, made by its callbacks; a plain option without callbacks has none. */
    public class_339 createWidget(class_315 options, int x, int y, int width) {
        return callbacks == null ? null : callbacks.method_41756(tooltipFactory, options, x, y, width, value -> {}).apply(this);
    }

    public T method_41753() {
        return value;
    }

    @Override
    public String toString() {
        return key;
    }

    /** Callbacks: validate values and make the option's widget. */
    public interface class_7178<T> {
        Function<class_7172<T>, class_339> method_41756(class_7172.class_7277<T> tooltipFactory, class_315 options,
                int x, int y, int width, Consumer<T> changeCallback);

        Optional<T> method_41758(T value);

        com.mojang.serialization.Codec<T> comp_675();
    }

    /** TooltipFactory */
    public interface class_7277<T> {
    }

    /** ValueTextGetter */
    public interface class_7303<T> {
        class_2561 toString(class_2561 optionText, T value);
    }
}
