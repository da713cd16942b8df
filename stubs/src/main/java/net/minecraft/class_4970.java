// Stand-in for the game's AbstractBlock (Minecraft 1.20.1, intermediary name class_4970).
package net.minecraft;

import com.google.common.collect.ImmutableMap;
import java.util.function.ToIntFunction;

public abstract class class_4970 {
    protected final class_4970.class_2251 field_23155;

    public class_4970(class_4970.class_2251 settings) { this.field_23155 = settings; }

    public class_1792 method_8389() { return class_1792.method_7867((class_2248) this); }

    // Behaviour a block may override; each state method below asks its block.
    public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return field_23155.air ? class_259.method_1073() : class_259.method_1077(); }
    public class_265 method_9549(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) {
        return field_23155.collidable ? state.method_26172(world, pos, context) : class_259.method_1073();
    }
    public class_265 method_25959(class_2680 state, class_1922 world, class_2338 pos) { return method_9549(state, world, pos, class_3726.method_16194()); }
    public class_1269 method_9534(class_2680 state, class_1937 world, class_2338 pos, class_1657 player, class_1268 hand, class_3965 hit) { return class_1269.field_5811; }
    public void method_9536(class_2680 state, class_1937 world, class_2338 pos, class_2680 newState, boolean moved) {
        if (state.method_31709() && !state.method_27852(newState.method_26204())) world.method_8544(pos);
    }
    public void method_9615(class_2680 state, class_1937 world, class_2338 pos, class_2680 oldState, boolean notify) {}
    public void method_9548(class_2680 state, class_1937 world, class_2338 pos, class_1297 entity) {}
    public class_2680 method_9559(class_2680 state, class_2350 direction, class_2680 neighborState, class_1936 world, class_2338 pos, class_2338 neighborPos) { return state; }
    public void method_9612(class_2680 state, class_1937 world, class_2338 pos, class_2248 sourceBlock, class_2338 sourcePos, boolean notify) {}
    public class_2680 method_9569(class_2680 state, class_2415 mirror) { return state; }
    public class_2680 method_9598(class_2680 state, class_2470 rotation) { return state; }
    public class_2464 method_9604(class_2680 state) { return class_2464.field_11458; }
    public void method_9588(class_2680 state, class_3218 world, class_2338 pos, class_5819 random) {}
    public class_3610 method_9545(class_2680 state) { return class_3612.field_15906.method_15785(); }

    public static class class_2251 {
        float hardness;
        float resistance;
        boolean collidable = true;
        boolean opaque = true;
        boolean air;
        boolean replaceable;
        boolean burnable;
        boolean toolRequired;
        class_2498 soundGroup = class_2498.field_11544;
        ToIntFunction<class_2680> luminance = state -> 0;
        class_4970.class_4973 solidBlockPredicate = (state, world, pos) -> state.method_26204().field_23155.opaque;

        protected class_2251() {}

        public static class_4970.class_2251 method_9637() { return new class_2251(); }
        /** A copy of another block's settings. */
        public static class_4970.class_2251 method_9630(class_4970 block) {
            class_2251 from = block.field_23155, copy = new class_2251();
            copy.hardness = from.hardness; copy.resistance = from.resistance; copy.collidable = from.collidable; copy.opaque = from.opaque;
            copy.air = from.air; copy.replaceable = from.replaceable; copy.burnable = from.burnable; copy.toolRequired = from.toolRequired;
            copy.soundGroup = from.soundGroup; copy.luminance = from.luminance; copy.solidBlockPredicate = from.solidBlockPredicate;
            return copy;
        }
        public class_4970.class_2251 method_9632(float strength) { return method_9629(strength, strength); }
        public class_4970.class_2251 method_9629(float hardness, float resistance) { this.hardness = hardness; this.resistance = Math.max(0.0F, resistance); return this; }
        public class_4970.class_2251 method_22488() { opaque = false; return this; }
        public class_4970.class_2251 method_9634() { collidable = false; opaque = false; return this; }
        public class_4970.class_2251 method_26236(class_4970.class_4973 predicate) { solidBlockPredicate = predicate; return this; }
        public class_4970.class_2251 method_9631(ToIntFunction<class_2680> luminance) { this.luminance = luminance; return this; }
        class_2251 air() { air = true; replaceable = true; return method_9634(); }
        class_2251 replaceable() { replaceable = true; return this; }
        class_2251 burnable() { burnable = true; return this; }
        class_2251 requiresTool() { toolRequired = true; return this; }
    }

    public static abstract class class_4971 extends class_2688<class_2248, class_2680> {
        protected class_4971(class_2248 block, ImmutableMap<class_2769<?>, Comparable<?>> entries) { super(block, entries); }

        protected abstract class_2680 method_26233();

        public class_2248 method_26204() { return field_24739; }
        public boolean method_27852(class_2248 block) { return field_24739 == block; }
        public boolean method_26164(class_6862<class_2248> tag) { return class_2370.isIn(class_7923.field_41175, field_24739, tag); }
        public boolean method_26215() { return field_24739.field_23155.air; }
        public boolean method_45474() { return field_24739.field_23155.replaceable; }
        public boolean method_50011() { return field_24739.field_23155.burnable; }
        public boolean method_29291() { return field_24739.field_23155.toolRequired; }
        public boolean method_51366() { return field_24739.field_23155.collidable && !method_26215(); }
        public boolean method_31709() { return field_24739 instanceof class_2343; }
        public float method_26214(class_1922 world, class_2338 pos) { return field_24739.field_23155.hardness; }
        /** One tick's share of breaking the block: the player's breaking speed over the hardness, over 30 (100 where it needs a tool: the stand-in has none that suits it). */
        public float method_26165(class_1657 player, class_1922 world, class_2338 pos) {
            float hardness = method_26214(world, pos);
            return hardness == -1.0F ? 0.0F : player.method_7351(method_26233()) / hardness / (method_29291() ? 100 : 30);
        }
        /**
         * This stub gives only 15 or 0, unlike the game, which gives 1 for a block that is neither
         * an opaque full cube nor transparent.
         */
        public int method_26193(class_1922 world, class_2338 pos) { return method_26212(world, pos) ? 15 : 0; }
        public boolean method_26212(class_1922 world, class_2338 pos) { return field_24739.field_23155.solidBlockPredicate.test(method_26233(), world, pos); }
        /**
         * Always true in this stub, so a block's own placement rule is never asked, unlike the
         * game's state, which asks its block's canPlaceAt.
         */
        public boolean method_26184(class_4538 world, class_2338 pos) { return true; }
        public class_3610 method_26227() { return field_24739.method_9545(method_26233()); }
        public class_2498 method_26231() { return field_24739.field_23155.soundGroup; }
        public class_2464 method_26217() { return field_24739.method_9604(method_26233()); }
        public class_2680 method_26186(class_2470 rotation) { return field_24739.method_9598(method_26233(), rotation); }
        public class_265 method_26172(class_1922 world, class_2338 pos, class_3726 context) { return field_24739.method_9530(method_26233(), world, pos, context); }
        public class_265 method_26218(class_1922 world, class_2338 pos) { return method_26172(world, pos, class_3726.method_16194()); }
        public class_265 method_26194(class_1922 world, class_2338 pos, class_3726 context) { return field_24739.method_9549(method_26233(), world, pos, context); }
        public class_265 method_26220(class_1922 world, class_2338 pos) { return method_26194(world, pos, class_3726.method_16194()); }
        public int method_26213() { return field_24739.field_23155.luminance.applyAsInt(method_26233()); }
    }

    @FunctionalInterface
    public static interface class_4973 {
        boolean test(class_2680 state, class_1922 world, class_2338 pos);
    }
}
