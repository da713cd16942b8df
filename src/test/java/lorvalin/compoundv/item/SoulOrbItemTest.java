/*
 * Checks the soul orb for a Necromancer. useOrb grants the power, puts an orb holding a new husk
 * soul of the basic category in the main hand, uses it and waits 60 ticks. With room left, the
 * husk count rises to 1 and the orb is used up. When the basic category is already filled to its
 * configured capacity, the orb stays in the hand and the category-full message is printed.
 */
package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.necromancer.NecromancerCategory;
import lorvalin.compoundv.necromancer.NecromancerConfig;
import lorvalin.compoundv.necromancer.NecromancerSoul;
import lorvalin.compoundv.power.PowerManager;

import java.util.Map;
import java.util.UUID;

import net.minecraft.class_1268;
import net.minecraft.class_1799;
import net.minecraft.class_2960;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** A Necromancer uses a soul orb: its soul joins theirs, unless that category is full. */
class SoulOrbItemTest {
    /**
     * The same id names the orb's soul and the count that is looked up afterwards.
     */
    private static final class_2960 HUSK = new class_2960("husk");
    private final Host host = TestHost.get();

    @AfterEach
    void cleanUp() {
        PowerManager.revokeAll(host.player());
        // Stored souls are cleared directly, since the full-category test adds them by command.
        PowerManager.getData(host.player()).setNecromancerSouls(Map.of());
        host.player().method_6122(class_1268.field_5808, class_1799.field_8037);
        host.tick(1);
    }

    private void useOrb() {
        host.command("grantpower necromancer Dev");
        host.player().method_6122(class_1268.field_5808,
                SoulOrbItem.create(NecromancerCategory.BASIC, new NecromancerSoul(UUID.randomUUID(), HUSK, null)));
        host.run("key key.use");
        host.tick(60);
    }

    @Test
    void usingTheOrbAbsorbsItsSoul() {
        useOrb();
        assertEquals(1, PowerManager.getData(host.player()).getNecromancerSoulCount(NecromancerCategory.BASIC, HUSK));
        assertTrue(host.player().method_6047().method_7960(), "the orb is used up");
    }

    @Test
    void aFullCategoryRefusesTheOrb() {
        // Adding exactly the configured capacity fills the category, so the orb's soul would be
        // one too many.
        host.command("necromancer souls add Dev basic husk " + NecromancerConfig.current().capacity(NecromancerCategory.BASIC));
        // The log length is noted first, so only messages printed during this use are searched.
        int before = host.printed().size();
        useOrb();
        assertTrue(host.player().method_6047().method_31574(ModItems.SOUL_ORB));
        assertTrue(host.printed().subList(before, host.printed().size()).contains("message.compoundv.necromancer.category_full"),
                host.printed().toString());
    }
}
