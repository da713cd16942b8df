// Stand-in for the game's PlayerEntity (Minecraft 1.20.1, intermediary name class_1657).
package net.minecraft;

import java.util.OptionalInt;

public abstract class class_1657 extends class_1309 {
    public static final class_4048 field_18135 = class_4048.method_18384(0.6F, 1.8F);
    protected static final class_2940<Byte> field_7518 = class_2945.method_12791(class_1657.class, class_2943.field_13319);
    protected static final class_2940<Byte> field_7488 = class_2945.method_12791(class_1657.class, class_2943.field_13319);

    private final class_1661 inventory = new class_1661(this);
    private final class_1656 abilities = new class_1656();
    protected class_1702 field_7493 = new class_1702();
    private final com.mojang.authlib.GameProfile gameProfile;
    public final class_1723 field_7498;
    public class_1703 field_7512;
    public float field_7483;
    public float field_7505;
    public double field_7499;
    public double field_7500;
    public double field_7502;
    public double field_7521;
    public double field_7522;
    public double field_7524;

    public class_1657(class_1937 world, class_2338 pos, float yaw, com.mojang.authlib.GameProfile gameProfile) {
        super(class_1299.field_6097, world);
        this.uuid = gameProfile.getId();
        this.gameProfile = gameProfile;
        this.field_7498 = new class_1723(this.inventory, !world.field_9236, this);
        this.field_7512 = this.field_7498;
        this.method_5808(pos.method_10263() + 0.5, pos.method_10264() + 1, pos.method_10260() + 0.5, yaw, 0.0F);
    }

    public static class_5132.class_5133 method_26956() {
        return class_1309.method_26827()
                .method_26868(class_5134.field_23721, 1.0)
                .method_26868(class_5134.field_23719, 0.1F)
                .method_26867(class_5134.field_23723)
                .method_26867(class_5134.field_23726);
    }

    @Override
    protected void method_5693() {
        super.method_5693();
        this.field_6011.method_12784(field_7518, (byte) 0);
        this.field_6011.method_12784(field_7488, (byte) 1);
    }

    // ---- identity ----
    public com.mojang.authlib.GameProfile method_7334() { return gameProfile; }
    @Override
    public class_2561 method_5477() { return class_2561.method_43470(gameProfile.getName()); }
    @Override
    public class_2561 method_5476() { return this.method_5477(); }
    @Override
    public class_3419 method_5634() { return class_3419.field_15248; }
    public class_1661 method_31548() { return inventory; }
    public class_1656 method_31549() { return abilities; }
    public class_1702 method_7344() { return field_7493; }
    public boolean method_7337() { return abilities.field_7477; }
    /**
     * Always false in this stub; in Minecraft this method is abstract and player subclasses answer
     * from the game mode.
     */
    @Override
    public boolean method_7325() { return false; }
    /**
     * Always true here; Minecraft's checks whether scoreboard teams allow friendly fire between
     * the two players.
     */
    public boolean method_7256(class_1657 player) { return true; }
    public boolean method_7348(class_1664 part) {
        return (this.field_6011.method_12789(field_7518) & part.method_7430()) == part.method_7430();
    }
    @Override
    public class_1306 method_6068() { return this.field_6011.method_12789(field_7488) == 0 ? class_1306.field_6182 : class_1306.field_6183; }
    public void method_7283(class_1306 arm) { this.field_6011.method_12778(field_7488, (byte) (arm == class_1306.field_6182 ? 0 : 1)); }

    // ---- messages, sounds, screens ----
    public void method_7353(class_2561 message, boolean overlay) { }
    public void method_17356(class_3414 sound, class_3419 category, float volume, float pitch) { }
    public OptionalInt method_17355(class_3908 factory) { return OptionalInt.empty(); }
    public void method_7355() { }

    // ---- equipment through the inventory ----
    @Override
    public class_1799 method_6118(class_1304 slot) {
        if (slot == class_1304.field_6173) return inventory.method_7391();
        if (slot == class_1304.field_6171) return inventory.field_7544.get(0);
        return inventory.field_7548.get(slot.method_5927());
    }
    @Override
    public void method_5673(class_1304 slot, class_1799 stack) {
        if (slot == class_1304.field_6173) inventory.field_7547.set(inventory.field_7545, stack);
        else if (slot == class_1304.field_6171) inventory.field_7544.set(0, stack);
        else inventory.field_7548.set(slot.method_5927(), stack);
    }

    public boolean method_7270(class_1799 stack) { return inventory.method_7394(stack); }

