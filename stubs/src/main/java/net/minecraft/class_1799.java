// Stand-in for the game's ItemStack (Minecraft 1.20.1, intermediary name class_1799).
package net.minecraft;

public class class_1799 {
    public static class_1799 field_8037;
    protected class_1799() {}
    public class_1799(class_1935 arg0) {}
    public class_1799(class_1935 arg0, int arg1) {}
    public class_1799(class_1935 arg0, int arg1, java.util.Optional arg2) {}
    public class_1799(class_2487 arg0) {}
    public class_1799(class_6880 arg0) {}
    public class_1799(class_6880 arg0, int arg1) {}
    public boolean method_19267() { return false; }
    public boolean method_31573(class_6862 arg0) { return false; }
    public boolean method_31574(class_1792 arg0) { return false; }
    public static boolean method_31577(class_1799 arg0, class_1799 arg1) { return false; }
    public class_1799 method_46651(int arg0) { return null; }
    public class_1792 method_7909() { return null; }
    public int method_7914() { return 0; }
    public static class_1799 method_7915(class_2487 arg0) { return null; }
    public class_1269 method_7920(class_1657 arg0, class_1309 arg1, class_1268 arg2) { return null; }
    public class_2499 method_7921() { return null; }
    public float method_7924(class_2680 arg0) { return 0; }
    public com.google.common.collect.Multimap method_7926(class_1304 arg0) { return null; }
    public class_1814 method_7932() { return null; }
    public void method_7933(int arg0) {  }
    public void method_7934(int arg0) {  }
    public int method_7935() { return 0; }
    public void method_7939(int arg0) {  }
    public boolean method_7942() { return false; }
    public int method_7947() { return 0; }
    public class_2487 method_7948() { return null; }
    public class_2487 method_7953(class_2487 arg0) { return null; }
    public void method_7956(int arg0, class_1309 arg1, java.util.function.Consumer arg2) {  }
    public boolean method_7958() { return false; }
    public boolean method_7960() { return false; }
    public class_2487 method_7969() { return null; }
    public class_1799 method_7971(int arg0) { return null; }
    public class_1799 method_7972() { return null; }
    public void method_7980(class_2487 arg0) {  }
    public boolean method_7985() { return false; }
}
