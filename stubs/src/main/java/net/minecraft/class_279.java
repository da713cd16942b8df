// Stand-in for the game's PostEffectProcessor (Minecraft 1.20.1, intermediary name class_279): reads the post chain JSON into its targets and passes; renders nothing.
package net.minecraft;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSyntaxException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class class_279 implements AutoCloseable {
    private static final String MAIN_TARGET = "minecraft:main";
    private final class_276 mainTarget;
    private final List<class_283> field_1497 = new ArrayList<>();
    private final Map<String, class_276> targets = new HashMap<>();
    private final List<class_276> defaultSizedTargets = new ArrayList<>();

    public class_279(class_1060 textureManager, class_3300 resourceManager, class_276 mainTarget, class_2960 id) throws IOException, JsonSyntaxException {
        this.mainTarget = mainTarget;
        JsonObject json = class_5944.readJson(resourceManager, id);
        if (json.has("targets")) {
            for (JsonElement element : json.getAsJsonArray("targets")) {
                if (element.isJsonObject()) {
                    JsonObject target = element.getAsJsonObject();
                    addTarget(target.get("name").getAsString(),
                            target.has("width") ? target.get("width").getAsInt() : mainTarget.field_1482,
                            target.has("height") ? target.get("height").getAsInt() : mainTarget.field_1481,
                            !target.has("width"));
                } else {
                    addTarget(element.getAsString(), mainTarget.field_1482, mainTarget.field_1481, true);
                }
            }
        }
        if (json.has("passes")) {
            for (JsonElement element : json.getAsJsonArray("passes")) {
                JsonObject pass = element.getAsJsonObject();
                // Reads only name, intarget and outtarget; the game also reads each pass's
                // auxtargets and uniforms.
                field_1497.add(new class_283(resourceManager, pass.get("name").getAsString(),
                        target(pass.get("intarget").getAsString()), target(pass.get("outtarget").getAsString())));
            }
        }
    }

    private void addTarget(String name, int width, int height, boolean defaultSized) {
        if (targets.containsKey(name)) throw new JsonSyntaxException(name + " is already defined");
        class_276 target = new class_6367(width, height, true, class_310.field_1703);
        targets.put(name, target);
        if (defaultSized) defaultSizedTargets.add(target);
    }

    private class_276 target(String name) {
        class_276 target = name.equals(MAIN_TARGET) ? mainTarget : targets.get(name);
        if (target == null) throw new JsonSyntaxException("Target '" + name + "' does not exist");
        return target;
    }

    public class_276 method_1264(String name) {
        return targets.get(name);
    }

    /**
     * Only resizes; the game also rebuilds the projection matrix it hands to each pass.
     */
    public void method_1259(int width, int height) {
        for (class_276 target : defaultSizedTargets) target.method_1234(width, height, class_310.field_1703);
    }

    /** Runs every pass; with no renderer the passes draw nothing. */
    public void method_1258(float tickDelta) {}

    @Override
    public void close() {
        for (class_276 target : targets.values()) target.method_1238();
        for (class_283 pass : field_1497) pass.close();
    }
}
