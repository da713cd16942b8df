// Stand-in for the game's ShaderProgram (Minecraft 1.20.1, intermediary name class_5944): reads the core shader JSON for its uniforms and checks its shaders are there; compiles nothing.
package net.minecraft;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class class_5944 implements class_3679, AutoCloseable {
    private final String name;
    private final class_293 format;
    private final Map<String, class_284> uniforms;

    public class_5944(class_5912 factory, String name, class_293 format) throws IOException {
        this.name = name;
        this.format = format;
        JsonObject json = readJson(factory, resource("shaders/core/", name, ".json"));
        requireStages(factory, json, "shaders/core/");
        this.uniforms = class_284.fromJson(json.getAsJsonArray("uniforms"), this);
    }

    /** One of the game's own core programs, which the stand-in ships no files for: the uniforms every one of them has. */
    class_5944(String name, class_293 format) {
        this.name = name;
        this.format = format;
        this.uniforms = Map.of("ModelViewMat", new class_284("ModelViewMat", 10, 16, this), "ProjMat", new class_284("ProjMat", 10, 16, this),
                "ColorModulator", new class_284("ColorModulator", 7, 4, this));
    }

    /** The file of a program or stage name, in its namespace (the game's when it names none) under the folder. */
    static class_2960 resource(String folder, String name, String extension) {
        int colon = name.indexOf(':');
        return colon < 0 ? new class_2960(folder + name + extension) : new class_2960(name.substring(0, colon), folder + name.substring(colon + 1) + extension);
    }

    /** The vertex and fragment shaders the program JSON names must be there, as the game loads both (it compiles them; this doesn't). */
    static void requireStages(class_5912 factory, JsonObject json, String folder) throws IOException {
        for (String[] stage : new String[][] {{"vertex", ".vsh"}, {"fragment", ".fsh"}}) {
            class_2960 id = resource(folder, json.get(stage[0]).getAsString(), stage[1]);
            if (factory.method_14486(id).isEmpty()) throw new FileNotFoundException(id.toString());
        }
    }

    static JsonObject readJson(class_5912 factory, class_2960 id) throws IOException {
        java.util.Optional<?> resource = factory.method_14486(id);
        if (resource.isEmpty()) throw new FileNotFoundException(id.toString());
        try (Reader reader = new InputStreamReader(((class_3298) resource.get()).method_14482(), StandardCharsets.UTF_8)) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        }
    }

    public class_284 method_34582(String uniform) {
        return uniforms.get(uniform);
    }

    public void method_34583(String sampler, Object texture) {}

    public void method_34586() {}

    public void method_34585() {}

    @Override
    public void close() {}

    @Override
    public String toString() {
        return name + " (" + format + ")";
    }
}
