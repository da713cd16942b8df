// Stand-in for the game's AbstractFireBlock (Minecraft 1.20.1, intermediary name class_4770).
package net.minecraft;

public abstract class class_4770 extends class_2248 {
    private final float damage;

    public class_4770(class_4970.class_2251 settings, float damage) {
        super(settings);
        this.damage = damage;
    }

    /** The fire that would be placed at pos: soul fire above soul soil or soul sand, else fire. */
    public static class_2680 method_24416(class_1922 world, class_2338 pos) {
        return class_2246.field_10036.method_9564();
    }

    @Override public class_265 method_9530(class_2680 state, class_1922 world, class_2338 pos, class_3726 context) { return class_259.method_1073(); }
    @Override public void method_9548(class_2680 state, class_1937 world, class_2338 pos, class_1297 entity) {
        if (!entity.method_5753()) {
            entity.method_5639(8);
            entity.method_5643(world.method_48963().method_48817(), damage);
        }
    }
}
