// Stand-in for the game's JsonEffectShaderProgram (Minecraft 1.20.1, intermediary name class_280): a post pass's program, read from its JSON for its uniforms, its shaders checked to be there.
package net.minecraft;

import java.io.IOException;
import java.util.Map;

public class class_280 implements class_3679, AutoCloseable {
    private final String name;
    private final Map<String, class_284> uniforms;

    public class_280(class_3300 resourceManager, String name) throws IOException {
        this.name = name;
        com.google.gson.JsonObject json = class_5944.readJson(resourceManager, new class_2960("shaders/program/" + name + ".json"));
        class_5944.requireStages(resourceManager, json, "shaders/program/");
        this.uniforms = class_284.fromJson(json.getAsJsonArray("uniforms"), this);
    }

    String name() {
        return name;
    }

    public class_284 method_1271(String uniform) {
        return uniforms.get(uniform);
    }

    @Override
    public void close() {}
}
