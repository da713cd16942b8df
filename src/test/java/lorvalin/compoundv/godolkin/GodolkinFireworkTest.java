/*
 * Fires a Godolkin firework from the player's main hand at the ground and checks its burst on a
 * golem that holds a power. The test grants the termite power to the golem through the grantpower
 * command and sets a stone ceiling above the launch point. After 60 ticks the rocket must be
 * spent, and the golem must carry the Godolkin virus effect and have lost health. The finally
 * block removes the golem, clears the ceiling and empties the hand whatever the assertions did.
 */
package lorvalin.compoundv.godolkin;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.effect.ModStatusEffects;
import lorvalin.compoundv.item.ModItems;

import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_1799;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_243;
import net.minecraft.class_2885;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_3965;
import org.junit.jupiter.api.Test;

class GodolkinFireworkTest {
    @Test
    void rocketLaunchedFromTheGroundInfectsAndHurtsAPoweredMobWhereItBursts() {
        Host host = TestHost.get();
        class_3222 player = host.player();
        class_3218 world = player.method_51469();
        // The floor block is five blocks along both horizontal axes from the player's block and
        // one below it. The golem stands one block further along the first axis, on top of that
        // floor.
        class_2338 floor = player.method_24515().method_10069(5, -1, 5);
        class_1439 golem = class_1299.field_6147.method_5883(world);
        golem.method_5808(floor.method_10263() + 1.5, floor.method_10264() + 1, floor.method_10260() + 0.5, 0.0F, 0.0F);
        world.method_8649(golem);
        host.command("grantpower termite " + golem.method_5845());
        // A ceiling three blocks up stops the rocket, so it bursts next to the mob whatever its random flight time.
        class_2338 ceiling = floor.method_10086(4);
        world.method_8501(ceiling, class_2246.field_10340.method_9564());
        player.method_6122(class_1268.field_5808, ModItems.GODOLKIN_FIREWORK.method_7854());
        try {
            // The launch goes through the client's network handler, as a player's use on the floor
            // block would, aimed at its upper face half a block above the block centre.
            class_310.method_1551().method_1562().method_2883(new class_2885(class_1268.field_5808,
                    new class_3965(class_243.method_24953(floor).method_1031(0.0, 0.5, 0.0), class_2350.field_11036, floor, false), 0));
            // Sixty ticks cover the rocket's flight up to the ceiling and its burst before the
            // checks run.
            host.tick(60);
            assertTrue(player.method_6047().method_7960(), "the rocket was used up");
            assertTrue(golem.method_6059(ModStatusEffects.GODOLKIN_VIRUS), "infected");
            assertTrue(golem.method_6032() < golem.method_6063(), "a powered target is hurt");
        } finally {
            golem.method_31472();
            world.method_8501(ceiling, class_2246.field_10124.method_9564());
            player.method_6122(class_1268.field_5808, class_1799.field_8037);
        }
    }
}
