// Stand-in for the game's ArmorItem (Minecraft 1.20.1, intermediary name class_1738).
package net.minecraft;

public class class_1738 extends class_1792 implements class_5151 {
    private final int protection;
    private final float toughness;

    public class_1738(class_1741 material, class_1738.class_8051 type, class_1792.class_1793 settings) {
        // Unlike the game, this doesn't apply the material's durability.
        super(settings);
        this.protection = material.method_48403(type);
        this.toughness = material.method_7700();
    }

    public int method_7687() { return protection; }
    public float method_26353() { return toughness; }

    public static enum class_8051 {
        ;
    }
}
