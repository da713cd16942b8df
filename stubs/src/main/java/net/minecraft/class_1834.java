// Stand-in for the game's ToolMaterials (Minecraft 1.20.1, intermediary name class_1834).
package net.minecraft;

public enum class_1834 implements class_1832 {
    field_8930(1561, 3.0F); // DIAMOND

    private final int durability;
    private final float attackDamage;

    class_1834(int durability, float attackDamage) { this.durability = durability; this.attackDamage = attackDamage; }

    @Override public int method_8025() { return durability; }
    @Override public float method_8028() { return attackDamage; }
}
