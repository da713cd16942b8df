// Stand-in for the game's DamageTypeTags (Minecraft 1.20.1, intermediary name class_8103).
package net.minecraft;

public interface class_8103 {
    class_6862<class_8110> field_42241 = null;
    class_6862<class_8110> field_42242 = null;
    class_6862<class_8110> field_42246 = null;
    class_6862<class_8110> field_42250 = null;
}
