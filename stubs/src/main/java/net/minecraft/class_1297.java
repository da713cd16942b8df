// Stand-in for the game's Entity (Minecraft 1.20.1, intermediary name class_1297).
package net.minecraft;

public abstract class class_1297 implements class_1275, class_5568, class_7265, class_2165 {
    public class_4048 field_18065;
    public float field_18066;
    public boolean field_5960;
    public double field_5969;
    public double field_5971;
    public float field_5973;
    public class_5819 field_5974;
    public boolean field_5976;
    public float field_5982;
    public double field_5989;
    public boolean field_5992;
    public float field_6004;
    public boolean field_6007;
    public int field_6008;
    public class_2945 field_6011;
    public int field_6012;
    public double field_6014;
    public float field_6017;
    public double field_6036;
    public boolean field_6037;
    public double field_6038;
    public float field_6039;
    protected class_1297() {}
    public class_1297(class_1299 arg0, class_1937 arg1) {}
    public float method_17681() { return 0; }
    public float method_17682() { return 0; }
    public boolean method_18276() { return false; }
    public class_4050 method_18376() { return null; }
    public class_4048 method_18377(class_4050 arg0) { return null; }
    public void method_18380(class_4050 arg0) {  }
    public float method_18381(class_4050 arg0) { return 0; }
    public void method_18382() {  }
    public class_243 method_18798() { return null; }
    public void method_18799(class_243 arg0) {  }
    public void method_18800(double arg0, double arg1, double arg2) {  }
    public class_243 method_19538() { return null; }
    public void method_20803(int arg0) {  }
    public double method_23317() { return 0; }
    public double method_23318() { return 0; }
    public double method_23320() { return 0; }
    public double method_23321() { return 0; }
    public double method_23323(double arg0) { return 0; }
    public void method_23327(double arg0, double arg1, double arg2) {  }
    public boolean method_24828() { return false; }
    public void method_24830(boolean arg0) {  }
    public void method_29495(class_243 arg0) {  }
    public boolean method_30948() { return false; }
    public boolean method_30949(class_1297 arg0) { return false; }
    public class_243 method_30950(float arg0) { return null; }
    public void method_31472() {  }
    public int method_31478() { return 0; }
    public boolean method_31481() { return false; }
    public class_1297 method_31483() { return null; }
    public class_243 method_33571() { return null; }
    public void method_33572(boolean arg0) {  }
    public void method_33574(class_243 arg0) {  }
    public float method_36454() { return 0; }
    public float method_36455() { return 0; }
    public void method_36456(float arg0) {  }
    public void method_36457(float arg0) {  }
    public class_1937 method_37908() { return null; }
    public boolean method_41328(class_4050 arg0) { return false; }
    public class_2338 method_43260() { return null; }
    public void method_43391(double arg0, double arg1, double arg2) {  }
    public void method_45319(class_243 arg0) {  }
    public class_8109 method_48923() { return null; }
    public float method_49476() { return 0; }
    public void method_49477(float arg0) {  }
    public float method_51152() { return 0; }
    public boolean method_5624() { return false; }
    public class_3419 method_5634() { return null; }
    public void method_5636(float arg0) {  }
    public boolean method_5637() { return false; }
    public void method_5639(int arg0) {  }
    public boolean method_5643(class_1282 arg0, float arg1) { return false; }
    public void method_5646() {  }
    public class_2487 method_5647(class_2487 arg0) { return null; }
    public void method_5648(boolean arg0) {  }
    public double method_5649(double arg0, double arg1, double arg2) { return 0; }
    public void method_5651(class_2487 arg0) {  }
    public void method_5652(class_2487 arg0) {  }
    public boolean method_5655() { return false; }
    public void method_5660(boolean arg0) {  }
    public Iterable method_5661() { return null; }
    public void method_5665(class_2561 arg0) {  }
    public class_1297 method_5668() { return null; }
    public int method_5669() { return 0; }
    public void method_5673(class_1304 arg0, class_1799 arg1) {  }
    public boolean method_5679(class_1282 arg0) { return false; }
    public boolean method_5681() { return false; }
    public MinecraftServer method_5682() { return null; }
    public boolean method_5687(int arg0) { return false; }
    public void method_5693() {  }
    public float method_5695(float arg0) { return 0; }
    public void method_5697(class_1297 arg0) {  }
    public float method_5705(float arg0) { return 0; }
    public double method_5707(class_243 arg0) { return 0; }
    public boolean method_5715() { return false; }
    public class_243 method_5720() { return null; }
    public boolean method_5722(class_1297 arg0) { return false; }
    public void method_5728(boolean arg0) {  }
    public boolean method_5732() { return false; }
    public boolean method_5733() { return false; }
    public float method_5739(class_1297 arg0) { return 0; }
    public boolean method_5740() { return false; }
    public class_239 method_5745(double arg0, float arg1, boolean arg2) { return null; }
    public int method_5748() { return 0; }
    public void method_5749(class_2487 arg0) {  }
    public float method_5751() { return 0; }
    public boolean method_5753() { return false; }
    public void method_5762(double arg0, double arg1, double arg2) {  }
    public boolean method_5765() { return false; }
    public boolean method_5767() { return false; }
    public boolean method_5771() { return false; }
    public void method_5772() {  }
    public void method_5773() {  }
    public class_1542 method_5775(class_1799 arg0) { return null; }
    public boolean method_5777(class_6862 arg0) { return false; }
    public boolean method_5782() { return false; }
    public void method_5783(class_3414 arg0, float arg1, float arg2) {  }
    public void method_5784(class_1313 arg0, class_243 arg1) {  }
    public void method_5796(boolean arg0) {  }
    public boolean method_5799() { return false; }
    public void method_5800(class_3218 arg0, class_1538 arg1) {  }
    public void method_5803(boolean arg0) {  }
    public boolean method_5805() { return false; }
    public void method_5808(double arg0, double arg1, double arg2, float arg3, float arg4) {  }
    public boolean method_5810() { return false; }
    public void method_5814(double arg0, double arg1, double arg2) {  }
    public boolean method_5822() { return false; }
    public class_243 method_5828(float arg0) { return null; }
    public void method_5834(boolean arg0) {  }
    public class_243 method_5836(float arg0) { return null; }
    public void method_5838(int arg0) {  }
    public void method_5839() {  }
    public class_2945 method_5841() { return null; }
    public String method_5845() { return null; }
    public void method_5847(float arg0) {  }
    public void method_5848() {  }
    public class_1297 method_5854() { return null; }
    public void method_5855(int arg0) {  }
    public void method_5857(class_238 arg0) {  }
    public double method_5858(class_1297 arg0) { return 0; }
    public void method_5859(double arg0, double arg1, double arg2) {  }
    public boolean method_5863() { return false; }
    public class_1299 method_5864() { return null; }
    public boolean method_5869() { return false; }
    public boolean method_5873(class_1297 arg0, boolean arg1) { return false; }
    public void method_5875(boolean arg0) {  }
    public void method_5880(boolean arg0) {  }
    public boolean method_7325() { return false; }
    public static enum class_5529 {
        ;
        public static class_1297.class_5529 field_26998;
        public static class_1297.class_5529 field_26999;
    }
}
