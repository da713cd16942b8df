// Stand-in for the game's EnderDragonEntity (Minecraft 1.20.1, intermediary name class_1510).
package net.minecraft;

import java.util.List;

public class class_1510 extends class_1308 implements class_1569 {
    public final class_1508 field_7017;
    private final class_1508 body;
    private final class_1508[] parts;
    private final class_1526 phaseManager;
    private class_2881 fight;
    private class_2338 fightOrigin = class_2338.field_10980;
    public class_1511 field_7024;
    public int field_7031;

    public class_1510(class_1299<? extends class_1510> type, class_1937 world) {
        super(type, world);
        this.field_7017 = new class_1508(this, "head", 1.0F, 1.0F);
        this.body = new class_1508(this, "body", 5.0F, 3.0F);
        this.parts = new class_1508[]{field_7017, body};
        this.method_6033(this.method_6063());
        this.field_5960 = true;
        this.phaseManager = new class_1526(this);
    }

    public class_1508[] method_5690() { return parts; }
    public class_1526 method_6831() { return phaseManager; }
    public class_2881 method_35055() { return fight; }
    public void method_6828(class_2881 fight) { this.fight = fight; }
    public void method_51853(class_2338 fightOrigin) { this.fightOrigin = fightOrigin; }
    public class_2338 method_51854() { return fightOrigin; }

    @Override
    public boolean method_5643(class_1282 source, float amount) { return this.method_6816(this.body, source, amount); }

    public boolean method_6816(class_1508 part, class_1282 source, float amount) {
        if (phaseManager.method_6864().method_6849() == class_1527.field_7068) return false;
        // Unlike the game, the current phase does not adjust the amount first.
        if (part != this.field_7017) amount = amount / 4.0F + Math.min(amount, 1.0F);
        if (amount < 0.01F) return false;
        if (source.method_5529() instanceof class_1657 || source.method_49708(class_8111.field_42347)) {
            float before = this.method_6032();
            super.method_5643(source, amount);
            // The game also counts damage taken while sitting and takes off past a quarter of max
            // health; this stub does not.
            if (this.method_29504() && phaseManager.method_6864().method_6849() != class_1527.field_7068) {
                this.method_6033(1.0F);
                phaseManager.method_6863(class_1527.field_7068);
            }
            // The game returns true here whatever the hit did.
            return this.method_6032() != before || this.method_29504();
        }
        return true;
    }

    /** Hurts the living entities the head touches. */
    private void method_6827(List<?> entities) {
        for (Object entity : entities) {
            if (entity instanceof class_1309 living) {
                living.method_5643(this.method_48923().method_48812(this), 10.0F);
            }
        }
    }

    /** Keeps hold of the nearest end crystal and heals from it every ten ticks. */
    private void method_6830() {
        if (this.field_7024 != null) {
            if (this.field_7024.method_31481()) this.field_7024 = null;
            else if (this.field_6012 % 10 == 0 && this.method_6032() < this.method_6063()) this.method_6033(this.method_6032() + 1.0F);
        }
        if (this.field_5974.method_43048(10) == 0) {
            class_1511 nearest = null;
            double best = Double.MAX_VALUE;
            java.util.function.Predicate<class_1511> any = crystal -> true;
            for (Object o : this.method_37908().method_8390(class_1511.class, this.method_5829().method_1014(32.0), any)) {
                class_1511 crystal = (class_1511) o;
                double distance = crystal.method_5858(this);
                if (distance < best) {
                    best = distance;
                    nearest = crystal;
                }
            }
            this.field_7024 = nearest;
        }
    }

    @Override
    public void method_6007() {
        float yawRad = this.method_36454() * 0.017453292F;
        this.field_7017.method_5814(this.method_23317() - Math.sin(yawRad) * 6.5, this.method_23318() + 1.0, this.method_23321() + Math.cos(yawRad) * 6.5);
        this.body.method_5814(this.method_23317(), this.method_23318(), this.method_23321());
        if (this.method_29504()) return;
        if (!this.method_37908().field_9236) {
            this.method_6830();
            // The game also flings entities touching the wings and hurts those at the neck; here
            // only the head hurts.
            if (this.field_6235 == 0) {
                java.util.function.Predicate<class_1297> living = entity -> entity instanceof class_1309 && !entity.method_7325();
                this.method_6827(this.method_37908().method_8333(this, this.field_7017.method_5829().method_1014(1.0), living));
            }
            this.phaseManager.method_6864().method_6855();
        }
        super.method_6007();
    }

    /** The dragon flies as its phases steer it: it moves by its velocity, which fades, and never falls. */
    @Override
    public void method_6091(class_243 movementInput) {
        if (!this.method_6034()) return;
        this.method_5784(class_1313.field_6308, this.method_18798());
        this.method_18799(this.method_18798().method_1021(0.8));
    }

    /** kill: the dragon is removed at once, and its fight learns that it was killed. */
    @Override
    public void method_5768() {
        this.method_5650(class_1297.class_5529.field_26998);
        if (this.fight != null) this.fight.method_12528(this);
    }

    @Override
    protected void method_6108() {
        // The game also shows explosions, drops experience and lifts the body over these ticks;
        // here it only counts to 200.
        this.field_7031++;
        if (this.field_7031 >= 200 && !this.method_37908().field_9236 && !this.method_31481()) {
            if (this.fight != null) this.fight.method_12528(this);
            this.method_5650(class_1297.class_5529.field_26998);
        }
    }

    @Override
    public boolean method_5747(float fallDistance, float damageMultiplier, class_1282 damageSource) { return false; }
}
