// Stand-in for the game's GlUniform (Minecraft 1.20.1, intermediary name class_284): keeps the values set; uploads nothing.
package net.minecraft;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.util.HashMap;
import java.util.Map;
import org.joml.Matrix4f;

public class class_284 extends class_278 {
    private final float[] floatData;
    private final int[] intData;

    public class_284(String name, int dataType, int count, class_3679 program) {
        boolean ints = dataType <= 3;
        this.intData = new int[ints ? count : 0];
        this.floatData = new float[ints ? 0 : count];
    }

    /** The "uniforms" list of a shader or program JSON, by name (types as in the game: int, float, matrix). */
    static Map<String, class_284> fromJson(JsonArray uniforms, class_3679 program) {
        Map<String, class_284> result = new HashMap<>();
        if (uniforms == null) return result;
        for (JsonElement element : uniforms) {
            JsonObject uniform = element.getAsJsonObject();
            String name = uniform.get("name").getAsString();
            // A missing type or count defaults to float and 1, and the values list is not read, so
            // data starts at zero; the game requires these fields and loads the values.
            String type = uniform.has("type") ? uniform.get("type").getAsString() : "float";
            int count = uniform.has("count") ? uniform.get("count").getAsInt() : 1;
            int dataType = type.equals("int") ? count - 1 : type.startsWith("matrix") ? 10 : 4 + count - 1;
            result.put(name, new class_284(name, dataType, count, program));
        }
        return result;
    }

    private void setFloats(float... values) {
        System.arraycopy(values, 0, floatData, 0, Math.min(values.length, floatData.length));
    }

    @Override public void method_1251(float value) { setFloats(value); }
    @Override public void method_1249(float x, float y, float z) { setFloats(x, y, z); }
    @Override public void method_35657(float x, float y, float z, float w) { setFloats(x, y, z, w); }

    @Override
    public void method_35656(int x, int y, int z, int w) {
        int[] values = {x, y, z, w};
        System.arraycopy(values, 0, intData, 0, Math.min(values.length, intData.length));
    }

    @Override
    public void method_1250(Matrix4f matrix) {
        if (floatData.length >= 16) matrix.get(floatData);
    }
}
