/*
 * Gives a firework item a Godolkin payload in NORMAL mode on its default stack, and lets a
 * dispenser fire that item as a rocket in the direction it faces. registerDispenserBehavior must
 * run once at startup (ModItems.register calls it) so that the dispenser behavior replaces the
 * default drop-the-item behavior for ModItems.GODOLKIN_FIREWORK.
 */
package lorvalin.compoundv.item;

import lorvalin.compoundv.godolkin.GodolkinPayload;

import net.minecraft.class_1671;
import net.minecraft.class_1781;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_2315;
import net.minecraft.class_2342;
import net.minecraft.class_2347;
import net.minecraft.class_2350;
import net.minecraft.class_2357;

public final class GodolkinFireworkItem extends class_1781 {

    public GodolkinFireworkItem(class_1792.class_1793 settings) {
        super(settings);
    }

    @Override
    public class_1799 method_7854() {
        // The parent's default stack has the payload written into it here, so a freshly created
        // default stack already carries NORMAL mode.
        class_1799 stack = super.method_7854();
        GodolkinPayload.write(stack, GodolkinPayload.Mode.NORMAL);
        return stack;
    }

    public static void registerDispenserBehavior() {
        class_2315.method_10009(ModItems.GODOLKIN_FIREWORK, new class_2347() {
            @Override
            public class_1799 method_10135(class_2342 pointer, class_1799 stack) {
                // The dispenser's facing comes from its block state and drives both where the
                // rocket starts and where it flies.
                class_2350 direction = pointer.method_10120().method_11654(class_2315.field_10918);
                class_1671 rocket = new class_1671(
                        pointer.method_10207(),
                        stack,
                        pointer.method_10216(),
                        pointer.method_10214(),
                        pointer.method_10215(),
                        true
                );
                class_2357.method_27042(pointer, rocket, direction);
                // The rocket is launched along the facing's unit offsets at speed 0.5 with spread
                // 1.0; a dispenser facing up gives (0, 1, 0).
                rocket.method_7485(direction.method_10148(), direction.method_10164(), direction.method_10165(), 0.5F, 1.0F);
                pointer.method_10207().method_8649(rocket);
                // One item is used per dispense, and the returned stack is what stays in the
                // dispenser slot.
                stack.method_7934(1);
                return stack;
            }

            // Firework launch world event
            @Override
            protected void method_10136(class_2342 pointer) {
                // This replaces the default dispense sound and plays it at the dispenser's own
                // block position.
                pointer.method_10207().method_20290(1004, pointer.method_10122(), 0);
            }
        });
    }
}
