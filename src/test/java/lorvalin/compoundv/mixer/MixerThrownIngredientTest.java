/*
 * Sets a mixer at a spot of its own, fills it through interact with two awkward potions, powers
 * it, and then drops item entities onto it instead of using the hand. The first dropped ingredient
 * must finish as the standard grade immunoblocker. A second one, dropped after that batch, must
 * start a new batch that leaves the military grade one at liquid index 1. The finally block clears
 * the hand, the block and nearby item entities whatever the assertions did.
 */
package lorvalin.compoundv.mixer;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.item.ModItems;

import net.minecraft.class_1268;
import net.minecraft.class_1542;
import net.minecraft.class_1792;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_1844;
import net.minecraft.class_1847;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_3218;
import org.junit.jupiter.api.Test;

/** An ingredient dropped into a powered mixer after a finished batch starts the next batch. */
class MixerThrownIngredientTest {
    @Test
    void aDroppedIngredientStartsTheNextBatchAfterAFinishedOne() {
        Host host = TestHost.get();
        class_3218 world = host.player().method_51469();
        class_2338 pos = new class_2338(6, 1, -6);
        world.method_8652(pos, ModMixer.BLOCK.method_9564(), 3);
        MixerBlockEntity mixer = (MixerBlockEntity) world.method_8321(pos);
        try {
            // Each pass puts an awkward potion in the main hand and calls interact directly, once
            // per bottle.
            for (int i = 0; i < 2; i++) {
                host.player().method_6122(class_1268.field_5808, class_1844.method_8061(new class_1799(class_1802.field_8574), class_1847.field_8999));
                mixer.interact(host.player(), class_1268.field_5808);
            }
            mixer.setRedstonePowered(true);
            // The first batch: golden apples turn the awkward potions into immunoblockers.
            drop(world, pos, class_1802.field_8463);
            // 300 ticks give the batch time to finish; the assertion requires both the finished
            // state and the first liquid's item.
            host.tick(300);
            assertTrue(mixer.finished() && mixer.liquids().get(0).method_31574(ModItems.STANDARD_GRADE_IMMUNOBLOCKER), mixer.liquids().toString());

            // The next ingredient is dropped in, not put in by hand.
            drop(world, pos, class_1802.field_8367);
            host.tick(300);
            assertTrue(mixer.liquids().get(1).method_31574(ModItems.MILITARY_GRADE_IMMUNOBLOCKER), mixer.liquids().toString());
        } finally {
            host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
            world.method_8652(pos, class_2246.field_10124.method_9564(), 3);
            world.method_8390(class_1542.class, new class_238(pos).method_1014(3.0), item -> true).forEach(class_1542::method_31472);
            host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        }
    }

    private static void drop(class_3218 world, class_2338 pos, class_1792 item) {
        // Spawns the item entity one block above the mixer's center, so that it falls in.
        world.method_8649(new class_1542(world, pos.method_10263() + 0.5, pos.method_10264() + 1.0, pos.method_10260() + 0.5, new class_1799(item)));
    }
}
