package lorvalin.compoundv.passive;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.VSystemManager;

import net.minecraft.class_1294;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Passives in effect on their holder: the runtime adapters and the fall-damage hook. */
class PassiveRuntimeTest {
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        VSystemManager.setToxicity(host.player(), 0.0);
        PowerManager.revokeAll(host.player());
        host.player().method_6033(host.player().method_6063());
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        // The toxicity cough locks the abilities for a few ticks; they run out here.
        host.tick(10);
    }

    @Test
    void blindspotsBlindPassiveRunsUntilThePowerGoes() {
        host.run("/grantpower blindspot Dev");
        class_3222 player = host.player();
        // The client reports its post-processing vision, so the server adds no fallback darkness.
        assertTrue(PassiveAccess.hasRuntime(player, PassiveRegistry.BLIND));
        assertFalse(player.method_6059(class_1294.field_38092));

        host.run("/compound activePower Dev reset");
        assertFalse(PassiveAccess.has(player, PassiveRegistry.BLIND));
        assertFalse(player.method_6059(class_1294.field_38092));
    }

    @Test
    void featherFallingSoftensFallsWhileInEffect() {
        host.run("/grantpower translucent Dev");
        class_3222 player = host.player();

        assertEquals(0.0F, healthLostFalling(player, 15.0F), "up to 15 blocks are harmless");
        // 30 blocks count as 3 + 15 x 0.7 = 13.5, the fall that hurts the same without the passive.
        float softened = healthLostFalling(player, 30.0F);
        assertTrue(softened > 0.0F);
        host.run("/compoundv passive revoke Dev feather_falling");
        assertFalse(PassiveAccess.has(player, PassiveRegistry.FEATHER_FALLING));
        assertEquals(softened, healthLostFalling(player, 13.5F));

        host.run("/compoundv passive grant Dev feather_falling");
        VSystemManager.setToxicity(player, 60.0);
        // Toxicity at the disabled-effects threshold suppresses the passive: held, not in effect.
        assertTrue(PassiveAccess.has(player, PassiveRegistry.FEATHER_FALLING));
        assertFalse(PassiveAccess.hasRuntime(player, PassiveRegistry.FEATHER_FALLING));
        assertTrue(healthLostFalling(player, 15.0F) > 0.0F);
    }

    /** Lands the player from this height at full health, as the game does when it touches the ground. */
    private static float healthLostFalling(class_3222 player, float distance) {
        player.method_6033(player.method_6063());
        player.field_6008 = 0;
        player.method_5747(distance, 1.0F, player.method_48923().method_48827());
        return player.method_6063() - player.method_6032();
    }
}
