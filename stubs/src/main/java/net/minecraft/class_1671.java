// Stand-in for the game's FireworkRocketEntity (Minecraft 1.20.1, intermediary name class_1671).
package net.minecraft;

/**
 * Unlike the game's rocket, this stub shows no burst effect, checks no line of sight and handles
 * the shooter as described below.
 */
public class class_1671 extends class_1676 implements class_3856 {
    private class_1799 stack = class_1799.field_8037;
    private int life;
    private int lifeTime;
    private boolean shotAtAngle;
    public class_1309 field_7616;

    public class_1671(class_1299<? extends class_1671> type, class_1937 world) {
        super(type, world);
    }

    public class_1671(class_1937 world, double x, double y, double z, class_1799 stack) {
        this(class_1299.field_6133, world);
        this.life = 0;
        this.method_5814(x, y, z);
        int flight = 1;
        if (!stack.method_7960()) {
            this.stack = stack.method_7972();
            class_2487 nbt = stack.method_7969();
            if (nbt != null && nbt.method_10545("Fireworks")) flight += nbt.method_10562("Fireworks").method_10571("Flight");
        }
        this.method_18800(this.field_5974.method_43059() * 0.001, 0.05, this.field_5974.method_43059() * 0.001);
        this.lifeTime = 10 * flight + this.field_5974.method_43048(6) + this.field_5974.method_43048(7);
    }

    public class_1671(class_1937 world, class_1297 entity, double x, double y, double z, class_1799 stack) {
        this(world, x, y, z, stack);
        this.method_7432(entity);
    }

    public class_1671(class_1937 world, class_1799 stack, class_1309 shooter) {
        this(world, shooter, shooter.method_23317(), shooter.method_23318(), shooter.method_23321(), stack);
        this.field_7616 = shooter;
    }

    public class_1671(class_1937 world, class_1799 stack, double x, double y, double z, boolean shotAtAngle) {
        this(world, x, y, z, stack);
        this.shotAtAngle = shotAtAngle;
    }

    public class_1671(class_1937 world, class_1799 stack, class_1297 entity, double x, double y, double z, boolean shotAtAngle) {
        this(world, stack, x, y, z, shotAtAngle);
        this.method_7432(entity);
    }

    /**
     * With no stack this returns the empty stack, where the game returns a new firework rocket
     * stack instead.
     */
    @Override
    public class_1799 method_7495() { return stack.method_7960() ? class_1799.field_8037 : stack; }

    public boolean method_20308() { return shotAtAngle; }

    @Override
    public void method_5773() {
        super.method_5773();
        if (this.field_7616 != null) {
            if (this.field_7616.method_6128()) {
                class_243 look = this.field_7616.method_5720();
                class_243 velocity = this.field_7616.method_18798();
                this.field_7616.method_18799(velocity.method_1031(look.field_1352 * 0.1 + (look.field_1352 * 1.5 - velocity.field_1352) * 0.5,
                        look.field_1351 * 0.1 + (look.field_1351 * 1.5 - velocity.field_1351) * 0.5,
                        look.field_1350 * 0.1 + (look.field_1350 * 1.5 - velocity.field_1350) * 0.5));
            }
            this.method_5814(this.field_7616.method_23317(), this.field_7616.method_23318(), this.field_7616.method_23321());
            this.method_18799(this.field_7616.method_18798());
        } else {
            if (!shotAtAngle) {
                double factor = this.field_5976 ? 1.0 : 1.15;
                this.method_18799(this.method_18798().method_18805(factor, 1.0, factor).method_1031(0.0, 0.04, 0.0));
            }
            this.moveAndCollide();
        }
        this.life++;
        if (!this.method_37908().field_9236 && this.life > this.lifeTime) this.method_16830();
    }

    @Override
    protected void method_7454(class_3966 entityHitResult) {
        if (!this.method_37908().field_9236) this.method_16830();
    }

    @Override
    protected void method_24920(class_3965 blockHitResult) {
        if (!this.method_37908().field_9236) this.method_16830();
    }

    /** Bursts: with stars in the stack, nearby living entities take the game's firework damage. */
    private void method_16830() {
        // The game also sends entity status 17 for the burst effect and emits an explode game
        // event here; this stub does neither, and method_5711 ignores every status.
        this.method_16832();
        this.method_31472();
    }

    private void method_16832() {
        class_2487 nbt = stack.method_7960() ? null : stack.method_7969();
        class_2499 explosions = nbt == null ? null : nbt.method_10562("Fireworks").method_10554("Explosions", 10);
        int stars = explosions == null ? 0 : explosions.size();
        if (stars == 0) return;
        float damage = 5.0F + stars * 2;
        java.util.function.Predicate<class_1309> any = living -> true;
        // The game hurts the shooter at full damage, skips it in this loop and spares entities
        // that no raycast from the rocket reaches; this stub treats the shooter like any other
        // entity and checks no line of sight.
        for (Object o : this.method_37908().method_8390(class_1309.class, this.method_5829().method_1014(5.0), any)) {
            class_1309 living = (class_1309) o;
            if (living.method_5858(this) <= 25.0) {
                float distanceFactor = (float) Math.sqrt((5.0 - this.method_5739(living)) / 5.0);
                living.method_5643(this.method_48923().method_48815(this, this.method_24921()), damage * distanceFactor);
            }
        }
    }

    @Override
    public void method_5711(byte status) { }

    @Override
    protected void method_5652(class_2487 nbt) {
        super.method_5652(nbt);
        nbt.method_10569("Life", life);
        nbt.method_10569("LifeTime", lifeTime);
        if (!stack.method_7960()) nbt.method_10566("FireworksItem", stack.method_7953(new class_2487()));
        nbt.method_10556("ShotAtAngle", shotAtAngle);
    }

    @Override
    protected void method_5749(class_2487 nbt) {
        super.method_5749(nbt);
        life = nbt.method_10550("Life");
        lifeTime = nbt.method_10550("LifeTime");
        if (nbt.method_10545("FireworksItem")) stack = class_1799.method_7915(nbt.method_10562("FireworksItem"));
        shotAtAngle = nbt.method_10577("ShotAtAngle");
    }
}
