// Stand-in for the game's ClientPlayNetworkHandler (Minecraft 1.20.1, intermediary name class_634).
package net.minecraft;

public class class_634 implements class_2602 {
    protected class_634() {}
    public class_634(class_310 arg0, class_437 arg1, class_2535 arg2, class_642 arg3, com.mojang.authlib.GameProfile arg4, class_7975 arg5) {}
    public void method_2883(class_2596 arg0) {  }
}
