// Stand-in for the game's DefaultAttributeContainer (Minecraft 1.20.1, intermediary name class_5132).
package net.minecraft;

public class class_5132 {
    protected class_5132() {}
    public class_5132(java.util.Map arg0) {}
    public static class class_5133 {
        protected class_5133() {}
        public class_5132.class_5133 method_26868(class_1320 arg0, double arg1) { return null; }
    }
}
