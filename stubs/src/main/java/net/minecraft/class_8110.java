// Stand-in for the game's DamageType (Minecraft 1.20.1, intermediary name class_8110).
package net.minecraft;

/**
 * Lacks the game's fifth component, the death message type.
 */
public record class_8110(String comp_1242, class_8108 comp_1243, float comp_1244, class_8107 comp_1245) {
    public class_8110(String msgId, class_8108 scaling, float exhaustion) {
        this(msgId, scaling, exhaustion, class_8107.field_42280);
    }

    public class_8110(String msgId, float exhaustion) {
        this(msgId, class_8108.field_42288, exhaustion, class_8107.field_42280);
    }

    public class_8110(String msgId, float exhaustion, class_8107 effects) {
        this(msgId, class_8108.field_42288, exhaustion, effects);
    }
}
