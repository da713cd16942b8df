// Stand-in for the game's GameEvent (Minecraft 1.20.1, intermediary name class_5712).
package net.minecraft;

public class class_5712 {
    private final String id;
    private final int range;

    public class_5712(String id, int range) { this.id = id; this.range = range; }


    /** What emitted a game event: an entity, and the block state it affected. */
    public record class_7397(class_1297 comp_713, class_2680 comp_714) {
    }
}
