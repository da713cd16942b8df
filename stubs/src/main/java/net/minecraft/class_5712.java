// Stand-in for the game's GameEvent (Minecraft 1.20.1, intermediary name class_5712).
package net.minecraft;

public class class_5712 {
    /** The events the stand-in emits, where the game emits them; 16 blocks is the game's vibration range. */
    public static final class_5712 STEP = new class_5712("step", 16);
    public static final class_5712 BLOCK_PLACE = new class_5712("block_place", 16);
    public static final class_5712 BLOCK_DESTROY = new class_5712("block_destroy", 16);
    public static final class_5712 PROJECTILE_SHOOT = new class_5712("projectile_shoot", 16);
    public static final class_5712 ENTITY_DAMAGE = new class_5712("entity_damage", 16);

    private final String id;
    private final int range;

    public class_5712(String id, int range) { this.id = id; this.range = range; }


    /** What emitted a game event: an entity, and the block state it affected. */
    public record class_7397(class_1297 comp_713, class_2680 comp_714) {
    }
}
