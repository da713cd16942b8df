/*
 * The test scales a mob while it stands 400 blocks from the player and confirms the client world
 * has no such entity. It then moves the mob to 3 blocks away. The entity the client now sees must
 * carry the same 0.5 scale and Termite profile, so the size has to arrive with the entity when the
 * client first learns of it.
 */
package lorvalin.compoundv.size;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;

import host.Host;
import lorvalin.compoundv.TestHost;

import net.minecraft.class_1297;
import net.minecraft.class_1299;
import net.minecraft.class_1439;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import org.junit.jupiter.api.Test;

class EntitySizeTrackingTest {
    @Test
    void aMobScaledOutOfSightReachesTheClientScaledWhenItComesNear() {
        Host host = TestHost.get();
        class_3222 player = host.player();
        class_1439 golem = class_1299.field_6147.method_5883(player.method_51469());
        golem.method_5875(true);
        golem.method_5808(player.method_23317() + 400.0, player.method_23318(), player.method_23321(), 0.0F, 0.0F);
        player.method_51469().method_8649(golem);
        try {
            EntitySizeManager.forceScale(golem, 0.5F, EntitySizeProfile.TERMITE);
            host.tick(2);
            assertNull(class_310.method_1551().field_1687.method_8469(golem.method_5628()), "too far away to be seen");

            golem.method_5808(player.method_23317() + 3.0, player.method_23318(), player.method_23321(), 0.0F, 0.0F);
            // Two ticks give the server time to pick up the move and send the entity to the
            // client.
            host.tick(2);

            class_1297 seen = class_310.method_1551().field_1687.method_8469(golem.method_5628());
            assertNotNull(seen, "in range, the client sees it");
            assertEquals(0.5F, EntitySizeManager.scale(seen), 1.0E-6F);
            assertEquals(EntitySizeProfile.TERMITE, EntitySizeManager.profile(seen));
        } finally {
            golem.method_31472();
            host.tick(1);
        }
    }
}
