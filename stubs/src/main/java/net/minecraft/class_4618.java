// Stand-in for the game's OutlineVertexConsumerProvider (Minecraft 1.20.1, intermediary name class_4618).
package net.minecraft;

public class class_4618 implements class_4597 {
    protected class_4618() {}
    public class_4618(class_4597.class_4598 arg0) {}
    public void method_23285() {  }
    public void method_23286(int arg0, int arg1, int arg2, int arg3) {  }
}
