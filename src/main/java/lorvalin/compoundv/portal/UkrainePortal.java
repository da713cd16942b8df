/*
 * Adds a custom portal block and a use-block hook that lights it. When a player uses one of two
 * igniter items near an empty upright frame, findBesideFrame searches around the clicked block for
 * an interior cell. Frame.find then measures the opening and checks the coloured rim using
 * UkrainePortalFramePalette. On the server, a valid frame is filled with portal blocks and the
 * igniter is used up. Each portal block re-runs Frame.find whenever a neighbour changes and turns
 * into field_10124 when the frame no longer checks out, so breaking the rim clears the portal.
 */
package lorvalin.compoundv.portal;

import lorvalin.compoundv.TheBoysMod;

import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.minecraft.class_1268;
import net.minecraft.class_1269;
import net.minecraft.class_1657;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1936;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2378;
import net.minecraft.class_2390;
import net.minecraft.class_2423;
import net.minecraft.class_2680;
import net.minecraft.class_3222;
import net.minecraft.class_3417;
import net.minecraft.class_3419;
import net.minecraft.class_4970;
import net.minecraft.class_5819;
import net.minecraft.class_7923;

import org.joml.Vector3f;

/** The Ukraine portal, lit with flint and steel or a fire charge. */
public final class UkrainePortal {
    /**
     * Registered when the class loads. It copies the settings of field_10316 and gives every state
     * a fixed light level of 11.
     */
    public static final WoolPortalBlock BLOCK = class_2378.method_10230(
            class_7923.field_41175,
            TheBoysMod.id("ukraine_portal"),
            new WoolPortalBlock(class_4970.class_2251.method_9630(class_2246.field_10316).method_9631(state -> 11)));

    /**
     * The two axes a frame may face. findBesideFrame tries field_11048 first for each candidate
     * cell.
     */
    private static final class_2350.class_2351[] HORIZONTAL_AXES = {
            class_2350.class_2351.field_11048,
            class_2350.class_2351.field_11051
    };

    private UkrainePortal() {
    }

    public static void register() {
        UseBlockCallback.EVENT.register((player, world, hand, hit) -> {
            class_1799 stack = player.method_5998(hand);
            // Any item other than the two igniters, or a click with no valid frame nearby, returns
            // field_5811 and leaves the click to other handlers.
            if (!stack.method_31574(class_1802.field_8884) && !stack.method_31574(class_1802.field_8814)) {
                return class_1269.field_5811;
            }

            Frame frame = findBesideFrame(world, hit.method_17777());
            if (frame == null) {
                return class_1269.field_5811;
            }
            // The frame is searched on both sides, but only the server places blocks, uses up the
            // item and plays the sound.
            if (!world.field_9236) {
                frame.fill(world);
                consumeIgniter(player, stack, hand);
                world.method_8396(null, hit.method_17777(), class_3417.field_15145, class_3419.field_15245,
                        1.0F, 0.8F + world.method_8409().method_43057() * 0.4F);
            }
            // The result depends on the same side flag, so the use is reported as handled on both
            // sides once a frame is found.
            return class_1269.method_29236(world.field_9236);
        });
        TheBoysMod.LOGGER.info("Registering Ukraine portal.");
    }

    private static Frame findBesideFrame(class_1936 world, class_2338 clicked) {
        // Scans the 3x3x3 block around the clicked position, with y as the outer loop, then x,
        // then z. The first interior cell that yields a valid frame on either axis wins.
        for (int y = -1; y <= 1; y++) {
            for (int x = -1; x <= 1; x++) {
                for (int z = -1; z <= 1; z++) {
                    class_2338 candidate = clicked.method_10069(x, y, z);
                    if (!isInterior(world.method_8320(candidate))) {
                        continue;
                    }
                    for (class_2350.class_2351 axis : HORIZONTAL_AXES) {
                        Frame frame = Frame.find(world, candidate, axis);
                        if (frame != null) {
                            return frame;
                        }
                    }
                }
            }
        }
        return null;
    }

    private static void consumeIgniter(class_1657 player, class_1799 stack, class_1268 hand) {
        // Nothing is used up when the player's field_7477 ability flag is set.
        if (player.method_31549().field_7477) {
            return;
        }
        // The field_8814 item loses one from its stack. The other igniter takes one point of
        // damage instead, but only for a server-side player, and the callback reports the hand if
        // it breaks.
        if (stack.method_31574(class_1802.field_8814)) {
            stack.method_7934(1);
        } else if (player instanceof class_3222 serverPlayer) {
            stack.method_7956(1, serverPlayer, broken -> broken.method_20236(hand));
        }
    }

    /**
     * frameY counts rim rows from 0 at the bottom. With outerHeight 5 the split is at 5/2 = 2, so
     * rows 0 and 1 use field_10490 and rows 2 to 4 use field_10294.
     */
    static class_2248 expectedFrameBlock(int frameY, int outerHeight) {
        return UkrainePortalFramePalette.isYellow(frameY, outerHeight)
                ? class_2246.field_10490
                : class_2246.field_10294;
    }

    private static boolean isInterior(class_2680 state) {
        // A lit portal block counts as interior, so neighbour updates during filling, and later
        // checks, still find the same frame.
        return state.method_26215()
                || state.method_27852(class_2246.field_10036)
                || state.method_27852(class_2246.field_22089)
                || state.method_27852(BLOCK);
    }

