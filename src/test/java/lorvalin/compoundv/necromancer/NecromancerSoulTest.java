/*
 * Tests necromancer souls from end to end on the shared test player. The flows are capturing a
 * husk's soul into an orb, using the orb, summoning from a soul with the summon packet and
 * dismissing every summon with the dismiss packet. The souls commands and the souls screen's
 * orbify button are tested too. The summon packet carries a category and then a soul id, both read
 * back from soul data. After each test, powers are revoked, lingering effects are cleared, stored
 * souls are emptied and the hotbar selection returns to the first slot.
 */
package lorvalin.compoundv.necromancer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.item.SoulOrbItem;
import lorvalin.compoundv.power.PowerManager;

import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PacketByteBufs;
import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1308;
import net.minecraft.class_1576;
import net.minecraft.class_243;
import net.minecraft.class_2540;
import net.minecraft.class_2886;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_3222;
import net.minecraft.class_7923;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class NecromancerSoulTest {
    /**
     * Entity type ids compared against soul data; a bare path falls in the default namespace.
     */
    private static final class_2960 HUSK = new class_2960("husk");
    private static final class_2960 ZOMBIE = new class_2960("zombie");

    private final Host host = TestHost.get();

    @AfterEach
    void revokeAndForgetSouls() {
        PowerManager.revokeAll(host.player());
        // The power's passive effects outlast it.
        host.player().method_6012();
        PowerManager.getData(host.player()).setNecromancerSouls(Map.of());
        // The first test selects the orb's slot, so resetting it keeps later tests off whatever
        // that slot holds.
        host.player().method_31548().field_7545 = 0;
    }

    @Test
    void capturedSoulIsSummonedAndDismissedThroughThePackets() {
        host.command("grantpower necromancer");
        class_3222 player = host.player();
        class_310 client = class_310.method_1551();
        // A husk dies three blocks ahead of the player, who looks straight at its echo and presses use.
        player.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), 0.0F, 0.0F);
        class_1576 husk = class_1299.field_6071.method_5883(player.method_51469());
        husk.method_5808(player.method_23317(), player.method_23318(), player.method_23321() + 3.0D, 0.0F, 0.0F);
        player.method_51469().method_8649(husk);
        // A 1000-point hit from the player's own damage source kills the husk in one blow.
        husk.method_5643(player.method_48923().method_48802(player), 1000.0F);
        host.tick(5);
        // Whatever earlier tests left, the client player stands still where the server's does, looking the same way.
        client.field_1724.method_5808(player.method_23317(), player.method_23318(), player.method_23321(), 0.0F, 0.0F);
        client.field_1724.method_18799(class_243.field_1353);
        host.run("key key.use");
        host.tick(40);
        int orbSlot = -1;
        // Scans every slot and keeps the last one whose stack reads as a soul orb; -1 means none
        // was found.
        for (int slot = 0; slot < player.method_31548().method_5439(); slot++) {
            if (SoulOrbItem.read(player.method_31548().method_5438(slot)) != null) {
                orbSlot = slot;
            }
        }
        assertTrue(orbSlot >= 0, "the captured soul's orb is in the inventory");
        // Selects the orb's slot and sends the main-hand item-use packet, as right-clicking the
        // orb would.
        player.method_31548().field_7545 = orbSlot;
        client.method_1562().method_2883(new class_2886(class_1268.field_5808, 0));
        host.tick(75);

        // The soul list screen sends the soul it shows, from the client's copy.
        List<NecromancerSoul> souls = PowerManager.getData(client.field_1724).getNecromancerSouls(NecromancerCategory.BASIC);
        // After the orb is used, the client's copy holds exactly one basic soul, the husk's.
        assertEquals(1, souls.size());
        assertEquals(HUSK, souls.get(0).getEntityType());
        // Writes the category as an enum and then the soul id as a UUID, the order in which the
        // summon packet is read.
        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10817(NecromancerCategory.BASIC);
        buffer.method_10797(souls.get(0).getSoulId());
        ClientPlayNetworking.send(NecromancerNetworking.SUMMON_SOUL_PACKET, buffer);
        host.tick(25);
        assertTrue(NecromancerManager.hasLivingSummons(player));
        // Finds the summon as a husk within eight blocks that has summon data, then ties it back
        // to its soul by id.
        class_1576 summon = player.method_51469().method_8390(class_1576.class, player.method_5829().method_1014(8.0D),
                entity -> NecromancerManager.getSummonData(entity) != null).get(0);
        assertEquals(souls.get(0).getSoulId(), NecromancerManager.getSummonData(summon).soulId());

        ClientPlayNetworking.send(NecromancerNetworking.DISMISS_ALL_PACKET, PacketByteBufs.empty());
        host.tick(35);
        assertFalse(NecromancerManager.hasLivingSummons(player));
        // The summon entity itself is removed, not just untracked.
        assertTrue(summon.method_31481());
        assertNotNull(PowerManager.getData(player).getNecromancerSoulById(NecromancerCategory.BASIC, souls.get(0).getSoulId()),
                "a dismissed summon keeps its soul");
    }

    @Test
    void zombieSoulsGivenByTheCommandSummonAZombie() {
        host.command("grantpower necromancer");
        // Adds two zombie souls straight to the basic category, with no kill.
        host.command("necromancer souls add Dev basic zombie 2");
        class_3222 player = host.player();
        assertEquals(2, PowerManager.getData(player).getNecromancerSoulCount(NecromancerCategory.BASIC, ZOMBIE));

        class_2540 buffer = PacketByteBufs.create();
        buffer.method_10817(NecromancerCategory.BASIC);
        // Any of the identical zombie souls will do, so the first in the list is sent.
        buffer.method_10797(PowerManager.getData(player).getNecromancerSouls(NecromancerCategory.BASIC).get(0).getSoulId());
        ClientPlayNetworking.send(NecromancerNetworking.SUMMON_SOUL_PACKET, buffer);
        host.tick(25);
        List<class_1308> summons = player.method_51469().method_8390(class_1308.class, player.method_5829().method_1014(8.0D),
                entity -> NecromancerManager.getSummonData(entity) != null);
        assertEquals(1, summons.size());
        // The summon's type must be the registry's zombie entity type.
        assertEquals(class_7923.field_41177.method_10223(ZOMBIE), summons.get(0).method_5864());

        ClientPlayNetworking.send(NecromancerNetworking.DISMISS_ALL_PACKET, PacketByteBufs.empty());
        host.tick(35);
        assertFalse(NecromancerManager.hasLivingSummons(player));
    }

    @Test
    void theSoulsScreensOrbifyButtonTurnsASoulIntoAnOrb() {
        host.command("grantpower necromancer");
        host.command("necromancer souls add Dev basic zombie 2");
        // Ability three opens the souls screen. Orbify turns one of the two zombie souls into an
        // orb, and then the screen is closed.
        host.run("key key.compoundv.ability_3");
        host.run("click button.compoundv.orbify");
        class_310.method_1551().method_1507(null);
        assertEquals(1, PowerManager.getData(host.player()).getNecromancerSoulCount(NecromancerCategory.BASIC, ZOMBIE));
        assertTrue(host.player().method_31548().field_7547.stream().anyMatch(stack -> SoulOrbItem.read(stack) != null));
        // Empties the inventory so that the orb doesn't carry into later tests.
        host.player().method_31548().method_5448();
    }

    @Test
    void soulCommandRefusesToRemoveMoreSoulsThanHeld() {
        host.command("necromancer souls add Dev basic husk 2");
        // Removing three of the two held souls changes nothing; removing exactly two then leaves
        // zero.
        host.command("necromancer souls remove Dev basic husk 3");
        assertEquals(2, PowerManager.getData(host.player()).getNecromancerSoulCount(NecromancerCategory.BASIC, HUSK));
        host.command("necromancer souls remove Dev basic husk 2");
        assertEquals(0, PowerManager.getData(host.player()).getNecromancerSoulCount(NecromancerCategory.BASIC, HUSK));
    }
}
