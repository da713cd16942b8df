// Stand-in for the game's MobEntity (Minecraft 1.20.1, intermediary name class_1308).
package net.minecraft;

public abstract class class_1308 extends class_1309 implements class_8152 {
    public int field_6194;
    public class_1355 field_6201;
    protected class_1308() {}
    public void method_19540(boolean arg0) {  }
    public boolean method_23734() { return false; }
    public static class_5132.class_5133 method_26828() { return null; }
    public boolean method_42150(class_1309 arg0) { return false; }
    public void method_5930(float arg0) {  }
    public void method_5937(boolean arg0) {  }
    public void method_5938(float arg0) {  }
    public class_1408 method_5942() { return null; }
    public class_1315 method_5943(class_5425 arg0, class_1266 arg1, class_3730 arg2, class_1315 arg3, class_2487 arg4) { return null; }
    public void method_5946(class_1304 arg0, float arg1) {  }
    public void method_5959() {  }
    public boolean method_5961() { return false; }
    public class_1335 method_5962() { return null; }
    public void method_5971() {  }
    public void method_5976(float arg0) {  }
    public void method_5977(boolean arg0) {  }
    public void method_5980(class_1309 arg0) {  }
    public boolean method_5987() { return false; }
    public class_1333 method_5988() { return null; }
    public class_1334 method_5993() { return null; }
    public boolean method_6510() { return false; }
    public void method_7217(boolean arg0) {  }
}
