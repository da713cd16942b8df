// Stand-in for the game's PlayerEntityModel (Minecraft 1.20.1, intermediary name class_591).
package net.minecraft;

public class class_591<T extends class_1309> extends class_572<T> {
    public class_630 field_3479;
    public class_630 field_3482;
    public class_630 field_3484;
    public class_630 field_3486;
    protected class_591() {}
    public class_591(class_630 arg0, boolean arg1) {}
    public void method_2823(class_4587 arg0, class_4588 arg1, int arg2, int arg3) {  }
}
