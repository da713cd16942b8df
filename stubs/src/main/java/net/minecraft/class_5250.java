// Stand-in for the game's MutableText (Minecraft 1.20.1, intermediary name class_5250).
package net.minecraft;

public class class_5250 implements class_2561 {
    protected class_5250() {}
    public class_5250(class_7417 arg0, java.util.List arg1, class_2583 arg2) {}
    public class_5250 method_10852(class_2561 arg0) { return null; }
    public class_5250 method_10862(class_2583 arg0) { return null; }
    public class_5250 method_27692(class_124 arg0) { return null; }
    public class_5250 method_27693(String arg0) { return null; }
    public class_5250 method_27694(java.util.function.UnaryOperator arg0) { return null; }
    public class_5250 method_27695(class_124[] arg0) { return null; }
    public static class_5250 method_43477(class_7417 arg0) { return null; }
}
