// Stand-in for the game's PlayerAdvancementTracker (Minecraft 1.20.1, intermediary name class_2985).
package net.minecraft;

public class class_2985 {
    public class_3222 field_13391;
    protected class_2985() {}
    public class_2985(com.mojang.datafixers.DataFixer arg0, class_3324 arg1, class_2989 arg2, java.nio.file.Path arg3, class_3222 arg4) {}
    public class_167 method_12882(class_161 arg0) { return null; }
}
