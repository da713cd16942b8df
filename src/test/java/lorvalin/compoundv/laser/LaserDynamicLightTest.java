package lorvalin.compoundv.laser;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.lambdaurora.lambdynlights.api.behavior.DynamicLightBehavior;
import dev.lambdaurora.lambdynlights.api.behavior.LineLightBehavior;
import host.Host;
import host.OptionalMods;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.class_304;
import net.minecraft.class_310;
import org.junit.jupiter.api.Test;

/** Homelander's laser lights its two beams through LambDynamicLights while ability one is held (past the glow-only level 0). */
class LaserDynamicLightTest {
    private final Host host = TestHost.get();

    @Test
    void holdingTheLaserAddsTwoLineLightsAndReleasingRemovesThem() {
        PowerManager.revokeAll(host.player());
        List<DynamicLightBehavior> before = OptionalMods.dynamicLights().behaviors();
        host.run("/grantpower homelander Dev");
        try {
            // Ability one held fires the beam; one scroll up while it is held leaves the glow-only level 0.
            class_304.press("key.compoundv.ability_1");
            class_310.method_1551().field_1729.scroll(1.0D);
            host.tick(10);
            List<DynamicLightBehavior> added = new ArrayList<>(OptionalMods.dynamicLights().behaviors());
            added.removeAll(before);
            assertEquals(2, added.size());
            added.forEach(light -> assertInstanceOf(LineLightBehavior.class, light));

            class_304.release("key.compoundv.ability_1");
            host.tick(40);
            // Only the beams' own lights are checked: a light another test left may go out meanwhile.
            assertTrue(Collections.disjoint(added, OptionalMods.dynamicLights().behaviors()), "beam lights left after release");
        } finally {
            class_304.press("key.compoundv.ability_1");
            class_310.method_1551().field_1729.scroll(-1.0D);
            class_304.release("key.compoundv.ability_1");
            PowerManager.revokeAll(host.player());
            host.tick(20);
        }
    }
}
