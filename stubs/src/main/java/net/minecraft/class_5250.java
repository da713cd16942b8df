// Stand-in for the game's MutableText (Minecraft 1.20.1, intermediary name class_5250).
package net.minecraft;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.function.UnaryOperator;

public class class_5250 implements class_2561 {
    private final class_7417 content;
    private final List<class_2561> siblings;
    private class_2583 style;

    public class_5250(class_7417 content, List<class_2561> siblings, class_2583 style) {
        this.content = content; this.siblings = siblings; this.style = style;
    }
    public static class_5250 method_43477(class_7417 content) { return new class_5250(content, new ArrayList<>(), class_2583.field_24360); }

    @Override public class_7417 method_10851() { return content; }
    @Override public List<class_2561> method_10855() { return siblings; }
    @Override public class_2583 method_10866() { return style; }

    public class_5250 method_10862(class_2583 style) { this.style = style; return this; }
    public class_5250 method_27694(UnaryOperator<class_2583> styleUpdater) { return method_10862(styleUpdater.apply(style)); }
    public class_5250 method_27692(class_124 formatting) {
        // Every formatting that is not a colour becomes method_10982(true), whatever it is, unlike
        // the game, which applies that formatting itself.
        return method_10862(formatting.method_543() ? style.method_10977(formatting) : style.method_10982(true));
    }
    public class_5250 method_27695(class_124... formattings) {
        for (class_124 f : formattings) method_27692(f);
        return this;
    }
    public class_5250 method_10852(class_2561 text) { siblings.add(text); return this; }
    public class_5250 method_27693(String literal) { return method_10852(class_2561.method_43470(literal)); }

    @Override public boolean equals(Object o) {
        return this == o || o instanceof class_5250 t && content.equals(t.content) && style.equals(t.style) && siblings.equals(t.siblings);
    }
    @Override public int hashCode() { return Objects.hash(content, style, siblings); }
    /**
     * Gives plain text here, while the game's toString shows content, style and siblings.
     */
    @Override public String toString() { return getString(); }
}
