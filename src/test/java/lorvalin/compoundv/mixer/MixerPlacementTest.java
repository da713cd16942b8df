/*
 * Places a mixer the way a player would. The mixer item is put in the main hand, and the server
 * and client copies of the player both look ahead and down. A use key press then puts the block on
 * the floor two blocks ahead. The test checks the block, its block entity, that it faces back
 * toward the player, and that the item left the hand. The after-each step clears the block, the
 * hand and the view.
 */
package lorvalin.compoundv.mixer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class MixerPlacementTest {
    private static final class_2338 PLACED = new class_2338(2, 1, 0);

    private final Host host = TestHost.get();

    @AfterEach
    void removeTheMixer() {
        host.player().method_51469().method_8652(PLACED, class_2246.field_10124.method_9564(), 3);
        host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(2);
    }

    @Test
    void mixerUsedOnTheFloorAtAShallowAngleStandsOnItFacingThePlayer() {
        class_3222 player = host.player();
        class_310 client = class_310.method_1551();
        // Looking ahead (+x) and 35 degrees down, the crosshair meets the floor's top about two blocks ahead.
        player.field_13987.method_14363(0.5, 1.0, 0.5, -90.0F, 35.0F);
        player.method_6122(class_1268.field_5808, new class_1799(ModMixer.ITEM));
        host.tick(2);
        // The client player gets the same position and angles and zero velocity, since the use
        // key's target comes from the client's own copy of the player.
        client.field_1724.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), -90.0F, 35.0F);
        client.field_1724.method_18799(class_243.field_1353);

        host.run("key key.use");

        assertTrue(player.method_51469().method_8320(PLACED).method_27852(ModMixer.BLOCK), "a mixer on the floor block it was used on");
        assertTrue(player.method_51469().method_8321(PLACED) instanceof MixerBlockEntity);
        // The facing points back toward the player, opposite the +x look direction.
        assertEquals(class_2350.field_11039, player.method_51469().method_8320(PLACED).method_11654(MixerBlock.FACING));
        assertTrue(player.method_6047().method_7960(), "the placed mixer is taken from the hand");
    }
}
