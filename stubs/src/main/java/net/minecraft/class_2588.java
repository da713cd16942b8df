// Stand-in for the game's TranslatableTextContent (Minecraft 1.20.1, intermediary name class_2588).
package net.minecraft;

import java.util.Arrays;
import java.util.Objects;
import java.util.stream.Collectors;

public class class_2588 implements class_7417 {
    private final String key;
    private final String fallback;
    private final Object[] args;

    public class_2588(String key, String fallback, Object[] args) { this.key = key; this.fallback = fallback; this.args = args; }

    public String method_11022() { return key; }
    public String method_48323() { return fallback; }
    public Object[] method_11023() { return args; }

    /** No language is loaded: the key, then its arguments in brackets when there are any. */
    @Override public String asString() {
        // The fallback is never shown here, while the game shows it in place of a key its language
        // lacks.
        if (args.length == 0) return key;
        return key + Arrays.stream(args).map(a -> a instanceof class_2561 t ? t.getString() : String.valueOf(a))
                .collect(Collectors.joining(", ", "[", "]"));
    }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof class_2588 t && key.equals(t.key) && Objects.equals(fallback, t.fallback) && Arrays.equals(args, t.args);
    }
    @Override public int hashCode() { return Objects.hash(key, fallback, Arrays.hashCode(args)); }
    @Override public String toString() { return "translation{key='" + key + "', args=" + Arrays.toString(args) + "}"; }
}
