// Stand-in for the game's Text (Minecraft 1.20.1, intermediary name class_2561).
package net.minecraft;

public interface class_2561 {
    default class_7417 method_10851() { return null; }
    default java.util.List method_10855() { return null; }
    default class_2583 method_10866() { return null; }
    default class_5250 method_27661() { return null; }
    static class_5250 method_43469(String arg0, Object[] arg1) { return null; }
    static class_5250 method_43470(String arg0) { return null; }
    static class_5250 method_43471(String arg0) { return null; }
    static class_5250 method_43472(String arg0) { return null; }
    static class_5250 method_43473() { return null; }
    public static class class_2562 {
        protected class_2562() {}
        public static String method_10867(class_2561 arg0) { return null; }
    }
}
