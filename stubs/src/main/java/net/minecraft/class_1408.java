// Stand-in for the game's EntityNavigation (Minecraft 1.20.1, intermediary name class_1408).
package net.minecraft;

import java.util.List;

/** Walks straight at the target through the mob's move control; no path finding. */
public abstract class class_1408 {
    protected final class_1308 field_6684;
    protected final class_1937 field_6677;
    protected class_11 field_6681;
    protected double field_6668;

    protected class_1408(class_1308 entity, class_1937 world) {
        this.field_6684 = entity;
        this.field_6677 = world;
    }

    /**
     * Any non-null target gets a path with no nodes and the distance is ignored; the game runs its
     * path finder and may return null.
     */
    public class_11 method_6348(class_2338 target, int distance) {
        return target == null ? null : new class_11(List.of(), target.method_10062(), true);
    }

    public class_11 method_6349(class_1297 entity, int distance) { return this.method_6348(entity.method_24515(), distance); }

    public boolean method_6337(double x, double y, double z, double speed) {
        return this.method_6334(this.method_6348(class_2338.method_49637(x, y, z), 1), speed);
    }

    public boolean method_6335(class_1297 entity, double speed) {
        return this.method_6334(this.method_6349(entity, 1), speed);
    }

    public boolean method_6334(class_11 path, double speed) {
        if (path == null) {
            this.field_6681 = null;
            return false;
        }
        this.field_6681 = path;
        this.field_6668 = speed;
        return true;
    }

    public class_11 method_6345() { return field_6681; }
    public boolean method_6357() { return field_6681 == null; }
    public boolean method_23966() { return !this.method_6357(); }
    public void method_6340() { this.field_6681 = null; }

    /**
     * The game follows the path's nodes; this heads straight for the target block's centre.
     */
    public void method_6360() {
        if (field_6681 == null) return;
        class_2338 target = field_6681.method_48();
        double x = target.method_10263() + 0.5, z = target.method_10260() + 0.5;
        double dx = x - field_6684.method_23317(), dz = z - field_6684.method_23321();
        if (dx * dx + dz * dz < 0.25 && Math.abs(target.method_10264() - field_6684.method_23318()) < 1.5) {
            this.method_6340();
            return;
        }
        field_6684.method_5962().method_6239(x, target.method_10264(), z, field_6668);
    }
}
