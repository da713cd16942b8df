// Stand-in for the game's ClickableWidget (Minecraft 1.20.1, intermediary name class_339).
package net.minecraft;

public abstract class class_339 implements class_364, class_4068, class_8021 {
    public boolean field_22763;
    public boolean field_22764;
    protected class_339() {}
    public class_339(int arg0, int arg1, int arg2, int arg3, class_2561 arg4) {}
    public void method_25355(class_2561 arg0) {  }
    public void method_25358(int arg0) {  }
    public void method_25365(boolean arg0) {  }
    public void method_46419(int arg0) {  }
    public void method_46421(int arg0) {  }
    public void method_47400(class_7919 arg0) {  }
}