    /** Drops one of the held stack (or all of it) in front of the player; true if something was dropped. */
    public boolean method_7290(boolean entireStack) {
        class_1799 held = inventory.method_7391();
        class_1799 dropped = held.method_7960() ? held : inventory.method_5434(inventory.field_7545, entireStack ? held.method_7947() : 1);
        return this.method_7329(dropped, false, true) != null;
    }

    public class_1542 method_7328(class_1799 stack, boolean retainOwnership) { return this.method_7329(stack, false, retainOwnership); }

    /**
     * The retainOwnership flag is ignored and the forward throw gets no random spread here;
     * Minecraft sets the thrower when the flag is true and jitters the velocity.
     */
    public class_1542 method_7329(class_1799 stack, boolean throwRandomly, boolean retainOwnership) {
        if (stack.method_7960()) return null;
        class_1542 item = new class_1542(this.method_37908(), this.method_23317(), this.method_23320() - 0.3, this.method_23321(), stack);
        item.method_6982(40);
        if (throwRandomly) {
            float speed = this.field_5974.method_43057() * 0.5F;
            float angle = this.field_5974.method_43057() * (float) (Math.PI * 2);
            item.method_18800(-Math.sin(angle) * speed, 0.2, Math.cos(angle) * speed);
        } else {
            float yawRad = this.method_36454() * 0.017453292F, pitchRad = this.method_36455() * 0.017453292F;
            item.method_18800(-Math.sin(yawRad) * Math.cos(pitchRad) * 0.3, -Math.sin(pitchRad) * 0.3 + 0.1, Math.cos(yawRad) * Math.cos(pitchRad) * 0.3);
        }
        if (!this.method_37908().field_9236) this.method_37908().method_8649(item);
        return item;
    }

    // ---- interaction and combat ----
    public class_1269 method_7287(class_1297 entity, class_1268 hand) {
        if (this.method_7325()) return class_1269.field_5811;
        class_1799 stack = this.method_5998(hand);
        class_1269 result = entity.method_5688(this, hand);
        if (result.method_23665()) return result;
        if (!stack.method_7960() && entity instanceof class_1309 living) {
            class_1269 used = stack.method_7920(this, living, hand);
            if (used.method_23665()) return used;
        }
        return class_1269.field_5811;
    }

    /**
     * Much simpler than Minecraft's attack: no attack cooldown scaling, critical hits, sweeping or
     * enchantment damage and fire.
     */
    public void method_7324(class_1297 target) {
        if (!target.method_5732()) return;
        float damage = (float) this.method_26825(class_5134.field_23721);
        if (damage <= 0.0F) return;
        float knockback = (float) this.method_26825(class_5134.field_23722);
        if (this.method_5624()) knockback++;
        if (target.method_5643(this.method_48923().method_48802(this), damage)) {
            if (knockback > 0.0F && target instanceof class_1309 living) {
                float yawRad = this.method_36454() * 0.017453292F;
                living.method_6005(knockback * 0.5F, Math.sin(yawRad), -Math.cos(yawRad));
                this.method_18799(this.method_18798().method_18805(0.6, 1.0, 0.6));
                this.method_5728(false);
            }
            this.method_6114(target);
            this.field_7493.method_7583(0.1F);
        }
    }

    @Override
    public boolean method_5643(class_1282 source, float amount) {
        if (this.method_5679(source)) return false;
        if (abilities.field_7480 && !source.method_48789(class_8103.field_42242)) return false;
        if (this.method_29504()) return false;
        // Damage is not scaled by difficulty here; Minecraft zeroes it on peaceful, lowers it on
        // easy and raises it by half on hard for attacks that scale with difficulty.
        return super.method_5643(source, amount);
    }

    @Override
    public boolean method_5747(float fallDistance, float damageMultiplier, class_1282 damageSource) {
        if (abilities.field_7478) return false;
        return super.method_5747(fallDistance, damageMultiplier, damageSource);
    }

    // ---- food ----
    @Override
    public class_1799 method_18866(class_1937 world, class_1799 stack) {
        this.field_7493.method_7579(stack.method_7909(), stack);
        return super.method_18866(world, stack);
    }
    public boolean method_7332(boolean ignoreHunger) { return abilities.field_7480 || ignoreHunger || this.field_7493.method_7587(); }

