// Stand-in for the game's LivingEntity (Minecraft 1.20.1, intermediary name class_1309).
package net.minecraft;

public abstract class class_1309 extends class_1297 {
    public class_8080 field_42108;
    public float field_6212;
    public int field_6213;
    public float field_6220;
    public int field_6222;
    public float field_6229;
    public int field_6235;
    public float field_6241;
    public float field_6250;
    public float field_6251;
    public boolean field_6252;
    public float field_6259;
    public class_1268 field_6266;
    public float field_6283;
    protected class_1309() {}
    public void method_16077(class_1282 arg0, boolean arg1) {  }
    public boolean method_18395(class_1309 arg0) { return false; }
    public class_2350 method_18401() { return null; }
    public class_1799 method_18866(class_1937 arg0, class_1799 arg1) { return null; }
    public class_4095 method_18868() { return null; }
    public void method_20236(class_1268 arg0) {  }
    public void method_23667(class_1268 arg0, boolean arg1) {  }
    public double method_26825(class_1320 arg0) { return 0; }
    public static class_5132.class_5133 method_26827() { return null; }
    public boolean method_33190() { return false; }
    public boolean method_37222(class_1293 arg0, class_1297 arg1) { return false; }
    public class_1309.class_6823 method_39760() { return null; }
    public class_1324 method_5996(class_1320 arg0) { return null; }
    public class_1799 method_5998(class_1268 arg0) { return null; }
    public int method_6014() { return 0; }
    public boolean method_6016(class_1291 arg0) { return false; }
    public float method_6017() { return 0; }
    public void method_6019(class_1268 arg0) {  }
    public void method_6021() {  }
    public float method_6024(float arg0) { return 0; }
    public void method_6025(float arg0) {  }
    public class_1799 method_6030() { return null; }
    public float method_6032() { return 0; }
    public void method_6033(float arg0) {  }
    public class_1310 method_6046() { return null; }
    public class_1799 method_6047() { return null; }
    public class_5819 method_6051() { return null; }
    public float method_6055(float arg0) { return 0; }
    public boolean method_6057(class_1297 arg0) { return false; }
    public class_1268 method_6058() { return null; }
    public boolean method_6059(class_1291 arg0) { return false; }
    public float method_6063() { return 0; }
    public class_1309 method_6065() { return null; }
    public float method_6067() { return 0; }
    public class_1306 method_6068() { return null; }
    public void method_6075() {  }
    public void method_6078(class_1282 arg0) {  }
    public class_1799 method_6079() { return null; }
    public void method_6085(int arg0, boolean arg1) {  }
    public boolean method_6092(class_1293 arg0) { return false; }
    public void method_6099(class_1282 arg0, int arg1, boolean arg2) {  }
    public void method_6100(boolean arg0) {  }
    public boolean method_6101() { return false; }
    public void method_6103(class_1297 arg0, int arg1) {  }
    public void method_6104(class_1268 arg0) {  }
    public boolean method_6109() { return false; }
    public class_1293 method_6112(class_1291 arg0) { return null; }
    public boolean method_6115() { return false; }
    public class_1799 method_6118(class_1304 arg0) { return null; }
    public boolean method_6121(class_1297 arg0) { return false; }
    public void method_6122(class_1268 arg0, class_1799 arg1) {  }
    public boolean method_6123() { return false; }
    public void method_6125(float arg0) {  }
    public boolean method_6128() { return false; }
    public static class class_6823 {
        protected class_6823() {}
    }
}
