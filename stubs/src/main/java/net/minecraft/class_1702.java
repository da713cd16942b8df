// Stand-in for the game's HungerManager (Minecraft 1.20.1, intermediary name class_1702).
package net.minecraft;

public class class_1702 {
    private int foodLevel = 20;
    private float saturationLevel = 5.0F;
    private float exhaustion;
    private int foodTickTimer;

    public class_1702() {}

    public void method_7585(int food, float saturationModifier) {
        this.foodLevel = Math.min(food + this.foodLevel, 20);
        this.saturationLevel = Math.min(this.saturationLevel + food * saturationModifier * 2.0F, this.foodLevel);
    }

    public void method_7579(class_1792 item, class_1799 stack) {
        class_4174 food = item.method_19264();
        if (food != null) this.method_7585(food.method_19230(), food.method_19231());
    }

    /** Exhaustion into saturation and food; full food heals, empty food starves. */
    public void method_7588(class_1657 player) {
        if (this.exhaustion > 4.0F) {
            this.exhaustion -= 4.0F;
            if (this.saturationLevel > 0.0F) this.saturationLevel = Math.max(this.saturationLevel - 1.0F, 0.0F);
            else this.foodLevel = Math.max(this.foodLevel - 1, 0);
        }
        // The game first heals faster, every 10 ticks from saturation, when food is 20, and obeys
        // the natural regeneration rule; this stub only heals 1 every 80 ticks.
        if (this.foodLevel >= 18 && player.method_6032() > 0.0F && player.method_6032() < player.method_6063()) {
            if (++this.foodTickTimer >= 80) {
                player.method_6025(1.0F);
                this.method_7583(6.0F);
                this.foodTickTimer = 0;
            }
        } else if (this.foodLevel <= 0) {
            if (++this.foodTickTimer >= 80) {
                // In the game the health floor for starving depends on difficulty; this stub
                // always uses 10.
                if (player.method_6032() > 10.0F) player.method_5643(player.method_48923().method_48830(), 1.0F);
                this.foodTickTimer = 0;
            }
        } else {
            this.foodTickTimer = 0;
        }
    }

    public void method_7583(float exhaustion) { this.exhaustion = Math.min(this.exhaustion + exhaustion, 40.0F); }
    public boolean method_7587() { return foodLevel < 20; }
    public int method_7586() { return foodLevel; }
    public void method_7580(int foodLevel) { this.foodLevel = foodLevel; }
    public float method_7589() { return saturationLevel; }
    public void method_7581(float saturationLevel) { this.saturationLevel = saturationLevel; }
    public float method_35219() { return exhaustion; }
    public void method_35218(float exhaustion) { this.exhaustion = exhaustion; }

    public void method_7582(class_2487 nbt) {
        nbt.method_10569("foodLevel", foodLevel);
        nbt.method_10569("foodTickTimer", foodTickTimer);
        nbt.method_10548("foodSaturationLevel", saturationLevel);
        nbt.method_10548("foodExhaustionLevel", exhaustion);
    }

    public void method_7584(class_2487 nbt) {
        if (nbt.method_10573("foodLevel", 99)) {
            foodLevel = nbt.method_10550("foodLevel");
            foodTickTimer = nbt.method_10550("foodTickTimer");
            saturationLevel = nbt.method_10583("foodSaturationLevel");
            exhaustion = nbt.method_10583("foodExhaustionLevel");
        }
    }
}
