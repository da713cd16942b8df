/*
 * Classifies block states and fluid positions as fire sources for the lamplighter power, and
 * supplies what callers need once a source is found: how many uses it yields, its visual style,
 * the point the fire is drawn from, and how to put it out. Every world check calls
 * world.method_22340(pos) first. The block groups in isWorldSource, yield and extinguish match, so
 * a state counted as a source by one of them is also handled by the others.
 */
package lorvalin.compoundv.lamplighter;

import net.minecraft.class_1309;
import net.minecraft.class_1657;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_243;
import net.minecraft.class_2680;
import net.minecraft.class_3218;
import net.minecraft.class_3486;
import net.minecraft.class_3922;

public final class LamplighterFireSource {
    private LamplighterFireSource() {
    }

    /**
     * Widens a player to class_1309 so players and other entities share one wetness check.
     */
    public static boolean isWet(class_1657 player) {
        return isWet((class_1309) player);
    }

    public static boolean isWet(class_1309 entity) {
        return entity.method_5799() || entity.method_5869();
    }

    /**
     * Accepts three groups of states: field_10036 and field_22089 always, four further states
     * always, and field_17350 or field_23860 only while lit.
     */
    public static boolean isWorldSource(class_2680 state) {
        if (state.method_27852(class_2246.field_10036) || state.method_27852(class_2246.field_22089)) {
            return true;
        }
        if (state.method_27852(class_2246.field_10336) || state.method_27852(class_2246.field_10099)
                || state.method_27852(class_2246.field_22092) || state.method_27852(class_2246.field_22093)) {
            return true;
        }
        // The property is read only after the block check passes, and Boolean.TRUE.equals turns
        // any value other than true into false.
        return (state.method_27852(class_2246.field_17350) || state.method_27852(class_2246.field_23860))
                && Boolean.TRUE.equals(state.method_11654(class_3922.field_17352));
    }

    /**
     * Lava is not a finite source; it is tested separately by isLavaSource and has no yield.
     */
    public static boolean isFiniteSource(class_3218 world, class_2338 pos) {
        return world.method_22340(pos) && isWorldSource(world.method_8320(pos));
    }

    public static boolean isLavaSource(class_3218 world, class_2338 pos) {
        return world.method_22340(pos) && world.method_8316(pos).method_15767(class_3486.field_15518);
    }

    /**
     * The height is added to method_24955(pos). Lava is tested first, so a lava position gets 1.02
     * whatever its block state. The two lit-property blocks get 0.72 even when unlit, and every
     * other state gets 0.5.
     */
    public static class_243 sourceCenter(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        double height;
        if (isLavaSource(world, pos)) {
            height = 1.02D;
        } else if (state.method_27852(class_2246.field_17350) || state.method_27852(class_2246.field_23860)) {
            height = 0.72D;
        } else {
            height = 0.5D;
        }
        return class_243.method_24955(pos).method_1031(0.0D, height, 0.0D);
    }

    public static boolean isSoul(class_2680 state) {
        return state.method_27852(class_2246.field_22089) || state.method_27852(class_2246.field_22092)
                || state.method_27852(class_2246.field_22093) || state.method_27852(class_2246.field_23860);
    }

    /**
     * Branch order matters: field_23860 returns 20, while field_17350 and any state not listed
     * fall through to the default of 10, as field_22089 does.
     */
    public static int yield(class_2680 state) {
        if (state.method_27852(class_2246.field_10336) || state.method_27852(class_2246.field_10099)) {
            return 5;
        }
        if (state.method_27852(class_2246.field_22092) || state.method_27852(class_2246.field_22093)) {
            return 10;
        }
        if (state.method_27852(class_2246.field_10036)) {
            return 5;
        }
        if (state.method_27852(class_2246.field_23860)) {
            return 20;
        }
        return 10;
    }

    /**
     * The lava flag overrides the block state, so soul blocks next to lava still give LAVA.
     */
    public static LamplighterManager.FireStyle style(class_2680 state, boolean lava) {
        if (lava) {
            return LamplighterManager.FireStyle.LAVA;
        }
        return isSoul(state) ? LamplighterManager.FireStyle.SOUL : LamplighterManager.FireStyle.NORMAL;
    }

    /**
     * Each branch returns the world call's own result. The lit-property blocks keep their block
     * and only have field_17352 set to false, using update flag 3; any other state returns false
     * and changes nothing.
     */
    public static boolean extinguish(class_3218 world, class_2338 pos) {
        class_2680 state = world.method_8320(pos);
        if (state.method_27852(class_2246.field_10036) || state.method_27852(class_2246.field_22089)) {
            return world.method_8650(pos, false);
        }
        if ((state.method_27852(class_2246.field_17350) || state.method_27852(class_2246.field_23860))
                && Boolean.TRUE.equals(state.method_11654(class_3922.field_17352))) {
            return world.method_8652(pos, state.method_11657(class_3922.field_17352, false), 3);
        }
        if (state.method_27852(class_2246.field_10336) || state.method_27852(class_2246.field_10099)
                || state.method_27852(class_2246.field_22092) || state.method_27852(class_2246.field_22093)) {
            return world.method_22352(pos, true);
        }
        return false;
    }
}
