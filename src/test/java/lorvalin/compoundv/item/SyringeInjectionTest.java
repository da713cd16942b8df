/*
 * Exercises the syringe paths a player can take. Self-injection goes through the use key
 * (injectSelf), and sneak-use goes at a villager placed right in front (injectMob). The tests
 * check powers, V, toxicity and what is left in the hand. Before each test mob insanity is
 * switched off and the player's recent-damage window is waited out. Cleanup restores the config
 * value and the player's random, removes the villager, and resets powers, history, immunoblocker
 * state, size, effects, position, toxicity, hand and health.
 */
package lorvalin.compoundv.item;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import host.Host;
import lorvalin.compoundv.TestHost;
import lorvalin.compoundv.config.MobPowersConfig;
import lorvalin.compoundv.power.ImmunoblockerState;
import lorvalin.compoundv.power.ModPowers;
import lorvalin.compoundv.power.PowerManager;
import lorvalin.compoundv.power.VSystemManager;
import lorvalin.compoundv.size.EntitySizeManager;
import lorvalin.compoundv.power.mob.MobPowerManager;
import lorvalin.compoundv.power.mob.MobVSystemManager;

import java.lang.reflect.Proxy;
import java.util.Set;

import net.minecraft.class_1268;
import net.minecraft.class_1299;
import net.minecraft.class_1646;
import net.minecraft.class_1799;
import net.minecraft.class_304;
import net.minecraft.class_3222;
import net.minecraft.class_5819;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Syringes as the player uses them: the use key on oneself, or sneaking with the use key on the mob in sight. */
class SyringeInjectionTest {
    private final Host host = TestHost.get();
    /**
     * Saved at construction so cleanup can put the configured value back after the test turns it
     * off.
     */
    private final boolean insanity = MobPowersConfig.current().mobInsanity;
    /**
     * The player's own random is kept because rollHigh may replace it, and cleanup swaps it back.
     */
    private final class_5819 random = host.player().field_5974;
    /**
     * Made lazily by mob(); it stays null in tests that never need a villager, which cleanup
     * checks before removing it.
     */
    private class_1646 mob;

    @BeforeEach
    void standStillOutOfCombat() {
        // Powered mobs go on attacking players unless this is off.
        MobPowersConfig.current().mobInsanity = false;
        host.player().field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        while (SyringeInjectionManager.isRecentlyDamaged(host.player())) host.tick(10);
    }

    @AfterEach
    void cleanUp() {
        class_3222 player = host.player();
        class_304.release("key.sneak");
        MobPowersConfig.current().mobInsanity = insanity;
        if (mob != null) mob.method_31472();
        player.field_5974 = random;
        PowerManager.revokeAll(player);
        PowerManager.getData(player).getPowerAcquisitionHistory().copyFrom(null);
        // The power syringe's Termite burst shrinks the player, the powers' passive effects outlast them, and the
        // mob pushes the player about.
        EntitySizeManager.reset(player);
        player.method_6012();
        player.field_13987.method_14363(0.5, 1.0, 0.5, 0.0F, 0.0F);
        // A thousand is far above the 30 any test here adds, so all toxicity is gone.
        VSystemManager.removeToxicity(player, 1000.0D);
        // The immunoblocker keeps what it took, to give it back later: a later test would see it return.
        PowerManager.getData(player).getImmunoblockerState().copyFrom(new ImmunoblockerState());
        player.method_6122(class_1268.field_5808, class_1799.field_8037);
        player.method_6033(player.method_6063());
        host.tick(1);
    }

    /** Every roll comes up 0.99 (and every pick the first), so the Compound V's random power is the same each run. */
    private static class_5819 rollHigh() {
        // The proxy hands back boxed values, so each must match the method's primitive return type
        // by name; a Double returned where a float is expected would throw.
        return (class_5819) Proxy.newProxyInstance(class_5819.class.getClassLoader(), new Class<?>[] {class_5819.class},
                (proxy, method, args) -> switch (method.getReturnType().getName()) {
                    case "float" -> 0.99F;
                    case "double" -> 0.99D;
                    case "boolean" -> false;
                    case "long" -> 0L;
                    default -> 0;
                });
    }

    private void injectSelf(class_1799 syringe) {
        host.player().method_6122(class_1268.field_5808, syringe);
        host.run("key key.use");
        // A hundred ticks let the self-injection finish before the checks.
        host.tick(100);
    }

    private class_1646 mob() {
        if (mob == null) {
            mob = class_1299.field_6077.method_5883(host.player().method_51469());
            // The villager stands 1.2 blocks south of the player, facing north, straight in the
            // line of sight of a player with yaw 0.
            mob.method_5808(0.5, 1.0, 1.7, 180.0F, 0.0F);
            host.player().method_51469().method_8649(mob);
        }
        return mob;
    }

