// Stand-in for the game's CreativeInventoryScreen (Minecraft 1.20.1, intermediary name class_481).
package net.minecraft;

public class class_481 extends class_485<class_481.class_483> {
    public class_481(class_1657 player, class_7699 enabledFeatures, boolean operatorTabEnabled) {
        super(new class_483(player), player.method_31548(), class_2561.method_43473());
        player.field_7512 = this.handler;
        this.field_2779 = 136;
        this.field_2792 = 195;
    }

    @Override
    protected void method_25426() {
        super.method_25426();
    }

    /** CreativeScreenHandler */
    public static class class_483 extends class_1703 {
        public class_483(class_1657 player) {
            super(null, 0);
        }

        public boolean method_7597(class_1657 player) {
            return true;
        }

        public class_1799 method_7601(class_1657 player, int slot) {
            return class_1799.field_8037;
        }
    }
}
