/*
 * Runs the Homelander landing slam through client input on a 13 by 13 bedrock pad at x 12000.5.
 * Two villagers stand three blocks either side of the take-off point, and safe mode is switched
 * on. A sneak-and-jump super jump lifts the player, sprint superflight climbs for twenty ticks,
 * and turning the view straight down brings the player back onto the pad. Each villager must then
 * be hurt by the flight-slam damage type. cleanUp releases the movement keys and moves the cursor
 * back to where it was. It also removes the villagers, switches safe mode off if it is still on,
 * revokes powers and replaces the pad.
 */
package lorvalin.compoundv.homelander;

import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.damage.ModDamageTypes;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.SafeModeManager;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1937;
import net.minecraft.class_2246;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_312;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Homelander's landing slam, as a player reaches it: the super-jump ascent, superflight straight up, then straight
 * down onto villagers beside the take-off point, in safe mode so the re-entry blast leaves the pad alone.
 */
class HomelanderLandingSlamTest {
    private static final double X = 12000.5, Z = 0.5;
    private final Host host = TestHost.get();
    private final class_312 mouse = class_310.method_1551().field_1729;
    /**
     * The cursor position is captured when the test instance is built, before any cursor command
     * runs, so cleanUp can undo the net movement of the test's cursor commands.
     */
    private final double mouseX = mouse.method_1603(), mouseY = mouse.method_1604();
    private final List<class_1646> villagers = new ArrayList<>();

    @AfterEach
    void cleanUp() {
        for (String key : List.of("key.sprint", "key.jump", "key.sneak")) class_304.release(key);
        // Moving by the difference from the recorded position puts the cursor back there.
        mouse.move(mouseX - mouse.method_1603(), mouseY - mouse.method_1604());
        villagers.forEach(villager -> villager.method_31472());
        class_3222 player = host.player();
        // The same key switched safe mode on in the test, so it is pressed here only while safe
        // mode is still on.
        if (SafeModeManager.isEnabled(player)) host.run("key key.compoundv.safe_mode");
        PowerManager.revokeAll(player);
        // Overwrites the pad with field_10124, undoing the bedrock the test laid.
        pad(class_2246.field_10124);
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        player.field_6017 = 0.0F;
        host.tick(2);
    }

    private void pad(class_2248 block) {
        class_1937 world = host.player().method_51469();
        for (int dx = -6; dx <= 6; dx++) {
            for (int dz = -6; dz <= 6; dz++) world.method_8652(class_2338.method_49637(X + dx, 0, Z + dz), block.method_9564(), 18);
        }
    }

    @Test
    void aLongSprintDiveSlamsTheVillagersBesideTheLanding() {
        class_3222 player = host.player();
        pad(class_2246.field_9987);
        player.field_13987.method_14363(X, 1.0, Z, 0.0F, 0.0F);
        host.command("grantpower homelander Dev");
        // One villager goes on each side of the take-off point, three blocks off along x, so both
        // stand near where the straight-down dive lands.
        for (double dx : new double[] {3.0, -3.0}) {
            class_1646 villager = class_1299.field_6077.method_5883(player.method_51469());
            villager.method_5808(X + dx, 1.0, Z, 0.0F, 0.0F);
            player.method_51469().method_8649(villager);
            villagers.add(villager);
        }
        host.run("key key.compoundv.safe_mode");
        // Looking straight up, sneak and jump held charge the super jump: the ascent climbs 80 blocks.
        host.run("cursor 0 -300");
        host.run("hold key.sneak");
        host.run("hold key.jump");
        host.run("release key.jump");
        host.run("release key.sneak");
        // The check asks for more than 60 blocks, below the 80 the ascent is said to climb, which
        // leaves slack in where the jump stops.
        assertTrue(player.method_23318() > 60.0, "ascended to " + player.method_23318());
        // Superflight up, then turned straight down: the landing comes at over 82% of top speed.
        host.run("hold key.sprint");
        host.run("tick 20");
        host.run("cursor 0 300");
        // Polls for up to 200 ticks until the player is on the ground; on failure, the assertion
        // reports the final position.
        for (int i = 0; i < 200 && !player.method_24828(); i++) host.tick(1);
        assertTrue(player.method_24828(), "landed at " + player.method_19538());
        for (class_1646 villager : villagers) {
            // Both a health drop and the slam damage type are required for each villager.
            assertTrue(villager.method_6032() < villager.method_6063() && villager.method_6081() != null
                    && villager.method_6081().method_49708(ModDamageTypes.HOMELANDER_FLIGHT_SLAM), "villager hit by " + villager.method_6081());
        }
    }
}
