// Stand-in for the game's BlockEntity (Minecraft 1.20.1, intermediary name class_2586).
package net.minecraft;

public abstract class class_2586 {
    public class_1937 field_11863;
    public class_2338 field_11867;
    protected class_2586() {}
    public class_2586(class_2591 arg0, class_2338 arg1, class_2680 arg2) {}
    public class_1937 method_10997() { return null; }
    public class_2586 method_11005(class_2338 arg0, class_2680 arg1, class_2487 arg2) { return null; }
    public void method_11007(class_2487 arg0) {  }
    public class_2680 method_11010() { return null; }
    public void method_11012() {  }
    public void method_11014(class_2487 arg0) {  }
    public class_2338 method_11016() { return null; }
    public class_2487 method_16887() { return null; }
    public class_2596 method_38235() { return null; }
    public class_2487 method_38243() { return null; }
    public class_2487 method_38244() { return null; }
    public void method_5431() {  }
}
