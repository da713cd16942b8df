// Stand-in for the game's DrawContext (Minecraft 1.20.1, intermediary name class_332).
package net.minecraft;

public class class_332 {
    protected class_332() {}
    public class_332(class_310 arg0, class_4587 arg1, class_4597.class_4598 arg2) {}
    public class_332(class_310 arg0, class_4597.class_4598 arg1) {}
    public void method_25290(class_2960 arg0, int arg1, int arg2, float arg3, float arg4, int arg5, int arg6, int arg7, int arg8) {  }
    public void method_25291(class_2960 arg0, int arg1, int arg2, int arg3, float arg4, float arg5, int arg6, int arg7, int arg8, int arg9) {  }
    public void method_25293(class_2960 arg0, int arg1, int arg2, int arg3, int arg4, float arg5, float arg6, int arg7, int arg8, int arg9, int arg10) {  }
    public void method_25294(int arg0, int arg1, int arg2, int arg3, int arg4) {  }
    public void method_25296(int arg0, int arg1, int arg2, int arg3, int arg4, int arg5) {  }
    public void method_25300(class_327 arg0, String arg1, int arg2, int arg3, int arg4) {  }
    public int method_25303(class_327 arg0, String arg1, int arg2, int arg3, int arg4) { return 0; }
    public void method_27534(class_327 arg0, class_2561 arg1, int arg2, int arg3, int arg4) {  }
    public int method_27535(class_327 arg0, class_2561 arg1, int arg2, int arg3, int arg4) { return 0; }
    public void method_35719(class_327 arg0, class_5481 arg1, int arg2, int arg3, int arg4) {  }
    public int method_35720(class_327 arg0, class_5481 arg1, int arg2, int arg3, int arg4) { return 0; }
    public void method_44379(int arg0, int arg1, int arg2, int arg3) {  }
    public void method_44380() {  }
    public void method_49601(int arg0, int arg1, int arg2, int arg3, int arg4) {  }
    public int method_51421() { return 0; }
    public int method_51430(class_327 arg0, class_5481 arg1, int arg2, int arg3, int arg4, boolean arg5) { return 0; }
    public void method_51437(class_327 arg0, java.util.List arg1, java.util.Optional arg2, int arg3, int arg4) {  }
    public int method_51439(class_327 arg0, class_2561 arg1, int arg2, int arg3, int arg4, boolean arg5) { return 0; }
    public int method_51443() { return 0; }
    public class_4587 method_51448() { return null; }
    public void method_51452() {  }
}