    /** A villager stands right in front of the player, who sneaks and uses the syringe on it; the dose goes in at 80 ticks. */
    private void injectMob(class_1799 syringe) {
        mob();
        host.player().method_6122(class_1268.field_5808, syringe);
        class_304.press("key.sneak");
        host.tick(2);
        host.run("key key.use");
        host.tick(65);
        class_304.release("key.sneak");
    }

    @Test
    void compoundVSyringeGivesAPowerAtFullV() {
        // The fixed random goes on the player, who receives the power here.
        host.player().field_5974 = rollHigh();
        injectSelf(new class_1799(ModItems.COMPOUND_V_SYRINGE));
        assertNotNull(PowerManager.getActivePower(host.player()));
        assertEquals(100.0D, PowerManager.getData(host.player()).getVAmount(), 1.0E-6);
        // The used syringe turns into an empty one in the hand.
        assertTrue(host.player().method_6047().method_31574(ModItems.EMPTY_SYRINGE));
    }

    @Test
    void powerSyringeGivesItsPowerAndAmount() {
        injectSelf(PowerSyringeItem.create(ModPowers.TERMITE, 60.0D, false));
        assertTrue(PowerManager.has(host.player(), ModPowers.TERMITE));
        assertEquals(60.0D, PowerManager.getData(host.player()).getVAmount(), 1.0E-6);
    }

    @Test
    void tikiSyringeReplacesEveryPowerWithSixSeven() {
        host.command("grantpower termite Dev");
        injectSelf(new class_1799(ModItems.TIKI_TIKI_COMPOSTO_V1));
        // Termite is granted first so the result shows it was replaced; the set comparison ignores
        // order.
        assertEquals(Set.of(ModPowers.SIXSEVEN.getId()), Set.copyOf(PowerManager.getData(host.player()).getPowers()));
        assertEquals(100.0D, PowerManager.getData(host.player()).getVAmount(), 1.0E-6);
    }

    @Test
    void immunoblockerTakesToxicityAway() {
        VSystemManager.addToxicity(host.player(), 30.0D);
        injectSelf(new class_1799(ModItems.STANDARD_GRADE_IMMUNOBLOCKER));
        // Traced: 30 added and 10 left, so the standard grade took 20 away.
        assertEquals(10.0D, PowerManager.getData(host.player()).getVToxicity(), 1.0E-6);
    }

    @Test
    void compoundVSyringeOnAMobGivesItAPower() {
        // Here the fixed random goes on the mob, since the mob receives the power.
        mob().field_5974 = rollHigh();
        injectMob(new class_1799(ModItems.COMPOUND_V_SYRINGE));
        assertNotNull(MobPowerManager.getEffectivePower(mob));
        assertNull(PowerManager.getActivePower(host.player()), "the injector stays as it was");
        assertTrue(host.player().method_6047().method_31574(ModItems.EMPTY_SYRINGE));
    }

    @Test
    void powerSyringeOnAMobGivesItThatPower() {
        injectMob(PowerSyringeItem.create(ModPowers.TERMITE, 60.0D, false));
        assertTrue(MobPowerManager.has(mob, ModPowers.TERMITE));
    }

    @Test
    void immunoblockerOnAMobTakesItsToxicityAway() {
        MobVSystemManager.addToxicity(mob(), 30.0D);
        injectMob(new class_1799(ModItems.STANDARD_GRADE_IMMUNOBLOCKER));
        // The mob's permanent toxicity drops from 30 to 10, the same 20 as for the player.
        assertEquals(10.0D, MobPowerManager.getData(mob).getPermanentToxicity(), 1.0E-6);
    }

    @Test
    void aMobThatHasAPowerIsNotInjectedAndTheSyringeComesBack() {
        // The mob already has termite, so the dose is refused; its power set must stay exactly
        // termite and the full syringe must come back.
        MobPowerManager.grant(mob(), ModPowers.TERMITE);
        injectMob(new class_1799(ModItems.COMPOUND_V_SYRINGE));
        assertTrue(host.player().method_6047().method_31574(ModItems.COMPOUND_V_SYRINGE));
        assertEquals(Set.of(ModPowers.TERMITE.getId()), MobPowerManager.getData(mob).getPowers());
    }

    @Test
    void aPlayerJustHurtCannotInjectAMob() {
        // One point of generic damage opens the recent-damage window that blocks injecting a mob.
        host.player().method_5643(host.player().method_48923().method_48830(), 1.0F);
        injectMob(new class_1799(ModItems.COMPOUND_V_SYRINGE));
        assertNull(MobPowerManager.getEffectivePower(mob));
        assertTrue(host.printed().contains("message.compoundv.syringe.combat_blocked"));
    }
}
