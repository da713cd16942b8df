// Stand-in for the game's JumpControl (Minecraft 1.20.1, intermediary name class_1334).
package net.minecraft;

public class class_1334 {
    protected class_1334() {}
    public void method_6233() {  }
}
