/*
 * The test scales a spawned mob to half size with the Termite profile and checks that its width
 * becomes 0.7. It then runs the size reset command on the mob's UUID. It expects scale 1, the
 * standard profile, width 1.4, and the reset message with the argument 1 as the last thing
 * printed.
 */
package lorvalin.compoundv.size;

import static org.junit.jupiter.api.Assertions.assertEquals;

import host.Host;
import lorvalin.compoundv.TestHost;

import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class EntitySizeCommandsTest {
    @Test
    void sizeResetRestoresAScaledMob() {
        Host host = TestHost.get();
        class_3222 player = host.player();
        class_1439 golem = class_1299.field_6147.method_5883(player.method_51469());
        golem.method_5808(player.method_23317() + 3.0, player.method_23318(), player.method_23321(), 0.0F, 0.0F);
        player.method_51469().method_8649(golem);
        try {
            EntitySizeManager.forceScale(golem, 0.5F, EntitySizeProfile.TERMITE);
            // 0.7 is half of the full width of 1.4 that the reset brings back.
            assertEquals(0.7, golem.method_17681(), 1.0E-6);

            host.command("compoundv size reset " + golem.method_5667());

            assertEquals(1.0F, EntitySizeManager.scale(golem));
            assertEquals(EntitySizeProfile.STANDARD, EntitySizeManager.profile(golem));
            assertEquals(1.4, golem.method_17681(), 1.0E-6);
            assertEquals("command.compoundv.size.reset[1]", host.printed().get(host.printed().size() - 1));
        } finally {
            golem.method_31472();
        }
    }
}
