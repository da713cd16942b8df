/*
 * Holds a per-thread stack of preview frames, so code that runs during a preview render can find
 * out which player, power, focused ability, tick delta and menu category are being drawn. begin
 * pushes a frame and returns a Scope, and closing that Scope removes the frame again. The static
 * accessors read the top frame and return null, or zero for tickDelta, when no scope is open.
 */
package lorvalin.compoundv.client.controls;

import java.util.Objects;

import net.fabricmc.api.EnvType;
import net.fabricmc.api.Environment;
import net.minecraft.class_2960;
import net.minecraft.class_746;

/** Client-only identity/focus state for the decorative player preview. */
@Environment(EnvType.CLIENT)
public final class CompoundMenuPreviewContext {
    @Environment(EnvType.CLIENT)
    public enum Category {
        ABILITIES,
        PASSIVES,
        CUSTOMIZATION
    }

    /**
     * The top of a singly linked chain through Frame.previous; nested begin calls stack on top of
     * one another.
     */
    private static final ThreadLocal<Frame> CURRENT = new ThreadLocal<>();

    private CompoundMenuPreviewContext() {}

    /**
     * The player and category must not be null, but the power id and ability id may be null and
     * are returned as given.
     */
    public static Scope begin(
            class_746 player,
            class_2960 displayedPowerId,
            String focusedAbilityId,
            float tickDelta,
            Category category
    ) {
        Objects.requireNonNull(player, "player");
        Objects.requireNonNull(category, "category");

        // The new frame links to whatever was current, so closing it restores the outer frame.
        Frame frame = new Frame(
                player, displayedPowerId, focusedAbilityId, tickDelta,
                category, CURRENT.get());
        CURRENT.set(frame);
        return new Scope(frame);
    }

    /**
     * True whenever any scope is open on this thread, including outer scopes under a nested one.
     */
    public static boolean isActive() {
        return CURRENT.get() != null;
    }

    public static class_746 player() {
        Frame frame = CURRENT.get();
        return frame == null ? null : frame.player;
    }

    public static class_2960 displayedPowerId() {
        Frame frame = CURRENT.get();
        return frame == null ? null : frame.displayedPowerId;
    }

    public static String focusedAbilityId() {
        Frame frame = CURRENT.get();
        return frame == null ? null : frame.focusedAbilityId;
    }

    public static float tickDelta() {
        Frame frame = CURRENT.get();
        return frame == null ? 0.0F : frame.tickDelta;
    }

    public static Category category() {
        Frame frame = CURRENT.get();
        return frame == null ? null : frame.category;
    }

    /** Removes exactly its own frame, even if scopes are closed out of order. */
    @Environment(EnvType.CLIENT)
    public static final class Scope implements AutoCloseable {
        private final Frame frame;
        private boolean closed;

        private Scope(Frame frame) {
            this.frame = frame;
        }

        @Override
        public void close() {
            // Closing twice does nothing, so the second close cannot remove another frame.
            if (closed) return;
            closed = true;

            Frame current = CURRENT.get();
            // Normal nested order: the frame is on top, so its predecessor becomes current.
            if (current == frame) {
                setCurrent(frame.previous);
                return;
            }

            // Out-of-order close: walk down from the top and splice this frame out of the chain by
            // relinking the frame above it. If the frame is not found in this thread's chain,
            // nothing changes.
            for (Frame cursor = current; cursor != null; cursor = cursor.previous) {
                if (cursor.previous == frame) {
                    cursor.previous = frame.previous;
                    return;
                }
            }
        }
    }

    /**
     * Calls remove instead of setting null, which drops the thread's entry once the stack is
     * empty.
     */
    private static void setCurrent(Frame frame) {
        if (frame == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(frame);
        }
    }

    @Environment(EnvType.CLIENT)
    private static final class Frame {
        private final class_746 player;
        private final class_2960 displayedPowerId;
        private final String focusedAbilityId;
        private final float tickDelta;
        private final Category category;
        /**
         * Not final, because Scope.close rewires it when an inner frame is removed out of order.
         */
        private Frame previous;

        private Frame(
                class_746 player,
                class_2960 displayedPowerId,
                String focusedAbilityId,
                float tickDelta,
                Category category,
                Frame previous
        ) {
            this.player = player;
            this.displayedPowerId = displayedPowerId;
            this.focusedAbilityId = focusedAbilityId;
            this.tickDelta = tickDelta;
            this.category = category;
            this.previous = previous;
        }
    }
}
