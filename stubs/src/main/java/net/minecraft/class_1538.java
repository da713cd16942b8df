// Stand-in for the game's LightningEntity (Minecraft 1.20.1, intermediary name class_1538).
package net.minecraft;

public class class_1538 extends class_1297 {
    private int ambientTick = 2;
    private boolean cosmetic;
    private class_3222 channeler;

    public class_1538(class_1299<? extends class_1538> type, class_1937 world) {
        super(type, world);
    }

    public void method_29498(boolean cosmetic) { this.cosmetic = cosmetic; }
    public void method_6961(class_3222 channeler) { this.channeler = channeler; }
    public class_3222 method_6964() { return channeler; }

    /** Strikes the entities within three blocks on its first tick, and is gone two ticks later. */
    @Override
    public void method_5773() {
        super.method_5773();
        if (this.ambientTick == 2 && !this.method_37908().field_9236 && !cosmetic) {
            java.util.function.Predicate<class_1297> alive = class_1297::method_5805;
            for (Object o : this.method_37908().method_8333(this, this.method_5829().method_1014(3.0), alive)) {
                ((class_1297) o).method_5800((class_3218) this.method_37908(), this);
            }
        }
        if (--this.ambientTick < 0) this.method_31472();
    }
}