    public float method_7351(class_2680 block) {
        float speed = inventory.method_7370(block);
        class_1293 haste = this.method_6112(class_1294.field_5917);
        if (haste != null) speed *= 1.0F + (haste.method_5578() + 1) * 0.2F;
        class_1293 fatigue = this.method_6112(class_1294.field_5901);
        // Gives 0.3, 0.09, 0.027 and 0.0081 for fatigue amplifiers 0, 1, 2 and 3 or more, where
        // Minecraft uses 0.3, 0.09, 0.0027 and 0.00081; the Efficiency enchantment bonus is also
        // left out.
        if (fatigue != null) speed *= (float) Math.pow(0.3, Math.min(fatigue.method_5578(), 3) + 1);
        if (this.method_5777(class_3486.field_15517) && !class_1890.method_8200(this)) speed /= 5.0F;
        if (!this.method_24828()) speed /= 5.0F;
        return speed;
    }

    // ---- flight and pose ----
    public boolean method_23668() {
        // Never starts fall flying in this stub; Minecraft starts it when the airborne player
        // wears a usable elytra.
        if (!this.method_24828() && !this.method_6128() && !this.method_5799() && !this.method_6059(class_1294.field_5902)) {
            return false;
        }
        return false;
    }
    public void method_23669() { this.method_5729(7, true); }
    public void method_23670() {
        this.method_5729(7, true);
        this.method_5729(7, false);
    }

    @Override
    protected boolean method_6034() { return this.method_37908().field_9236; }

    /** Walks at its movement speed attribute's pace. */
    @Override
    public void method_6007() {
        this.method_6125((float) this.method_26825(class_5134.field_23719));
        super.method_6007();
    }

    @Override
    public void method_6091(class_243 movementInput) {
        if (abilities.field_7479 && !this.method_5765()) {
            double y = this.method_18798().field_1351;
            super.method_6091(movementInput);
            class_243 velocity = this.method_18798();
            this.method_18800(velocity.field_1352, y * 0.6, velocity.field_1350);
            this.field_6017 = 0.0F;
        } else {
            super.method_6091(movementInput);
        }
    }

    @Override
    public class_4048 method_18377(class_4050 pose) {
        return switch (pose) {
            case field_18078, field_18082 -> class_4048.method_18385(0.2F, 0.2F);
            case field_18077, field_18079, field_18080 -> class_4048.method_18384(0.6F, 0.6F);
            case field_18081 -> class_4048.method_18384(0.6F, 1.5F);
            default -> field_18135;
        };
    }

    @Override
    public float method_18394(class_4050 pose, class_4048 dimensions) {
        return switch (pose) {
            case field_18079, field_18077, field_18080 -> 0.4F;
            case field_18081 -> 1.27F;
            default -> 1.62F;
        };
    }

    @Override
    public void method_5773() {
        super.method_5773();
        this.field_7505 = this.field_7483;
        if (!this.method_37908().field_9236) this.field_7493.method_7588(this);
        this.field_7502 = this.field_7521;
        this.field_7524 = this.field_7500;
        this.field_7522 = this.field_7499;
        this.field_7500 = this.method_23317();
        this.field_7521 = this.method_23318();
        this.field_7499 = this.method_23321();
        this.updatePose();
    }

    /** The pose the player's state calls for (flying with elytra, swimming, spinning, crouching while sneaking and not flying), with its dimensions. */
    protected void updatePose() {
        // Minecraft also picks the sleeping pose and falls back to crouching or swimming when the
        // chosen pose would collide with blocks; here the pose is set without either.
        class_4050 pose = this.method_6128() ? class_4050.field_18077 : this.method_5681() ? class_4050.field_18079
                : this.method_6123() ? class_4050.field_18080
                : this.method_5715() && !abilities.field_7479 ? class_4050.field_18081 : class_4050.field_18076;
        if (this.method_29504() || pose == this.method_18376()) return;
        this.method_18380(pose);
        this.method_18382();
    }

    // ---- NBT ----
    @Override
    public void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10566("Inventory", inventory.method_7384(new class_2499()));
        nbt.method_10569("SelectedItemSlot", inventory.field_7545);
        class_2487 abilityNbt = new class_2487();
        abilities.method_7251(abilityNbt);
        nbt.method_10566("abilities", abilityNbt);
        field_7493.method_7582(nbt);
    }

    @Override
    public void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        if (nbt.method_10545("Inventory")) inventory.method_7397(nbt.method_10554("Inventory", 10));
        if (nbt.method_10545("SelectedItemSlot")) inventory.field_7545 = nbt.method_10550("SelectedItemSlot");
        if (nbt.method_10545("abilities")) abilities.method_7249(nbt.method_10562("abilities"));
        field_7493.method_7584(nbt);
    }
}
