// Stand-in for the game's RenderLayer (Minecraft 1.20.1, intermediary name class_1921).
package net.minecraft;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

public abstract class class_1921 extends class_4668 {
    private static final class_293 BLOCK_FORMAT = new class_293("POSITION_COLOR_TEXTURE_LIGHT_NORMAL");
    private static final class_293 LINES_FORMAT = new class_293("LINES");
    private static final class_1921 CUTOUT = block("cutout", false);
    private static final class_1921 TRANSLUCENT = block("translucent", true);
    /**
     * Uses the block layers' draw mode and no shader or line width phase, where the game's lines
     * layer draws in line mode.
     */
    private static final class_1921 LINES = method_24049("lines", LINES_FORMAT, class_293.class_5596.field_27382, 256, false, false,
            class_4688.method_23598().method_23615(field_21370).method_23603(field_21345).method_23617(false));
    private static final class_1921 DEBUG_QUADS = method_24049("debug_quads", class_290.field_1576, class_293.class_5596.field_27382, 256, false, true,
            class_4688.method_23598().method_23615(field_21370).method_23603(field_21345).method_23617(false));
    private static final Function<class_2960, class_1921> ENTITY_SOLID = entity("entity_solid", false);
    private static final Function<class_2960, class_1921> ENTITY_CUTOUT_NO_CULL = entity("entity_cutout_no_cull", false);
    private static final Function<class_2960, class_1921> ENTITY_TRANSLUCENT = entity("entity_translucent", true);
    private static final Function<class_2960, class_1921> ENTITY_TRANSLUCENT_CULL = entity("entity_translucent_cull", true);
    private static final Function<class_2960, class_1921> ENTITY_TRANSLUCENT_EMISSIVE = entity("entity_translucent_emissive", true);
    private static final Function<class_2960, class_1921> EYES = entity("eyes", true);

    private final class_293 vertexFormat;
    private final class_293.class_5596 drawMode;
    private final int expectedBufferSize;
    private final boolean hasCrumbling;
    private final boolean translucent;

    public class_1921(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize,
            boolean hasCrumbling, boolean translucent, Runnable startAction, Runnable endAction) {
        super(name, startAction, endAction);
        this.vertexFormat = vertexFormat;
        this.drawMode = drawMode;
        this.expectedBufferSize = expectedBufferSize;
        this.hasCrumbling = hasCrumbling;
        this.translucent = translucent;
    }

    public static class_1921.class_4687 method_24049(String name, class_293 vertexFormat, class_293.class_5596 drawMode,
            int expectedBufferSize, boolean hasCrumbling, boolean translucent, class_1921.class_4688 phases) {
        return new class_4687(name, vertexFormat, drawMode, expectedBufferSize, hasCrumbling, translucent, phases);
    }

    /**
     * Block layers set only a texture and, if translucent, a transparency phase; the game's also
     * set a shader program and the lightmap.
     */
    private static class_1921 block(String name, boolean translucent) {
        return method_24049(name, BLOCK_FORMAT, class_293.class_5596.field_27382, 2097152, true, translucent,
                class_4688.method_23598().texture(field_21377).method_23615(translucent ? field_21370 : null).method_23617(true));
    }

    /** One layer per texture, made on first use and kept, as the game memoises its entity layers. */
    private static Function<class_2960, class_1921> entity(String name, boolean translucent) {
        Map<class_2960, class_1921> layers = new ConcurrentHashMap<>();
        // Entity layers get only their texture and an optional transparency phase, though each of
        // the game's also names a shader program.
        return texture -> layers.computeIfAbsent(texture, id -> method_24049(name, class_290.field_1580,
                class_293.class_5596.field_27382, 256, true, translucent,
                class_4688.method_23598().texture(new class_4683(id, false, false))
                        .method_23615(translucent ? field_21370 : null).method_23617(true)));
    }

