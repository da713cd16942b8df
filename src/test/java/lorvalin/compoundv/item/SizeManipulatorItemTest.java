/*
 * Checks the size manipulator while sneaking. One scroll up grows the holder from 1.0 to 1.1, and
 * two scrolls down bring it to 0.9 and print the 90 percent message. Sneak-using the item then
 * resets the scale to 1.0. Each step waits 60 ticks for the scale to settle. The finally block
 * releases sneak, resets the player, empties the hand and ticks, so a failed assertion still
 * leaves normal state behind.
 */
package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.termite.TermiteManager;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

class SizeManipulatorItemTest {
    @Test
    void sneakScrollStepsTheHolderBy10PercentAndSneakUseResetsIt() {
        Host host = TestHost.get();
        class_310 client = class_310.method_1551();
        host.player().method_6122(class_1268.field_5808, new class_1799(ModItems.SIZE_MANIPULATOR));
        class_304.press("key.sneak");
        try {
            // Two ticks let the sneak take hold before the first scroll.
            host.tick(2);
            client.field_1729.scroll(1.0);
            host.tick(60);
            // The 1.0E-4 tolerance absorbs float rounding from the 0.1 steps.
            assertEquals(1.1F, EntitySizeManager.scale(host.player()), 1.0E-4F);
            client.field_1729.scroll(-1.0);
            client.field_1729.scroll(-1.0);
            host.tick(60);
            // Traced: 1.1 minus two steps of 0.1 gives 0.9, shown in the message as 90.
            assertEquals(0.9F, EntitySizeManager.scale(host.player()), 1.0E-4F);
            assertEquals("message.compoundv.size_manipulator.size[90]", host.printed().get(host.printed().size() - 1));

            host.run("key key.use");
            host.tick(60);
            assertEquals(1.0F, EntitySizeManager.scale(host.player()), 1.0E-4F);
        } finally {
            class_304.release("key.sneak");
            TermiteManager.reset(host.player());
            host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
            host.tick(2);
        }
    }
}
