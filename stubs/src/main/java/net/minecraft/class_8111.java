// Stand-in for the game's DamageTypes (Minecraft 1.20.1, intermediary name class_8111).
package net.minecraft;

/**
 * Holds eleven keys; the game's DamageTypes holds many more.
 */
public interface class_8111 {
    class_5321<class_8110> field_42319 = class_8109.key("mob_attack_no_aggro");
    class_5321<class_8110> field_42320 = class_8109.key("player_attack");
    class_5321<class_8110> field_42329 = class_8109.key("indirect_magic");
    class_5321<class_8110> field_42336 = class_8109.key("lightning_bolt");
    class_5321<class_8110> field_42340 = class_8109.key("in_wall");
    class_5321<class_8110> field_42345 = class_8109.key("fall");
    class_5321<class_8110> field_42347 = class_8109.key("out_of_world");
    class_5321<class_8110> field_42349 = class_8109.key("magic");
    class_5321<class_8110> field_42350 = class_8109.key("wither");
    class_5321<class_8110> field_42360 = class_8109.key("mob_attack");
    class_5321<class_8110> field_44869 = class_8109.key("generic_kill");
}
