// Stand-in for the game's Criteria (Minecraft 1.20.1, intermediary name class_174).
package net.minecraft;

public class class_174 {
    public static final class_2010 field_1198 = new class_2010();

    protected class_174() {}
}
