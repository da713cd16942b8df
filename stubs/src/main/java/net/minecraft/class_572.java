// Stand-in for the game's BipedEntityModel (Minecraft 1.20.1, intermediary name class_572).
package net.minecraft;

public class class_572<T extends class_1309> extends class_4592<T> implements class_3881 {
    public class_630 field_27433;
    public class_630 field_3391;
    public class_630 field_3392;
    public class_630 field_3394;
    public class_630 field_3397;
    public class_630 field_3398;
    public class_630 field_3401;
    protected class_572() {}
    public class_572(class_630 arg0) {}
    public class_572(class_630 arg0, java.util.function.Function arg1) {}
}
