// Stand-in for the game's VertexConsumerProvider (Minecraft 1.20.1, intermediary name class_4597).
package net.minecraft;

public interface class_4597 {
    static class_4597.class_4598 method_22991(class_287 arg0) { return null; }
    public static class class_4598 implements class_4597 {
        protected class_4598() {}
        public class_4598(class_287 arg0, java.util.Map arg1) {}
        public void method_22993() {  }
        public void method_22994(class_1921 arg0) {  }
    }
}
