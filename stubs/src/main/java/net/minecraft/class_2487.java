// Stand-in for the game's NbtCompound (Minecraft 1.20.1, intermediary name class_2487).
package net.minecraft;

public class class_2487 implements class_2520 {
    protected class_2487() {}
    public class_2487(java.util.Map arg0) {}
    public long method_10537(String arg0) { return 0; }
    public java.util.Set method_10541() { return null; }
    public void method_10544(String arg0, long arg1) {  }
    public boolean method_10545(String arg0) { return false; }
    public void method_10548(String arg0, float arg1) {  }
    public void method_10549(String arg0, double arg1) {  }
    public int method_10550(String arg0) { return 0; }
    public void method_10551(String arg0) {  }
    public class_2499 method_10554(String arg0, int arg1) { return null; }
    public void method_10556(String arg0, boolean arg1) {  }
    public String method_10558(String arg0) { return null; }
    public class_2487 method_10562(String arg0) { return null; }
    public class_2520 method_10566(String arg0, class_2520 arg1) { return null; }
    public void method_10567(String arg0, byte arg1) {  }
    public void method_10569(String arg0, int arg1) {  }
    public byte method_10571(String arg0) { return 0; }
    public boolean method_10573(String arg0, int arg1) { return false; }
    public double method_10574(String arg0) { return 0; }
    public boolean method_10577(String arg0) { return false; }
    public class_2520 method_10580(String arg0) { return null; }
    public void method_10582(String arg0, String arg1) {  }
    public float method_10583(String arg0) { return 0; }
    public java.util.UUID method_25926(String arg0) { return null; }
    public void method_25927(String arg0, java.util.UUID arg1) {  }
    public boolean method_25928(String arg0) { return false; }
    public boolean method_33133() { return false; }
}
