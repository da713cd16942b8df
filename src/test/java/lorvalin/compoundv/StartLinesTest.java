package lorvalin.compoundv;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.power.GrabOwnershipManager;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.UncontrolledActivationManager;
import lorvalin.compoundv.power.VSystemManager;

import java.lang.reflect.Proxy;
import java.util.List;

import net.minecraft.class_1297;
import net.minecraft.class_1646;
import net.minecraft.class_238;
import net.minecraft.class_243;
import net.minecraft.class_310;
import net.minecraft.class_5819;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The README's start lines as a user types them: the game's commands, held keys, the menu and its clicks. */
class StartLinesTest {
    private final Host host = TestHost.get();
    private final class_5819 random = host.player().field_5974;
    private final double mobPowerChance = MobPowersConfig.current().mobPowerChance;

    @AfterEach
    void cleanUp() {
        MobPowersConfig.current().mobPowerChance = mobPowerChance;
        host.player().field_5974 = random;
        PowerManager.getData(host.player()).getPowerAcquisitionHistory().copyFrom(null);
        host.server().method_3760().method_14582(host.player().method_7334());
        if (class_310.method_1551().field_1755 != null) class_310.method_1551().method_1507(null);
        for (class_1646 villager : villagers()) villager.method_31472();
        PowerManager.revokeAll(host.player());
        VSystemManager.setToxicity(host.player(), 0.0);
        UncontrolledActivationManager.stop(host.player());
        // The powers' passive effects outlast them.
        host.player().method_6012();
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.player().method_31548().method_5448();
        host.tick(1);
    }

    @Test
    void theReadmeCheckLinesGiveAPowerGrabAndThrowOpenTheMenusAndRefuseWithoutPermission() {
        PowerManager.revokeAll(host.player());
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        host.tick(1);

        // Drinking the Compound V: held use for two seconds. Every roll comes up 0.99 (every pick the first), so the
        // drink gives the same power each run, not one whose uncontrolled burst changes what the next lines find.
        host.player().field_5974 = (class_5819) Proxy.newProxyInstance(class_5819.class.getClassLoader(), new Class<?>[] {class_5819.class},
                (proxy, method, args) -> switch (method.getReturnType().getName()) {
                    case "float" -> 0.99F;
                    case "double" -> 0.99D;
                    case "boolean" -> false;
                    case "long" -> 0L;
                    default -> 0;
                });
        List<String> lines = lines("/give Dev compoundv:compound_v", "hold key.use", "tick 40", "release key.use", "/compound activePower Dev get");
        assertFalse(lines.get(lines.size() - 1).contains("command.compoundv.power.none"), String.join("\n", lines));
        host.player().field_5974 = random;

        // A-Train grabs the villager in sight with ability two and throws it on attack. The drunk power's uncontrolled
        // burst (A-Train's runs the player forward) ends with the power, and the player goes back to the spawn.
        PowerManager.revokeAll(host.player());
        UncontrolledActivationManager.stop(host.player());
        // The summoned villager rolls no natural power that would get in the grab's way.
        MobPowersConfig.current().mobPowerChance = 0.0;
        lines("/tp Dev 0.5 1 0.5 0 0", "/grantpower a_train Dev", "/summon minecraft:villager 1 1 3");
        class_1646 villager = villagers().get(0);
        lines("key key.compoundv.ability_2");
        assertTrue(GrabOwnershipManager.isGrabbed(villager));
        class_243 held = villager.method_19538();
        lines("key key.attack");
        assertFalse(GrabOwnershipManager.isGrabbed(villager));
        assertTrue(villager.method_19538().method_1022(held) > 2.0, "thrown from " + held + " to " + villager.method_19538());

        // Escape opens the game menu; the mod's button there opens its controls screen.
        assertTrue(lines("esc").contains("screen class_433: menu.returnToGame, menu.options, menu.returnToMenu, button.compoundv.compound_controls"));
        String controls = lines("click button.compoundv.compound_controls").get(0);
        assertTrue(controls.startsWith("screen CompoundControlsScreen: "), controls);

        // An unknown item is an error and the next line still runs; without operator rights the mod's command refuses.
        lines = lines("/give Dev minecraft:no_such_item", "/deop Dev", "/compound reset");
        assertEquals("argument.item.id.invalid[minecraft:no_such_item]", lines.get(0));
        assertEquals("commands.deop.success[Dev]", lines.get(1));
        assertTrue(lines.get(2).startsWith("Incorrect argument for command"), lines.get(2));
        assertNotNull(host.player());
    }

    @Test
    void aDoubleTapJumpStartsHomelandersFlight() {
        lines("/grantpower homelander Dev", "twice key.jump 4");
        assertTrue(host.player().method_31549().field_7479);
        assertTrue(host.player().method_23318() > 1.5, "at " + host.player().method_23318());
        host.player().method_31549().field_7479 = false;
        class_310.method_1551().field_1724.method_31549().field_7479 = false;
    }

    private List<String> lines(String... input) {
        int before = host.printed().size();
        for (String line : input) host.run(line);
        return host.printed().subList(before, host.printed().size());
    }

    private List<class_1646> villagers() {
        return host.player().method_51469().method_8390(class_1646.class, new class_238(-10, -5, -10, 10, 10, 10), class_1297::method_5805);
    }
}
