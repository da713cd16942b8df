// Stand-in for the game's ConduitBlockEntity (Minecraft 1.20.1, intermediary name class_2597).
package net.minecraft;

public class class_2597 extends class_2586 {
    public class_2597(class_2338 pos, class_2680 state) { super(class_2591.CONDUIT, pos, state); }

    /** Active when at least 16 frame blocks (prismarine kinds, sea lanterns) stand within two blocks of it. */
    public boolean method_11065() {
        if (field_11863 == null) return false;
        int frame = 0;
        for (class_2338 pos : class_2338.method_10097(field_11867.method_10069(-2, -2, -2), field_11867.method_10069(2, 2, 2))) {
            class_2248 block = field_11863.method_8320(pos).method_26204();
            if (block == class_2246.field_10135 || block == class_2246.field_10006 || block == class_2246.field_10297 || block == class_2246.field_10174) frame++;
        }
        return frame >= 16;
    }
}
