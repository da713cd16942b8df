// Stand-in for the game's RenderPhase (Minecraft 1.20.1, intermediary name class_4668): named setup and teardown actions.
package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;
import java.util.Optional;
import java.util.function.Supplier;

public abstract class class_4668 {
    protected static final class_4668.class_5942 field_29441 = new class_5942(class_757::method_34546);
    protected static final class_4668.class_4683 field_21377 = new class_4683(class_1059.field_5275, false, false);
    protected static final class_4668.class_4685 field_21367 = new class_4685("lightning_transparency");
    protected static final class_4668.class_4685 field_21370 = new class_4685("translucent_transparency");
    protected static final class_4668.class_4672 field_21348 = new class_4672("<=");
    protected static final class_4668.class_4671 field_21345 = new class_4671(false);
    protected static final class_4668.class_4676 field_21383 = new class_4676(true);
    protected static final class_4668.class_4684 field_21379 = new class_4684("default_texturing", () -> {}, () -> {});
    protected static final class_4668.class_4686 field_21349 = new class_4686(true, true);
    protected static final class_4668.class_4686 field_21350 = new class_4686(true, false);

    protected final String name;
    private final Runnable beginAction;
    private final Runnable endAction;

    public class_4668(String name, Runnable beginAction, Runnable endAction) {
        this.name = name;
        this.beginAction = beginAction;
        this.endAction = endAction;
    }

    public void method_23516() {
        beginAction.run();
    }

    public void method_23518() {
        endAction.run();
    }

    @Override
    public String toString() {
        return name;
    }

    /** Cull */
    public static class class_4671 extends class_4668 {
        public class_4671(boolean cull) {
            super("cull", cull ? RenderSystem::enableCull : RenderSystem::disableCull, RenderSystem::enableCull);
        }
    }

    /** DepthTest */
    public static class class_4672 extends class_4668 {
        /**
         * The function string is ignored in this stub, so every depth test phase just turns the
         * test on and then off, unlike the game, which sets the depth function from that string.
         */
        public class_4672(String function) {
            super("depth_test", RenderSystem::enableDepthTest, RenderSystem::disableDepthTest);
        }
    }

    /** Lightmap */
    public static class class_4676 extends class_4668 {
        /**
         * The flag is ignored and both actions are empty here, unlike the game, where this phase
         * turns the lightmap texture on or off.
         */
        public class_4676(boolean lightmap) {
            super("lightmap", () -> {}, () -> {});
        }
    }

    /** Target */
    public static class class_4678 extends class_4668 {
        public class_4678(String name, Runnable beginAction, Runnable endAction) {
            super(name, beginAction, endAction);
        }
    }

    /** Texturing */
    public static class class_4684 extends class_4668 {
        public class_4684(String name, Runnable beginAction, Runnable endAction) {
            super(name, beginAction, endAction);
        }
    }

    /** Transparency */
    public static class class_4685 extends class_4668 {
        /**
         * This stub only turns blending on, with no blend function for the named mode, unlike the
         * game's transparency phases, which each set their own function.
         */
        public class_4685(String name) {
            super(name, RenderSystem::enableBlend, () -> {
                RenderSystem.disableBlend();
                RenderSystem.defaultBlendFunc();
            });
        }
    }

    /** WriteMaskState */
    public static class class_4686 extends class_4668 {
        /**
         * The color flag is ignored in this stub, so color writes are never masked, unlike the
         * game, which turns them off when color is false.
         */
        public class_4686(boolean color, boolean depth) {
            super("write_mask_state", () -> RenderSystem.depthMask(depth), () -> RenderSystem.depthMask(true));
        }
    }

    /** TextureBase: a texture phase that may name its texture. */
    public static class class_5939 extends class_4668 {
        public class_5939(Runnable beginAction, Runnable endAction) {
            super("texture", beginAction, endAction);
        }

        public Optional<class_2960> method_23564() {
            return Optional.empty();
        }
    }

    /** Texture */
    public static class class_4683 extends class_5939 {
        private final Optional<class_2960> id;

        /**
         * Blur and mipmap are ignored here, unlike the game, which sets the texture's filter from
         * them before binding it.
         */
        public class_4683(class_2960 id, boolean blur, boolean mipmap) {
            super(() -> RenderSystem.setShaderTexture(0, id), () -> {});
            this.id = Optional.of(id);
        }

        @Override
        public Optional<class_2960> method_23564() {
            return id;
        }
    }

    /** ShaderProgram: makes the supplied program current. */
    public static class class_5942 extends class_4668 {
        public class_5942(Supplier<class_5944> program) {
            super("shader", () -> RenderSystem.setShader(program), () -> {});
        }
    }
}
