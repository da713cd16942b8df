// Stand-in for the game's VillagerType (Minecraft 1.20.1, intermediary name class_3854).
package net.minecraft;

public final class class_3854 {
    public static final class_3854 field_17073 = new class_3854("plains");

    private final String name;

    public class_3854(String name) {
        this.name = name;
    }

    @Override
    public String toString() { return name; }
}
