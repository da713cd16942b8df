/*
 * Keeps an ordered list of rules that pick, for a model class name, which node paths serve as each
 * side's grip and which matrix transforms to apply there. The list starts as the built-ins. reload
 * rebuilds it as the built-ins followed by rules parsed from shifter_hands JSON files, then swaps
 * it in as one immutable list. resolve scans that list from the end, so a rule added later wins
 * over any earlier one that also matches. A resolved Rule supplies path lists per side, and its
 * apply pushes either that side's corrections or its fallback translation, rotation and scale onto
 * the matrix stack.
 */
package lorvalin.compoundv.client.shifter;

import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_3298;
import net.minecraft.class_3300;
import net.minecraft.class_4587;
import net.minecraft.class_7833;

/** Resource-driven mapping from entity models to their hand nodes.
 *
 * <p>A rule names a model class (matched by class name) and, for each side,
 * the renderer node paths to use as that hand's grip, plus optional transform
 * corrections applied to the grip. Built-in rules can be extended or overridden
 * by {@code shifter_hands} JSON resources. */
@Environment(EnvType.CLIENT)
public final class ShifterHandMappings {
    private static final Gson GSON = new Gson();
    /**
     * Volatile and only ever replaced by a whole immutable list, so a caller of resolve sees
     * either the old or the new rule set, never a half-built one.
     */
    private static volatile List<Rule> rules = builtIns();

    private ShifterHandMappings() {}

    public static void reload(class_3300 resources) {
        List<Rule> loaded = new ArrayList<>(builtIns());
        // Only entries whose id path ends in .json are read, and the map's iteration order decides
        // the order in which files append their rules.
        Map<class_2960, class_3298> files = resources.method_14488("shifter_hands", id -> id.method_12832().endsWith(".json"));
        for (class_3298 resource : files.values()) {
            try (InputStreamReader reader = new InputStreamReader(resource.method_14482(), StandardCharsets.UTF_8)) {
                JsonElement root = JsonParser.parseReader(reader);
                // A root that is not an object is skipped silently. A missing "rules" array makes
                // getAsJsonArray return null, so the loop throws and the catch drops that file.
                if (!root.isJsonObject()) continue;
                for (JsonElement element : root.getAsJsonObject().getAsJsonArray("rules")) {
                    // Gson maps JSON keys onto the Rule field names (model, left, right,
                    // translation, rotation, scale, leftCorrections, rightCorrections), and each
                    // correction onto type, x, y and z.
                    Rule parsed = GSON.fromJson(element, Rule.class);
                    // Rules with a missing or blank model are dropped because resolve matches on
                    // that string. Rules added before a later element fails in the same file stay
                    // in the list.
                    if (parsed != null && parsed.model != null && !parsed.model.isBlank()) loaded.add(parsed.normalized());
                }
            } catch (Exception ignored) { /* malformed client-pack JSON must not block load */ }
        }
        // Built-ins sit first, so resolve's backward scan reaches a resource rule for the same
        // model before the built-in one.
        rules = List.copyOf(loaded);
    }

    /** Later matching rules override earlier ones, so resource packs can replace built-ins. */
    static Rule resolve(String modelClassName) {
        // Matching is by substring, not equality, so "com.example.WolfEntityModel" matches
        // "WolfEntityModel". When two rules match, the higher index wins, and this holds among
        // built-ins too.
        for (int i = rules.size() - 1; i >= 0; i--) {
            Rule rule = rules.get(i);
            if (modelClassName.contains(rule.model)) return rule;
        }
        // EMPTY has a blank model, so its isPresent is false and both of its path lists are empty.
        return Rule.EMPTY;
    }

