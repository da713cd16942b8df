// Stand-in for the game's Fluid (Minecraft 1.20.1, intermediary name class_3611).
package net.minecraft;

public abstract class class_3611 {
    private final class_3610 defaultState = new class_3610(this, true);

    protected class_3611() {}

    public class_3610 method_15785() { return defaultState; }
}
