// Stand-in for the game's WardenEntity (Minecraft 1.20.1, intermediary name class_7260).
package net.minecraft;

public class class_7260 extends class_1588 {
    public final class_7094 field_38126 = new class_7094();

    public class_7260(class_1299<? extends class_7260> type, class_1937 world) {
        super(type, world);
        this.field_6194 = 5;
    }

    @Override
    public class_4095<class_7260> method_18868() {
        @SuppressWarnings("unchecked")
        class_4095<class_7260> brain = (class_4095<class_7260>) this.field_18321;
        return brain;
    }

    /** A live living entity other than a warden or a creative or spectating player. */
    public boolean method_42206(class_1297 entity) {
        // Armor stands, teammates and entities outside the world border pass this check, unlike in
        // the game.
        if (!(entity instanceof class_1309 living)) return false;
        if (this.method_37908() != entity.method_37908() || entity.method_5864() == class_1299.field_38095) return false;
        if (entity instanceof class_1657 player && (player.method_7325() || player.method_7337())) return false;
        return living.method_5805() && !living.method_5655();
    }

    public void method_42212(class_1297 entity, int amount, boolean listening) {
        if (this.method_42206(entity) && entity instanceof class_1309 living) {
            // Amount and listening are ignored, and no anger level is kept.
            this.method_18868().method_18878(class_4140.field_22355, living);
        }
    }

    /** Darkness for the players within forty blocks. */
    public static void method_42204(class_3218 world, class_243 pos, class_1297 entity, int range) {
        class_1293 darkness = new class_1293(class_1294.field_38092, 260, 0, false, false);
        for (Object o : world.method_18456()) {
            class_3222 player = (class_3222) o;
            // Spectators are not skipped here, unlike in the game.
            if (player.method_19538().method_1025(pos) < range * range && !player.method_7337()) {
                player.method_37222(new class_1293(darkness), entity);
            }
        }
    }

    @Override
    protected void method_5958() {
        if (this.method_37908() instanceof class_3218 world) {
            this.method_18868().method_19542(world, this);
            if ((this.field_6012 + this.method_5628()) % 120 == 0) method_42204(world, this.method_19538(), this, 20);
        }
    }
}