    /**
     * Rules built here carry null translation, rotation and scale. A side without corrections
     * therefore falls back in apply to zero translation, zero rotation and unit scale, which
     * leaves the matrices unchanged.
     */
    private static List<Rule> builtIns() {
        List<Rule> out = new ArrayList<>();
        out.add(rule("BipedEntityModel", List.of("root/3", "left_arm"), List.of("root/2", "right_arm")));
        // In the quadruped helper the left grip gets x 0.125 and the right gets -0.125, so Wolf's
        // left side becomes translate(0.125, -0.75, 0.25).
        out.add(rule("QuadrupedEntityModel", List.of("root/5", "left_front_leg"), List.of("root/4", "right_front_leg"), quadruped(true, -0.625f, 0.375f), quadruped(false, -0.625f, 0.375f)));
        out.add(rule("WolfEntityModel", List.of("root/5", "left_front_leg"), List.of("root/4", "right_front_leg"), quadruped(true, -0.75f, 0.25f), quadruped(false, -0.75f, 0.25f)));
        out.add(rule("FoxEntityModel", List.of("root/5", "left_front_leg"), List.of("root/4", "right_front_leg"), quadruped(true, -0.75f, 0.375f), quadruped(false, -0.75f, 0.375f)));
        out.add(rule("HorseEntityModel", List.of("root/5", "left_front_leg"), List.of("root/4", "right_front_leg"), quadruped(true, -0.75f, 0.625f), quadruped(false, -0.75f, 0.625f)));
        out.add(rule("OcelotEntityModel", List.of("root/4", "left_front_leg"), List.of("root/5", "right_front_leg"), quadruped(true, -0.75f, 0.25f), quadruped(false, -0.75f, 0.25f)));
        out.add(rule("LlamaEntityModel", List.of("root/5", "left_front_leg"), List.of("root/4", "right_front_leg"), quadruped(true, -0.75f, 0.625f), quadruped(false, -0.75f, 0.625f)));
        // Spider corrections depend on their order. The left side gives rotate(0, -45, -45), then
        // translate(0.125, -1.125, 0.0625), then rotate(0, 0, 90), and the right side flips each
        // sign.
        out.add(rule("SpiderEntityModel", List.of("left_front_leg"), List.of("right_front_leg"), spider(true), spider(false)));
        out.add(rule("CreeperEntityModel", List.of("left_front_leg"), List.of("right_front_leg"), quadruped(true, -0.75f, 0.25f), quadruped(false, -0.75f, 0.25f)));
        out.add(rule("VillagerResemblingModel", List.of("left_leg"), List.of("right_leg"), translate(0.25f, -0.75f, 0.0f), translate(-0.25f, -0.75f, 0.0f)));
        out.add(rule("IllagerEntityModel", List.of("left_arm"), List.of("right_arm")));
        out.add(rule("IronGolemEntityModel", List.of("left_arm"), List.of("right_arm"), translate(-0.3125f, -0.53125f, 0.0f), translate(0.3125f, -0.53125f, 0.0f)));
        out.add(rule("BatEntityModel", List.of("left_wing"), List.of("right_wing")));
        out.add(rule("WitherEntityModel", List.of("left_head"), List.of("right_head")));
        out.add(rule("GhastEntityModel", List.of("tentacle2", "tentacle_2"), List.of("tentacle0", "tentacle_0"), translate(-0.015625f, -1.35f, 0.3125f), translate(-0.140625f, -1.2875f, 0.3125f)));
        // Both sides name the same node and the same offset, so the left and right grips coincide.
        out.add(rule("SquidEntityModel", List.of("tentacle6", "tentacle_6"), List.of("tentacle6", "tentacle_6"), translate(-0.375f, -1.3125f, 0.3125f), translate(-0.375f, -1.3125f, 0.3125f)));
        out.add(rule("BlazeEntityModel", List.of("part1", "rod1"), List.of("part0", "rod0")));
        return Collections.unmodifiableList(out);
    }

    private static Rule rule(String model, List<String> left, List<String> right) { return rule(model, left, right, List.of(), List.of()); }
    private static Rule rule(String model, List<String> left, List<String> right, List<Correction> leftCorrections, List<Correction> rightCorrections) {
        return new Rule(model, left, right, null, null, null, leftCorrections, rightCorrections);
    }
    private static List<Correction> translate(float x, float y, float z) { return List.of(new Correction("translate", x, y, z)); }
    /**
     * Only x depends on the side, while y and the third argument pass straight through as y and z.
     */
    private static List<Correction> quadruped(boolean left, float y, float lateral) { return translate(left ? 0.125f : -0.125f, y, lateral); }
    private static List<Correction> spider(boolean left) {
        float side = left ? -1.0f : 1.0f;
        return List.of(new Correction("rotate", 0f, 45f * side, 45f * side), new Correction("translate", left ? 0.125f : -0.125f, -1.125f, 0.0625f), new Correction("rotate", 0f, 0f, left ? 90f : -90f));
    }

