/*
 * Item whose use toggles a SandevistanManager testing clock tied to a per-stack UUID. The stack's
 * NBT holds that id, a slowdown clamped to 0–100 and an active flag. Use first makes the id
 * unique, then toggles the clock with the slowdown, writes the returned state back for method_7886
 * and the tooltip, and reports it to the player. find lets other code locate the stack for an id
 * by scanning inventory slots.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.speed.SandevistanManager;

import java.util.List;
import java.util.UUID;

import net.minecraft.class_124;
import net.minecraft.class_1268;
import net.minecraft.class_1271;
import net.minecraft.class_1657;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1836;
import net.minecraft.class_1937;
import net.minecraft.class_2487;
import net.minecraft.class_2561;
import net.minecraft.class_3222;

public final class TestingClockItem extends class_1792 {
    private static final String CLOCK_ID = "CompoundVTestingClockId";
    private static final String SLOWDOWN = "CompoundVTestingClockSlowdown";
    private static final String ACTIVE = "CompoundVTestingClockActive";
    /**
     * Used whenever the slowdown tag is absent.
     */
    public static final int DEFAULT_SLOWDOWN = 80;

    public TestingClockItem(class_1792.class_1793 settings) { super(settings); }

    @Override
    public class_1271<class_1799> method_7836(class_1937 world, class_1657 user, class_1268 hand) {
        class_1799 stack = user.method_5998(hand);
        // Only class_3222 users act, so on the client the use just returns method_29237.
        if (user instanceof class_3222 player) {
            // The id is made unique before toggling, so a copied stack can't share its clock with
            // the original.
            UUID id = ensureUniqueId(player, stack);
            boolean active = SandevistanManager.toggleTestingClock(player, id, slowdown(stack));
            setActive(stack, active);
            player.method_31548().method_5431();
            player.field_7512.method_7623();
            player.method_7353(class_2561.method_43469(active ? "message.compoundv.testing_clock.enabled"
                    : "message.compoundv.testing_clock.disabled", slowdown(stack)), true);
        }
        return class_1271.method_29237(stack, world.method_8608());
    }

    @Override
    public void method_7851(class_1799 stack, class_1937 world, List<class_2561> tooltip, class_1836 context) {
        TooltipUtil.addWrappedDescription(tooltip, "item.compoundv.testing_clock.description");
        tooltip.add(class_2561.method_43469("item.compoundv.testing_clock.slowdown", slowdown(stack))
                .method_27692(class_124.field_1075));
    }

    /**
     * Glint follows the stored active flag, and a stack without NBT is false.
     */
    @Override public boolean method_7886(class_1799 stack) { return stack.method_7985() && stack.method_7969().method_10577(ACTIVE); }

    /**
     * Gives the stack a new random UUID when it has none or when another slot holds a stack with
     * the same id (reference compare skips the stack itself). In a duplicated pair only this stack
     * gets the new id. A missing slowdown is filled with 80.
     */
    public static UUID ensureUniqueId(class_3222 player, class_1799 stack) {
        UUID current = clockId(stack);
        boolean duplicate = false;
        if (current != null) {
            for (int i = 0; i < player.method_31548().method_5439(); i++) {
                class_1799 other = player.method_31548().method_5438(i);
                if (other != stack && current.equals(clockId(other))) {
                    duplicate = true;
                    break;
                }
            }
        }
        if (current == null || duplicate) {
            current = UUID.randomUUID();
            stack.method_7948().method_25927(CLOCK_ID, current);
        }
        if (!stack.method_7948().method_10545(SLOWDOWN)) stack.method_7948().method_10569(SLOWDOWN, DEFAULT_SLOWDOWN);
        return current;
    }

    public static UUID clockId(class_1799 stack) {
        class_2487 nbt = stack.method_7969();
        return nbt != null && nbt.method_25928(CLOCK_ID) ? nbt.method_25926(CLOCK_ID) : null;
    }

    public static int slowdown(class_1799 stack) {
        class_2487 nbt = stack.method_7969();
        // Clamped on read as well, so a stored 150 reads as 100 and a missing tag as 80.
        return Math.max(0, Math.min(100,
                nbt != null && nbt.method_10545(SLOWDOWN) ? nbt.method_10550(SLOWDOWN) : DEFAULT_SLOWDOWN));
    }

    public static void setSlowdown(class_1799 stack, int slowdown) {
        stack.method_7948().method_10569(SLOWDOWN, Math.max(0, Math.min(100, slowdown)));
    }

    public static void setActive(class_1799 stack, boolean active) { stack.method_7948().method_10556(ACTIVE, active); }

    /**
     * Returns the first TESTING_CLOCK stack with this id, or field_8037 for a null id or no match,
     * so callers never get null.
     */
    public static class_1799 find(class_3222 player, UUID clockId) {
        if (clockId == null) return class_1799.field_8037;
        for (int i = 0; i < player.method_31548().method_5439(); i++) {
            class_1799 stack = player.method_31548().method_5438(i);
            if (stack.method_31574(ModItems.TESTING_CLOCK) && clockId.equals(clockId(stack))) return stack;
        }
        return class_1799.field_8037;
    }
}
