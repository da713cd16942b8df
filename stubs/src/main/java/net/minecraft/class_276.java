// Stand-in for the game's Framebuffer (Minecraft 1.20.1, intermediary name class_276).
package net.minecraft;

public abstract class class_276 {
    public int field_1476;
    public int field_1477;
    public int field_1480;
    public int field_1481;
    public int field_1482;
    protected class_276() {}
    public class_276(boolean arg0) {}
    public void method_1230(boolean arg0) {  }
    public void method_1232(int arg0) {  }
    public void method_1234(int arg0, int arg1, boolean arg2) {  }
    public void method_1235(boolean arg0) {  }
    public void method_1236(float arg0, float arg1, float arg2, float arg3) {  }
    public void method_1238() {  }
    public void method_1240() {  }
    public void method_29329(class_276 arg0) {  }
    public int method_30277() { return 0; }
    public int method_30278() { return 0; }
}