    /**
     * The interior of an upright frame, measured from its bottom-left interior block along {@code across}.
     */
    private record Frame(
            class_2338 bottomLeft,
            class_2350 across,
            class_2350.class_2351 axis,
            int width,
            int height) {
        private static Frame find(class_1936 world, class_2338 seed, class_2350.class_2351 axis) {
            // On the field_11048 axis the frame runs along field_11034; on any other axis it runs
            // along field_11035.
            class_2350 across = axis == class_2350.class_2351.field_11048 ? class_2350.field_11034 : class_2350.field_11035;
            class_2338 bottom = seed;
            // Drops at most 21 blocks down from the seed, then walks at most 21 blocks toward the
            // opposite of across, to reach the bottom-left interior cell.
            for (int i = 0; i < 21 && isInterior(world.method_8320(bottom.method_10074())); i++) {
                bottom = bottom.method_10074();
            }
            class_2338 leftInterior = bottom;
            for (int i = 0; i < 21 && isInterior(world.method_8320(leftInterior.method_10093(across.method_10153()))); i++) {
                leftInterior = leftInterior.method_10093(across.method_10153());
            }
            int width = 0;
            // Counting can reach 22, one more than allowed, so an opening wider than 21 is caught
            // by the check below rather than cut off and accepted.
            for (; width <= 21 && isInterior(world.method_8320(leftInterior.method_10079(across, width))); width++) {
            }
            // A valid interior is 2 to 21 wide and 3 to 21 tall, so the smallest lit portal is a
            // 2x3 opening.
            if (width < 2 || width > 21) {
                return null;
            }

            // Counts the rows above the bottom one in which every cell across the width is
            // interior. The first row with a blocked cell ends the count and marks the top rim.
            int height = 0;
            for (; height <= 21; height++) {
                boolean rowInterior = true;
                for (int x = 0; x < width; x++) {
                    if (!isInterior(world.method_8320(leftInterior.method_10079(across, x).method_10086(height)))) {
                        rowInterior = false;
                        break;
                    }
                }
                if (!rowInterior) {
                    break;
                }
            }
            if (height < 3 || height > 21) {
                return null;
            }

            Frame frame = new Frame(leftInterior, across, axis, width, height);
            // The interior size alone is not enough. The rim must also match the palette, row by
            // row.
            return frame.hasCorrectPerimeter(world) ? frame : null;
        }

        /** Checks the ring of frame blocks around the interior against the colour palette. */
        private boolean hasCorrectPerimeter(class_1936 world) {
            // Counts the rim rows as well, so a 3-high interior gives outerHeight 5.
            int outerHeight = height + 2;
            for (int x = -1; x <= width; x++) {
                if (!world.method_8320(bottomLeft.method_10079(across, x).method_10074()).method_27852(
                        expectedFrameBlock(0, outerHeight))) {
                    return false;
                }
                if (!world.method_8320(bottomLeft.method_10079(across, x).method_10086(height)).method_27852(
                        expectedFrameBlock(outerHeight - 1, outerHeight))) {
                    return false;
                }
            }
            // Side columns at each interior height y are rim row y+1. The bottom and top rows
            // above include the four corners, since x runs from -1 to width.
            for (int y = 0; y < height; y++) {
                class_2248 expected = expectedFrameBlock(y + 1, outerHeight);
                if (!world.method_8320(bottomLeft.method_10093(across.method_10153()).method_10086(y)).method_27852(expected)) {
                    return false;
                }
                if (!world.method_8320(bottomLeft.method_10079(across, width).method_10086(y)).method_27852(expected)) {
                    return false;
                }
            }
            return true;
        }

        private void fill(class_1936 world) {
            // The portal's axis property matches the frame's axis, so a later re-check from any of
            // its blocks measures along the same direction.
            class_2680 portal = BLOCK.method_9564().method_11657(class_2423.field_11310, axis);
            for (int y = 0; y < height; y++) {
                for (int x = 0; x < width; x++) {
                    // Flag 3 sends a block update and syncs the change to clients.
                    world.method_8652(bottomLeft.method_10079(across, x).method_10086(y), portal, 3);
                }
            }
        }
    }

    /** Portal block that disappears once its frame is no longer valid. */
    public static final class WoolPortalBlock extends class_2423 {
        private static final class_2390 LIME_DUST =
                new class_2390(new Vector3f(0.48F, 1.0F, 0.05F), 1.0F);

        private WoolPortalBlock(class_4970.class_2251 settings) {
            super(settings);
        }

        @Override
        public class_2680 method_9559(
                class_2680 state,
                class_2350 direction,
                class_2680 neighborState,
                class_1936 world,
                class_2338 pos,
                class_2338 neighborPos) {
            // Any neighbour change re-measures the whole frame starting from this block, so a
            // broken rim or a blocked interior cell turns this block into field_10124.
            class_2350.class_2351 axis = state.method_11654(field_11310);
            return Frame.find(world, pos, axis) == null ? class_2246.field_10124.method_9564() : state;
        }

        @Override
        public void method_9496(class_2680 state, class_1937 world, class_2338 pos, class_5819 random) {
            // Plays the sound about once in 100 display ticks, at a pitch between 0.8 and 1.2.
            if (random.method_43048(100) == 0) {
                world.method_8486(pos.method_10263() + 0.5D, pos.method_10264() + 0.5D, pos.method_10260() + 0.5D,
                        class_3417.field_14802, class_3419.field_15245, 0.5F,
                        random.method_43057() * 0.4F + 0.8F, false);
            }
            // Emits four lime dust particles each tick at random points inside the block, with
            // each velocity component between -0.075 and 0.075.
            for (int i = 0; i < 4; i++) {
                world.method_8406(LIME_DUST,
                        pos.method_10263() + random.method_43058(),
                        pos.method_10264() + random.method_43058(),
                        pos.method_10260() + random.method_43058(),
                        (random.method_43058() - 0.5D) * 0.15D,
                        (random.method_43058() - 0.5D) * 0.15D,
                        (random.method_43058() - 0.5D) * 0.15D);
            }
        }
    }
}
