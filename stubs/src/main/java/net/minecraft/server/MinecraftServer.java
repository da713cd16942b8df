// Stand-in for the game's MinecraftServer (Minecraft 1.20.1, intermediary name MinecraftServer).
package net.minecraft.server;

import net.minecraft.*;
public abstract class MinecraftServer {
    protected MinecraftServer() {}
    public class_3218 method_30002() { return null; }
    public Iterable method_3738() { return null; }
    public class_3324 method_3760() { return null; }
    public int method_3780() { return 0; }
    public class_3218 method_3847(class_5321 arg0) { return null; }
    public class_2989 method_3851() { return null; }
    public boolean method_3852() { return false; }
}