    public static class_1921 method_23581() { return CUTOUT; }
    public static class_1921 method_23583() { return TRANSLUCENT; }
    public static class_1921 method_23594() { return LINES; }
    public static class_1921 method_49042() { return DEBUG_QUADS; }
    public static class_1921 method_23572(class_2960 texture) { return ENTITY_SOLID.apply(texture); }
    public static class_1921 method_23578(class_2960 texture) { return ENTITY_CUTOUT_NO_CULL.apply(texture); }
    public static class_1921 method_23580(class_2960 texture) { return ENTITY_TRANSLUCENT.apply(texture); }
    public static class_1921 method_23689(class_2960 texture) { return ENTITY_TRANSLUCENT_CULL.apply(texture); }
    public static class_1921 method_42600(class_2960 texture) { return ENTITY_TRANSLUCENT_EMISSIVE.apply(texture); }
    public static class_1921 method_23026(class_2960 texture) { return EYES.apply(texture); }

    public int method_22722() { return expectedBufferSize; }
    public class_293 method_23031() { return vertexFormat; }
    public class_293.class_5596 method_23033() { return drawMode; }
    public boolean method_23037() { return hasCrumbling; }
    public boolean method_24295() { return false; }
    public boolean method_43332() { return !drawMode.shareVertices; }

    /** MultiPhase: a layer whose setup and teardown are its phases, in order. */
    public static class class_4687 extends class_1921 {
        private final class_1921.class_4688 field_21403;

        class_4687(String name, class_293 vertexFormat, class_293.class_5596 drawMode, int expectedBufferSize,
                boolean hasCrumbling, boolean translucent, class_1921.class_4688 phases) {
            super(name, vertexFormat, drawMode, expectedBufferSize, hasCrumbling, translucent,
                    () -> phases.phases.forEach(class_4668::method_23516),
                    () -> phases.phases.forEach(class_4668::method_23518));
            this.field_21403 = phases;
        }

        @Override
        public String toString() {
            return "RenderType[" + name + ":" + field_21403.phases + "]";
        }
    }

    /** MultiPhaseParameters */
    public static final class class_4688 {
        final class_4668.class_5939 field_21406;
        final java.util.List<class_4668> phases;

        private class_4688(class_4668.class_5939 texture, java.util.List<class_4668> phases) {
            this.field_21406 = texture;
            this.phases = phases;
        }

        public static class_1921.class_4688.class_4689 method_23598() {
            return new class_4689();
        }

        /** Builder: phases left unset are skipped. */
        public static class class_4689 {
            private class_4668.class_5939 texture = new class_4668.class_5939(() -> {}, () -> {});
            private class_4668.class_5942 program;
            private class_4668.class_4685 transparency;
            private class_4668.class_4671 cull;
            private class_4668.class_4678 target;
            private class_4668.class_4686 writeMaskState;

            class_4689() {}

            public class_1921.class_4688.class_4689 texture(class_4668.class_5939 texture) { this.texture = texture; return this; }
            public class_1921.class_4688.class_4689 method_34578(class_4668.class_5942 program) { this.program = program; return this; }
            public class_1921.class_4688.class_4689 method_23615(class_4668.class_4685 transparency) { this.transparency = transparency; return this; }
            public class_1921.class_4688.class_4689 method_23603(class_4668.class_4671 cull) { this.cull = cull; return this; }
            public class_1921.class_4688.class_4689 method_23610(class_4668.class_4678 target) { this.target = target; return this; }
            public class_1921.class_4688.class_4689 method_23616(class_4668.class_4686 writeMaskState) { this.writeMaskState = writeMaskState; return this; }

            /**
             * The outline flag is ignored, and no layer here reports outline use; in the game the
             * flag decides whether a layer feeds the glowing-entity outline.
             */
            public class_1921.class_4688 method_23617(boolean affectsOutline) {
                java.util.List<class_4668> phases = new java.util.ArrayList<>();
                // Unset phases are dropped, so nothing sets their state; the game's builder starts
                // every phase at a default, such as culling on and no transparency, and applies
                // them all.
                for (class_4668 phase : new class_4668[] {texture, program, transparency, cull, target, writeMaskState}) {
                    if (phase != null) phases.add(phase);
                }
                return new class_4688(texture, java.util.List.copyOf(phases));
            }
        }
    }
}
