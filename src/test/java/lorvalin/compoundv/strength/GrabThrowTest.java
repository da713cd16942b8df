package lorvalin.compoundv.strength;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.homelander.HomelanderAbilityManager;
import lorvalin.compoundv.homelander.HomelanderAbilityState;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.PowerManager;

import net.minecraft.class_1263;
import net.minecraft.class_1299;
import net.minecraft.class_1542;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_1802;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_304;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Homelander's grab as a player does it: ability two grabs the mob in sight, attacking throws it at another; a held chest that shatters drops what it held. */
class GrabThrowTest {
    private final Host host = TestHost.get();
    private class_1646 target;
    private class_1646 bystander;

    @AfterEach
    void cleanUp() {
        if (target != null) target.method_31472();
        if (bystander != null) bystander.method_31472();
        host.player().method_51469().method_8390(class_1542.class, new class_238(-4, -1, -2, 5, 5, 7), item -> true)
                .forEach(class_1542::method_31472);
        PowerManager.revokeAll(host.player());
        host.tick(1);
    }

    @Test
    void abilityTwoHoldsTheMobAndAttackThrowsItIntoTheNextMob() {
        host.command("grantpower homelander Dev");
        class_3222 player = host.player();
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        // Yaw 0 looks along +z; the villager stands within the client's three-block grab reach, its middle at eye height.
        target = class_1299.field_6077.method_5883(player.method_51469());
        target.method_5808(0.5, player.method_23320() - 1.0, 3.0, 180.0F, 0.0F);
        player.method_51469().method_8649(target);
        host.tick(1);

        // Ability two, pressed while the client sees the mob under its crosshair.
        host.run("key key.compoundv.ability_2");

        assertEquals(HomelanderAbilityState.GRAB_HELD, HomelanderAbilityManager.getState(player));
        assertTrue(GrabOwnershipManager.isGrabbed(target));
        class_243 held = target.method_19538();
        assertTrue(held.method_1022(player.method_19538()) < 4.0, "held at " + held);
        assertTrue(held.field_1350 > player.method_23321(), "held in front, at " + held);
        assertTrue(target.method_5740());

        // A second mob stands further along the throw; the thrown body strikes it.
        bystander = class_1299.field_6077.method_5883(player.method_51469());
        bystander.method_5808(held.field_1352, held.field_1351, held.field_1350 + 6.0, 180.0F, 0.0F);
        bystander.method_5875(true);
        player.method_51469().method_8649(bystander);

        class_304.press("key.attack");
        host.tick(1);
        class_304.release("key.attack");

        assertEquals(HomelanderAbilityState.IDLE, HomelanderAbilityManager.getState(player));
        assertFalse(GrabOwnershipManager.isGrabbed(target));
        assertFalse(target.method_5740());
        assertTrue(target.method_18798().field_1350 > 1.0, "thrown with " + target.method_18798());
        host.tick(10);
        assertTrue(bystander.method_6032() < bystander.method_6063(), "bystander health " + bystander.method_6032());
        assertTrue(target.method_6032() < target.method_6063(), "thrown body health " + target.method_6032());
    }

    @Test
    void aGrabbedChestThatShattersScattersItsContents() {
        host.command("grantpower homelander Dev");
        class_3222 player = host.player();
        class_3218 world = player.method_51469();
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        // A chest at eye height two blocks ahead, holding five diamonds.
        class_2338 chest = new class_2338(0, 2, 2);
        world.method_8652(chest, class_2246.field_10034.method_9564(), 3);
        ((class_1263) world.method_8321(chest)).method_5447(0, new class_1799(class_1802.field_8477, 5));
        host.tick(1);

        host.run("key key.compoundv.ability_2");
        GrabbedBlockEntity held = GrabbedBlockManager.heldBy(player);
        assertNotNull(held, "the chest is held");

        // Struck hard enough, the held chest shatters at once; its diamonds land as items.
        held.method_5643(world.method_48963().method_48802(player), 1000.0F);
        int diamonds = world.method_8390(class_1542.class, new class_238(-4, -1, -2, 5, 5, 7), item -> true).stream()
                .map(class_1542::method_6983)
                .filter(stack -> stack.method_31574(class_1802.field_8477))
                .mapToInt(class_1799::method_7947).sum();
        assertEquals(5, diamonds);
    }
}
