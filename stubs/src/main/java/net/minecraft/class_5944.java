// Stand-in for the game's ShaderProgram (Minecraft 1.20.1, intermediary name class_5944).
package net.minecraft;

public class class_5944 {
    protected class_5944() {}
    public class_5944(class_5912 arg0, String arg1, class_293 arg2) {}
    public class_284 method_34582(String arg0) { return null; }
    public void method_34583(String arg0, Object arg1) {  }
    public void method_34585() {  }
    public void method_34586() {  }
}