    @Environment(EnvType.CLIENT) static final class Rule {
        static final Rule EMPTY = new Rule("", List.of(), List.of(), null, null, null, List.of(), List.of());
        /**
         * translation, rotation and scale are used only when that side's correction list is null
         * or empty. Each must hold exactly three values, or its default is used.
         */
        final String model; final List<String> left, right; final float[] translation, rotation, scale; final List<Correction> leftCorrections, rightCorrections;
        Rule(String model, List<String> left, List<String> right, float[] translation, float[] rotation, float[] scale, List<Correction> leftCorrections, List<Correction> rightCorrections) {
            this.model = model; this.left = left; this.right = right; this.translation = translation; this.rotation = rotation; this.scale = scale; this.leftCorrections = leftCorrections; this.rightCorrections = rightCorrections;
        }
        /**
         * Gives a JSON-parsed rule non-null immutable lists and replaces missing or wrongly sized
         * arrays with zero translation, zero rotation and unit scale. List.copyOf throws on null
         * elements, and the catch in reload absorbs that.
         */
        Rule normalized() {
            return new Rule(model, left == null ? List.of() : List.copyOf(left), right == null ? List.of() : List.copyOf(right), valid(translation, new float[]{0f,0f,0f}), valid(rotation, new float[]{0f,0f,0f}), valid(scale, new float[]{1f,1f,1f}), leftCorrections == null ? List.of() : List.copyOf(leftCorrections), rightCorrections == null ? List.of() : List.copyOf(rightCorrections));
        }
        List<String> paths(boolean left) { return left ? this.left : this.right; }
        /**
         * False for EMPTY and for any rule whose model is null or blank.
         */
        boolean isPresent() { return model != null && !model.isBlank(); }
        void apply(class_4587 matrices, boolean left) {
            List<Correction> corrections = left ? leftCorrections : rightCorrections;
            // A non-empty correction list replaces the fallback transform entirely, so the two are
            // never combined.
            if (corrections != null && !corrections.isEmpty()) {
                for (Correction correction : corrections) correction.apply(matrices);
                return;
            }
            float[] translation = valid(this.translation, new float[]{0f,0f,0f});
            float[] rotation = valid(this.rotation, new float[]{0f,0f,0f});
            float[] scale = valid(this.scale, new float[]{1f,1f,1f});
            matrices.method_46416(translation[0], translation[1], translation[2]);
            // The rotations follow the order of the x, y and z values, each converted from degrees
            // through its class_7833 constant. Reordering these calls changes the final
            // orientation.
            matrices.method_22907(class_7833.field_40714.rotationDegrees(rotation[0]));
            matrices.method_22907(class_7833.field_40716.rotationDegrees(rotation[1]));
            matrices.method_22907(class_7833.field_40718.rotationDegrees(rotation[2]));
            matrices.method_22905(scale[0], scale[1], scale[2]);
        }
        /**
         * An array with any length other than three falls back entirely rather than being padded.
         */
        private static float[] valid(float[] value, float[] fallback) { return value != null && value.length == 3 ? value : fallback; }
    }

    @Environment(EnvType.CLIENT) static final class Correction {
        final String type; final float x, y, z;
        Correction(String type, float x, float y, float z) { this.type=type; this.x=x; this.y=y; this.z=z; }
        void apply(class_4587 matrices) {
            // Type strings are case-sensitive, and any other type, including null, applies
            // nothing. A rotate correction uses the same x, then y, then z order as the Rule
            // fallback.
            if ("translate".equals(type)) matrices.method_46416(x,y,z);
            else if ("scale".equals(type)) matrices.method_22905(x,y,z);
            else if ("rotate".equals(type)) { matrices.method_22907(class_7833.field_40714.rotationDegrees(x)); matrices.method_22907(class_7833.field_40716.rotationDegrees(y)); matrices.method_22907(class_7833.field_40718.rotationDegrees(z)); }
        }
    }
}
