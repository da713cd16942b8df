// Stand-in for the game's DamageTypeTags (Minecraft 1.20.1, intermediary name class_8103).
package net.minecraft;

/**
 * Holds four tags; the game's DamageTypeTags holds many more.
 */
public interface class_8103 {
    class_6862<class_8110> field_42241 = class_6862.method_40092(class_7924.field_42534, new class_2960("bypasses_armor"));
    class_6862<class_8110> field_42242 = class_6862.method_40092(class_7924.field_42534, new class_2960("bypasses_invulnerability"));
    class_6862<class_8110> field_42246 = class_6862.method_40092(class_7924.field_42534, new class_2960("is_fire"));
    class_6862<class_8110> field_42250 = class_6862.method_40092(class_7924.field_42534, new class_2960("is_fall"));
}
