// Stand-in for the game's DamageTypes (Minecraft 1.20.1, intermediary name class_8111).
package net.minecraft;

public interface class_8111 {
    class_5321 field_42319 = null;
    class_5321 field_42320 = null;
    class_5321 field_42329 = null;
    class_5321 field_42336 = null;
    class_5321 field_42340 = null;
    class_5321 field_42345 = null;
    class_5321 field_42347 = null;
    class_5321 field_42349 = null;
    class_5321 field_42350 = null;
    class_5321 field_42360 = null;
    class_5321 field_44869 = null;
}
