// Stand-in for the game's Text (Minecraft 1.20.1, intermediary name class_2561).
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;

/**
 * Text as content, siblings and style, with factories wrapping literal or translatable content in
 * class_5250 and a JSON writer for it.
 */
public interface class_2561 extends com.mojang.brigadier.Message, class_5348 {
    class_7417 method_10851();
    List<class_2561> method_10855();
    class_2583 method_10866();

    /** The content's string followed by every sibling's. */
    @Override default String getString() {
        StringBuilder sb = new StringBuilder(method_10851().asString());
        for (class_2561 sibling : method_10855()) sb.append(sibling.getString());
        return sb.toString();
    }
    default class_5250 method_27661() { return new class_5250(method_10851(), new java.util.ArrayList<>(method_10855()), method_10866()); }

    static class_5250 method_43470(String string) { return class_5250.method_43477(new class_2585(string)); }
    static class_5250 method_43473() { return method_43470(""); }
    static class_5250 method_43471(String key) { return method_43469(key); }
    static class_5250 method_43469(String key, Object... args) { return class_5250.method_43477(new class_2588(key, null, args)); }
    /** A key binding's name; with no client options to ask, the binding's translation key. */
    static class_5250 method_43472(String key) { return method_43470(key); }

    public static class class_2562 {
        protected class_2562() {}

        /** The text as the game's JSON text format writes it. */
        public static String method_10867(class_2561 text) { return toJson(text).toString(); }

        private static JsonObject toJson(class_2561 text) {
            JsonObject json = new JsonObject();
            if (text.method_10851() instanceof class_2588 t) {
                json.addProperty("translate", t.method_11022());
                if (t.method_48323() != null) json.addProperty("fallback", t.method_48323());
                if (t.method_11023().length > 0) {
                    JsonArray with = new JsonArray();
                    for (Object arg : t.method_11023()) {
                        if (arg instanceof class_2561 a) with.add(toJson(a)); else with.add(String.valueOf(arg));
                    }
                    json.add("with", with);
                }
            } else {
                json.addProperty("text", text.method_10851().asString());
            }
            class_2583 style = text.method_10866();
            if (style.method_10973() != null) json.addProperty("color", style.method_10973().toString());
            if (style.method_10984()) json.addProperty("bold", true);
            if (style.method_10966()) json.addProperty("italic", true);
            if (style.method_10965()) json.addProperty("underlined", true);
            if (!text.method_10855().isEmpty()) {
                JsonArray extra = new JsonArray();
                for (class_2561 sibling : text.method_10855()) extra.add(toJson(sibling));
                json.add("extra", extra);
            }
            return json;
        }
    }
}
