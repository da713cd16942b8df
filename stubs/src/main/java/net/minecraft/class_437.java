// Stand-in for the game's Screen (Minecraft 1.20.1, intermediary name class_437).
package net.minecraft;

public class class_437 implements class_4068 {
    public class_2561 field_22785;
    public class_310 field_22787;
    public int field_22789;
    public int field_22790;
    public class_327 field_22793;
    protected class_437() {}
    public class_437(class_2561 arg0) {}
    public void method_25393() {  }
    public void method_25419() {  }
    public void method_25420(class_332 arg0) {  }
    public boolean method_25421() { return false; }
    public void method_25423(class_310 arg0, int arg1, int arg2) {  }
    public void method_25426() {  }
    public void method_25432() {  }
    public boolean method_25441() { return false; }
    public boolean method_25442() { return false; }
    public class_364 method_37063(class_364 arg0) { return null; }
    public void method_37067() {  }
    public void method_41843() {  }
    public void method_48265(class_364 arg0) {  }
}
